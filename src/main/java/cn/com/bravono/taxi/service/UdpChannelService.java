/*
 * Each start closes any earlier socket and sender, then opens a new socket on a port the system
 * picks. It starts a daemon thread that parses every datagram as a frame and dispatches it by
 * message id, and it then sends a register message. Outgoing messages are framed with the current
 * client id and sent by a single-thread executor to Config's server, whose host is resolved on
 * every send.
 */
package cn.com.bravono.taxi.service;

import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.ReceiveMsgBean;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;
import cn.com.bravono.taxi.common.UdpMessageHandleListener;
import cn.com.bravono.taxi.util.ETLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push channel: one UDP socket to Config's server. Frames (SocketUtil) carry the client id;
 * a receive thread hands each message to the listener registered for its code, on that thread.
 */
public class UdpChannelService {

	private static final String TAG = "UdpChannelService";

	/**
	 * Concurrent map, because the receive thread reads it while other threads register. A code
	 * holds only one listener, and a later registration replaces the earlier one.
	 */
	private final Map<Integer, UdpMessageHandleListener> listeners = new ConcurrentHashMap<Integer, UdpMessageHandleListener>();
	/**
	 * Volatile, because sendMessage reads it without taking the lock.
	 */
	private volatile DatagramSocket socket;
	private volatile long clientId;
	private ExecutorService sender;

	public UdpChannelService() {
	}

	/** Opens the socket, says hello to the server and starts receiving. */
	public synchronized void start(long clientId) {
		// Closing the old socket also ends that socket's receive loop, so a second start leaves no
		// stray thread reading.
		stop();
		this.clientId = clientId;
		try {
			final DatagramSocket s = new DatagramSocket();
			// Both fields must be set before the register message below, because sendMessage drops
			// the message while either is null.
			socket = s;
			sender = Executors.newSingleThreadExecutor();
			Thread receiver = new Thread("udp-channel") {
				@Override
				public void run() {
					receive(s);
				}
			};
			receiver.setDaemon(true);
			receiver.start();
			sendMessage(new SendMsgBean(Const.UDP_REGISTER, new byte[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (sender != null) {
			sender.shutdown();
			sender = null;
		}
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[64 * 1024];
		// After stop closes this socket, receive throws and the loop ends. The catch stays silent
		// because the socket is closed.
		while (!s.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				s.receive(packet);
				ReceiveMsgBean msg = SocketUtil.readFrame(new DataInputStream(new ByteArrayInputStream(
						packet.getData(), packet.getOffset(), packet.getLength())));
				UdpMessageHandleListener listener = listeners.get(msg.getMsgId());
				if (listener != null) {
					// The handler runs on the receive thread, so the next datagram waits until it
					// returns.
					listener.handle(msg);
				} else {
					ETLog.d(TAG, "no listener for " + msg.getMsgId());
				}
			} catch (Throwable e) {
				if (!s.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Queues the message for the server; drops it (logged) when the channel is not started. */
	public void sendMessage(final SendMsgBean msg) {
		try {
			// Local copies let a concurrent stop clear the fields without affecting this call, and
			// the queued task keeps the copied socket.
			final DatagramSocket s = socket;
			ExecutorService ex = sender;
			if (s == null || ex == null) {
				ETLog.d(TAG, "not started, dropped " + msg.getMsgId());
				return;
			}
			final byte[] frame = SocketUtil.toFrame(msg.getMsgId(), clientId, msg.getBody());
			ex.execute(new Runnable() {
				@Override
				public void run() {
					try {
						s.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(Config.SERVER_IP),
								Config.SERVER_UDP_PORT));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Throwable e) {
			// If stop shuts the sender down after the copy is taken, execute rejects the task, and
			// this catch logs the rejection.
			e.printStackTrace();
		}
	}

	public void regMsgHandleListener(int code, UdpMessageHandleListener listener) {
		listeners.put(code, listener);
	}

	public void unregMsgHandleListener(int code) {
		listeners.remove(code);
	}
}
