package net.solbetro.acs.socket;

import static net.solbetro.acs.socket.Consts.BUFFER_LENTGHT;
import static net.solbetro.acs.socket.Consts.START_UP;
import static net.solbetro.acs.socket.Consts.STOP;
import static net.solbetro.acs.socket.Consts.calcBcc;

import java.nio.ByteBuffer;

/**
 * Packet from server.
 */
public class ToUp implements UnpackI {

	/**
	 * Packet transformation with START_UP, length, STOP and BCC check.
	 *
	 * @param data - received service packet
	 * @return - the unpacked service packet, in the same byte order.
	 * @throws Exception on a wrong START_UP, length, STOP or BCC
	 */
	@Override
	public ServicePacket unpack(ByteBuffer data) throws Exception {
		int protocol, length;
		ByteBuffer out = null;
		byte[] outArray;

		data.rewind();
		if (START_UP != data.get()) {
			throw new Exception("WRONG START_UP");
		}

		// Signed read: protocols 0x80 to 0xFF come out negative.
		protocol = data.get();
		length = data.getShort();

		// Length must count the bytes between header and STOP/BCC; an 8-byte frame needs length 2.
		if ((BUFFER_LENTGHT < length) || (length != data.remaining() - 2)) {
			throw new Exception("WRONG LENGTH");
		}

		// Marks the payload start for the copy below.
		data.mark();
		data.position(data.limit() - 2);
		if (STOP != data.get()) {
			throw new Exception("WRONG STOP");
		}
		// Assumes the buffer's array starts at index 0; the BCC covers STOP.
		if (calcBcc(data.array(), data.position()) != data.get()) {
			throw new Exception("WRONG BCC");
		}

		data.reset();
		outArray = new byte[data.remaining() - 2];
		data.get(outArray, 0, outArray.length);
		out = ByteBuffer.wrap(outArray);
		out.order(data.order());

		return new ServicePacket(protocol, length, out);
	}
}
