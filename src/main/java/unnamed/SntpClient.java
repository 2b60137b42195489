/*
 * requestTime sends one client packet to UDP port 123 and waits up to timeout ms; on success it
 * stores the server's transmit time in ntpTime as ms since 1970, while any failure returns false
 * and leaves ntpTime unchanged.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Minimal SNTP client (RFC 4330): asks a time server for the current time. */
public class SntpClient {
	/**
	 * Seconds from 1900 to 1970: 70 years plus 17 leap days, which is 2208988800.
	 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
	private long ntpTime;

	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[48];
			buffer[0] = 0x1b; // version 3, mode client
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), 123);
			long sent = System.currentTimeMillis();
			socket.send(request);
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long received = System.currentTimeMillis();
			long transmit = readTime(buffer, 40);
			// Adds half the round trip; for example, a packet sent at 1000 and received at 1100
			// adds 50 ms.
			ntpTime = transmit + (received - sent) / 2;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	private static long readTime(byte[] b, int off) {
		long seconds = 0, fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (b[off + i] & 0xff);
			fraction = (fraction << 8) | (b[off + 4 + i] & 0xff);
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}
}
