package cn.com.bravono.taxi.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Requests to the server over TCP: one connection per request, one frame out (SocketUtil) and one
 * frame back.
 */
public class TcpClient {

	public static final int CONNECT_TIMEOUT = 10 * 1000;
	public static final int READ_TIMEOUT = 30 * 1000;

	/** Sends a JSON action to Config's server and returns its JSON reply. */
	public static JSONObject sendAction(Long senderId, JSONObject req) throws Exception {
		return new JSONObject(new String(send(senderId, req), "UTF-8"));
	}

	/** Sends a JSON action to Config's server and returns the raw reply body. */
	public static byte[] send(Long senderId, JSONObject req) throws Exception {
		return send(Config.SERVER_IP, Config.SERVER_TCP_PORT, senderId, Const.TCP_ACTION,
				req.toString().getBytes("UTF-8"));
	}

	public static byte[] send(String host, int port, Long senderId, int code, byte[] body) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(SocketUtil.toFrame(code, senderId == null ? 0 : senderId, body));
			out.flush();
			return SocketUtil.readFrame(new DataInputStream(new BufferedInputStream(socket.getInputStream())))
					.getBody();
		} finally {
			socket.close();
		}
	}
}
