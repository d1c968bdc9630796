package net.solbetro.acs.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FramingTest {

	private static ByteBuffer rebootCommand() {
		ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		payload.putInt(0x1F);
		return payload;
	}

	@Test
	void packsStartProtocolLengthPayloadStopAndBcc() {
		ByteBuffer frame = new ToDown().pack(new ServicePacket(-1, 4, rebootCommand()));

		// The checksum is the low byte of the sum of all earlier bytes: 0x55+0xFF+0x04+0x1F+0x17 =
		// 0x18E, so 0x8E; protocol -1 is sent as 0xFF.
		byte[] expected = { 0x55, (byte) 0xFF, 4, 0, 0x1F, 0, 0, 0, 0x17, (byte) 0x8E };
		assertArrayEquals(expected, Arrays.copyOf(frame.array(), frame.limit()));
	}

	@Test
	void unpacksAReplyAndRejectsAWrongStartLengthStopOrBcc() throws Exception {
		// 0xAA+0xFF+0x08+0x1F+0x17 = 0x1E7, giving the checksum 0xE7.
		byte[] reply = { (byte) 0xAA, (byte) 0xFF, 8, 0, 0x1F, 0, 0, 0, 0, 0, 0, 0, 0x17, (byte) 0xE7 };
		ServicePacket pkt = new ToUp().unpack(ByteBuffer.wrap(reply.clone()).order(ByteOrder.LITTLE_ENDIAN));
		assertEquals(-1, pkt.getProtocol());
		assertEquals(0x1F, pkt.getData().getInt());

		// Each pair is an index and a new byte. A bad start also breaks the checksum, yet START_UP
		// must be reported, so the checks run in the order start, length, stop, checksum.
		int[][] faults = { { 0, 0x55 }, { 2, 7 }, { 12, 0x18 }, { 13, 0xE6 } };
		String[] messages = { "WRONG START_UP", "WRONG LENGTH", "WRONG STOP", "WRONG BCC" };
		for (int i = 0; i < faults.length; i++) {
			byte[] bad = reply.clone();
			bad[faults[i][0]] = (byte) faults[i][1];
			Exception e = assertThrows(Exception.class,
					() -> new ToUp().unpack(ByteBuffer.wrap(bad).order(ByteOrder.LITTLE_ENDIAN)));
			assertEquals(messages[i], e.getMessage());
		}
	}

	@Test
	void sendWithNobodyAnsweringEndsInRetryTimeout() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				ServiceSocket socket = new ServiceSocket()) {
			// The silent socket never replies, so sendReceive gives up with this message once its
			// attempts are used.
			Exception e = assertThrows(Exception.class, () -> socket.sendReceive(new ServicePacket(-1, 4, rebootCommand()),
					InetAddress.getLoopbackAddress(), silent.getLocalPort(), 100, 2));
			assertEquals("Retry timeout", e.getMessage());
		}
	}

	@Test
	void broadcastDecodesRepliesInTheRequestOrder() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// ByteBuffer.allocate is big-endian, so this payload is 00 00 00 1F, unlike rebootCommand.
		ServicePacket request = new ServicePacket(-1, 4, ByteBuffer.allocate(4).putInt(0x1F));
		ByteBuffer frame = new ToDown().pack(request);
		byte[] reply = Arrays.copyOf(frame.array(), frame.limit());
		// Changing the start byte and recomputing the checksum over the earlier bytes turns the
		// packed request into a valid reply.
		reply[0] = Consts.START_UP;
		reply[reply.length - 1] = Consts.calcBcc(reply, reply.length - 1);
		try (DatagramSocket controller = new DatagramSocket(0, loopback);
				DatagramSocket client = new DatagramSocket(0, loopback);
				ServiceSocket socket = new ServiceSocket(client)) {
			// The controller's big-endian answer waits in the client's queue before the request goes out.
			controller.send(new DatagramPacket(reply, reply.length, loopback, client.getLocalPort()));
			// Replies are keyed by sender address, so the queued answer sent from loopback is
			// found under loopback.
			Map<InetAddress, ServicePacket> replies = socket.sendBroadcast(request, loopback, controller.getLocalPort(), 200, 1);
			assertEquals(0x1F, replies.get(loopback).getData().getInt());
		}
	}
}
