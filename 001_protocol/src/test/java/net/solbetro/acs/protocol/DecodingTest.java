/*
 * Checks two protocol decoders on hand-built little-endian buffers. BinInfo must refuse a bad
 * signature and a short buffer, each with its own message, and Bootlog must take signed entry
 * values from the top bits of words that start at byte 12.
 */
package net.solbetro.acs.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class DecodingTest {

    @Test
    void binInfoRefusesAnUnknownSignatureAndAShortBuffer() {
        ByteBuffer unknown = ByteBuffer.allocate(Consts.BYTES_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        unknown.putInt(0, 0x12345678);
        assertEquals("Invalid signature", assertThrows(Exception.class, () -> BinInfo.fromByteBuffer(unknown)).getMessage());

        // A valid signature in a buffer one byte under BYTES_LENGTH leaves only the length check
        // to fail.
        ByteBuffer shortBuffer = ByteBuffer.allocate(Consts.BYTES_LENGTH - 1).order(ByteOrder.LITTLE_ENDIAN);
        shortBuffer.putInt(0, Consts.EXE_SIGN);
        assertEquals("Invalid length", assertThrows(Exception.class, () -> BinInfo.fromByteBuffer(shortBuffer)).getMessage());
    }

    @Test
    void bootlogEntriesComeFromTheUpperBitsOfEachWord() {
        ByteBuffer buf = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Bits 0 to 24 carry 0x01ABCDEF and must not reach the value; the -3 case expects the sign
        // to carry, as an arithmetic shift right by 25 gives.
        buf.putInt(12, (5 << 25) | 0x01ABCDEF);
        buf.putInt(16, (-3 << 25) | 0x00000001);

        Bootlog bootlog = Bootlog.fromByteBuffer(buf);
        assertEquals(5, bootlog.getEntryes().get(0).get_value());
        assertEquals(-3, bootlog.getEntryes().get(1).get_value());
    }
}
