// Stands in for the taxi service's server: starts its TCP, UDP and HTTP endpoints on this machine.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server. Frames, for TCP (one request and one reply per connection) and UDP alike:
 * [int32 code][int64 clientId][int32 body length][body], big-endian. TCP bodies are UTF-8 JSON
 * actions; HTTP serves the account, recharge, upload, file and admin paths (WebApi).
 * <p>
 * Run: {@code main [tcpPort [udpPort [httpPort]]]}, by default 8600, 8601 and 8680 (the app's
 * Config defaults). A port of 0 takes a free one; the getters tell which.
 */
public class StandInServer {

	private final int tcpPort, udpPort, httpPort;
	private final TaxiService service = new TaxiService(this);
	private ServerSocket tcpSocket;
	private DatagramSocket udpSocket;
	private HttpServer httpServer;
	private ExecutorService pool;

	public StandInServer(int tcpPort, int udpPort, int httpPort) {
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
		this.httpPort = httpPort;
	}

	public static void main(String[] args) throws Exception {
		int[] ports = { 8600, 8601, 8680 };
		for (int k = 0; k < args.length && k < 3; k++) {
			ports[k] = Integer.parseInt(args[k]);
		}
		StandInServer server = new StandInServer(ports[0], ports[1], ports[2]);
		server.start();
		System.out.println("stand-in server: tcp " + server.getTcpPort() + ", udp " + server.getUdpPort() + ", http "
				+ server.getHttpPort() + " (admin: POST/GET http://<host>:" + server.getHttpPort() + "/admin/<op>)");
	}

	public synchronized void start() throws IOException {
		pool = Executors.newCachedThreadPool();
		tcpSocket = new ServerSocket(tcpPort);
		udpSocket = new DatagramSocket(udpPort);
		httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
		WebApi.register(httpServer, service);
		httpServer.setExecutor(pool);
		httpServer.start();
		final ServerSocket tcp = tcpSocket;
		final DatagramSocket udp = udpSocket;
		pool.execute(new Runnable() {
			public void run() {
				while (!tcp.isClosed()) {
					try {
						final Socket s = tcp.accept();
						pool.execute(new Runnable() {
							public void run() {
								serveTcp(s);
							}
						});
					} catch (Exception e) {
						// one failed accept
					}
				}
			}
		});
		pool.execute(new Runnable() {
			public void run() {
				byte[] buf = new byte[64 * 1024];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p.getData(), 0, p.getLength()));
						int code = in.readInt();
						long clientId = in.readLong();
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						service.udp(code, clientId, body, (InetSocketAddress) p.getSocketAddress());
					} catch (Exception e) {
						if (!udp.isClosed()) {
							TaxiService.log("bad udp frame: " + e);
						}
					}
				}
			}
		});
	}

	public int getTcpPort() {
		return tcpSocket.getLocalPort();
	}

	public int getUdpPort() {
		return udpSocket.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	public TaxiService getService() {
		return service;
	}

	private void serveTcp(Socket s) {
		try {
			s.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			int code = in.readInt();
			long clientId = in.readLong();
			int len = in.readInt();
			if (len < 0 || len > 16 * 1024 * 1024) {
				throw new IOException("bad frame length " + len);
			}
			byte[] body = new byte[len];
			in.readFully(body);
			byte[] reply = service.tcp(code, clientId, body, baseUrl(s.getLocalAddress()));
			s.getOutputStream().write(frame(code, 0, reply));
			s.getOutputStream().flush();
		} catch (Exception e) {
			TaxiService.log("tcp: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** The HTTP address of this server as seen by a client that reached it at the given address. */
	String baseUrl(InetAddress local) {
		String host = local.getHostAddress();
		return "http://" + (local instanceof Inet6Address ? "[" + host + "]" : host) + ":" + getHttpPort();
	}

	void push(InetSocketAddress to, int code, long clientId, byte[] body) {
		try {
			byte[] f = frame(code, clientId, body);
			udpSocket.send(new DatagramPacket(f, f.length, to));
		} catch (IOException e) {
			TaxiService.log("push to " + to + " failed: " + e);
		}
	}

	static byte[] frame(int code, long clientId, byte[] body) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeInt(code);
		out.writeLong(clientId);
		out.writeInt(body.length);
		out.write(body);
		return bout.toByteArray();
	}
}
