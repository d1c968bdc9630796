package net.solbetro.acs.socket;

/**
 * Service constants.
 */
public final class Consts {
	/**
	 * Max size of buffer.
	 */
	public static final int BUFFER_LENTGHT = 1536;
	/**
	 * Service packet start byte in server -> console direction.
	 */
	public static final byte START_UP = (byte)0xaa;
	/**
	 * Service packet start byte in console -> server direction.
	 */
	public static final byte START_DOWN = (byte)0x55;
	/**
	 * Service packet's STOP byte.
	 */
	public static final byte STOP = (byte)0x17;

	/**
	 * Calculate BCC
	 * @param b buffer to calculate BCC
	 * @param length length of data to calculate.
	 */
	static final byte calcBcc(byte[] b, int length) {
		long calc = 0;
		for (int i = 0; i < length; i++)
			calc += b[i];

		// The cast keeps the low 8 bits, so a negative sum from signed bytes still gives the sum
		// mod 256; e.g. 0x55 + 0x01 gives 0x56.
		return (byte)(calc % 256);
	}
}
