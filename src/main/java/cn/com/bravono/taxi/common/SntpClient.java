package cn.com.bravono.taxi.common;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330) for checking the phone's clock against a time server on UDP 123.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	/** Seconds from 1900-01-01 to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;

	/** Asks the server; true when it answered within the timeout, and getNtpTime is then set. */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = 3 << 3 | 3; // version 3, client mode
			long requestTime = System.currentTimeMillis();
			writeTime(buffer, 40, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();
			long receive = readTime(buffer, 32);
			long transmit = readTime(buffer, 40);
			if (transmit == 0) {
				return false;
			}
			long clockOffset = ((receive - requestTime) + (transmit - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** The server's time, in epoch ms, when the last answer came. */
	public long getNtpTime() {
		return ntpTime;
	}

	private long read32(byte[] b, int offset) {
		return ((b[offset] & 0xffL) << 24) | ((b[offset + 1] & 0xffL) << 16) | ((b[offset + 2] & 0xffL) << 8)
				| (b[offset + 3] & 0xffL);
	}

	private long readTime(byte[] b, int offset) {
		long seconds = read32(b, offset);
		long fraction = read32(b, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >> 32);
	}

	private void writeTime(byte[] b, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		long fraction = ((time % 1000L) << 32) / 1000L;
		for (int i = 3; i >= 0; i--, seconds >>= 8) {
			b[offset + i] = (byte) seconds;
		}
		for (int i = 7; i >= 4; i--, fraction >>= 8) {
			b[offset + i] = (byte) fraction;
		}
	}
}
