/*
 * Carries one service packet: a protocol number, a length, a payload buffer and an id that
 * ServiceSocket logs per transaction. Lombok equality includes the id, so packets with equal
 * contents but different ids are not equal.
 */
package net.solbetro.acs.socket;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Service Packet.
 * Immutable.
 */
@EqualsAndHashCode
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ServicePacket {
	private static final AtomicLong counter = new AtomicLong(0);

	private final long _id;
	private final int _protocol;
	private final int _length;
	private final ByteBuffer _data;

	public ServicePacket(int protocol, int length, ByteBuffer data) {
		// Ids start at 1 and rise by one per construction, even across threads.
		_id = counter.incrementAndGet();
		_protocol = protocol;
		_length = length;
		_data = data;
	}

	public long getId() {
		return _id;
	}

	public int getProtocol() {
		return _protocol;
	}

	public int getLength() {
		return _length;
	}

	public ByteBuffer getData() {
		return _data;
	}

}
