package net.solbetro.acs.socket;

import java.nio.ByteBuffer;

/**
 * Service Packet's Pack Interface.
 */
public interface PackI {
	/**
	 * The result is sent as its backing array from 0 to limit.
	 */
	public ByteBuffer pack(ServicePacket data);
}
