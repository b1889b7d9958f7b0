package cn.com.bravono.taxi.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Byte helpers and the frame of the server channel, the same for TCP and UDP:
 * [int32 code][int64 clientId][int32 body length][body], all big-endian.
 */
public class SocketUtil {

	/** Largest body accepted in a frame. */
	public static final int MAX_BODY = 16 * 1024 * 1024;

	/** The int as 4 bytes, high byte first. */
	public static byte[] toHH(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public static byte[] toFrame(int code, long clientId, byte[] body) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(16 + body.length);
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(code);
			out.writeLong(clientId);
			out.writeInt(body.length);
			out.write(body);
			return bout.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads one frame; throws on a short or oversized one. */
	public static ReceiveMsgBean readFrame(DataInputStream in) throws IOException {
		int code = in.readInt();
		in.readLong(); // the sender's client id
		int len = in.readInt();
		if (len < 0 || len > MAX_BODY) {
			throw new IOException("bad frame length " + len);
		}
		byte[] body = new byte[len];
		in.readFully(body);
		return new ReceiveMsgBean(code, body);
	}
}
