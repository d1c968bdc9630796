package net.solbetro.acs.socket;

import static net.solbetro.acs.socket.Consts.BUFFER_LENTGHT;
import static net.solbetro.acs.socket.Consts.START_DOWN;
import static net.solbetro.acs.socket.Consts.STOP;
import static net.solbetro.acs.socket.Consts.calcBcc;

import java.nio.ByteBuffer;

/**
 * Packet to server.
 */
public class ToDown implements PackI {

	/**
	 * Packet transformation with BCC calculation.
	 *
	 * @param data - service packet data payload
	 * @return the transformed data packet
	 */
	@Override
	public ByteBuffer pack(ServicePacket data) {

		ByteBuffer out = ByteBuffer.allocate(BUFFER_LENTGHT);
		out.order(data.getData().order());

		// The payload is copied from 0 to its limit, whatever its position.
		data.getData().rewind();
		out.put(START_DOWN);
		out.put((byte) data.getProtocol());
		// Length is in payload byte order; a 2-byte payload gives an 8-byte frame.
		out.putShort((short) data.getData().limit());
		out.put(data.getData());
		out.put(STOP);
		// Covers every byte before it, STOP included.
		out.put(calcBcc(out.array(), out.position()));
		out.limit(out.position());

		return out;
	}
}
