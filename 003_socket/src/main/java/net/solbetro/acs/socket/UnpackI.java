package net.solbetro.acs.socket;

import java.nio.ByteBuffer;

/**
 * Service Packet's Unpack Interface.
 */
public interface UnpackI {
	/**
	 * The input limit is the datagram length; throw to reject the frame.
	 */
	public ServicePacket unpack(ByteBuffer data) throws Exception;
}
