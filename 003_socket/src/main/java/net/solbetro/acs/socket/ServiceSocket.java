package net.solbetro.acs.socket;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Packet without error return information.
 */
public class ServiceSocket implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(ServiceSocket.class);

	private DatagramSocket _socket = null;

	private PackI pack;
	private UnpackI unpack;

	public ServiceSocket() throws SocketException {
		init(new DatagramSocket());
	}

	public ServiceSocket(DatagramSocket socket) throws SocketException {
		init(socket);
	}

    private void init(DatagramSocket socket) throws SocketException {
    		_socket = socket;
        pack = new ToDown();
        unpack = new ToUp();

        log.debug("Socket created: {} - {}", _socket.getLocalAddress(), _socket.getLocalPort());
    }

	/**
	 * The reply is written into packetReceive's buffer. A timeout or other I/O error from send or
	 * receive propagates to the caller.
	 */
	private static final DatagramPacket doSingleSendReceive(DatagramSocket socket, DatagramPacket packetSend, DatagramPacket packetReceive) throws IOException {

		log.trace("send to {} {} bytes.", packetSend.getSocketAddress(), packetSend.getData().length);
		socket.send(packetSend);

		log.trace("waiting receive ...");
		socket.receive(packetReceive);
		log.trace("received from {} {} bytes", packetReceive.getSocketAddress(), packetReceive.getLength());

		return packetReceive;
	}

	private static final Map<InetAddress, ByteBuffer> doBroadcastSendMultipleReceive(DatagramSocket socket, DatagramPacket packetSend, ByteOrder order) throws IOException {

		Map<InetAddress, ByteBuffer> map = new HashMap<>();

		log.trace("send to {} {} bytes.", packetSend.getSocketAddress(), packetSend.getData().length);
		socket.send(packetSend);

		log.trace("waiting receive ...");

		// Ends only when a receive times out, or when another I/O error propagates. Each reply
		// gets a fresh buffer because the map keeps a reference to it.
		while (true) {
			ByteBuffer buf = ByteBuffer.allocate(Consts.BUFFER_LENTGHT);
			// Replies are decoded in the request buffer's order, as sendReceive does.
			buf.order(order);
			DatagramPacket packetReceive = new DatagramPacket(buf.array(), buf.capacity());

			try {
				socket.receive(packetReceive);
				buf.limit(packetReceive.getLength());
				// A later reply from the same address replaces the earlier one.
				map.put(packetReceive.getAddress(), buf);
			} catch (SocketTimeoutException e) {
				break;
			}
		}

		return map;
	}

	private static final Map<InetAddress, ByteBuffer> doBroadcast(DatagramSocket socket, ByteBuffer buf, InetAddress address, int port, int timeout) throws Exception {

		Map<InetAddress, ByteBuffer> map = null;

		DatagramPacket packetSend = new DatagramPacket(buf.array(), buf.limit(), address, port);

		log.trace("Setting {} to socket timeout, with {} retrys.", timeout);
		socket.setSoTimeout(timeout);
		try {
			map = doBroadcastSendMultipleReceive(socket, packetSend, buf.order());
			log.debug("Send/Receive broadcast ok");
		} catch (IOException e) {
			log.warn(e.getMessage());
		}

		return map;
	}

	private static final ByteBuffer doRetrySendReceive(DatagramSocket socket, ByteBuffer buf, InetAddress address, int port, int timeout, int retrys) throws Exception {
		boolean ok = false;

		DatagramPacket packetSend = new DatagramPacket(buf.array(), buf.limit(), address, port);
		// The reply is received into the request's own array. The request bytes are overwritten
		// only once a reply arrives, and no resend follows that.
		DatagramPacket packetReceive = new DatagramPacket(buf.array(), buf.capacity());

		log.trace("Setting {} to socket timeout, with {} retrys.", timeout, retrys);
		socket.setSoTimeout(timeout);
		// retrys counts attempts. With retrys 3 and every attempt failing, 3 sends are made. A
		// retrys of 0 or less still makes one attempt.
		do {
			try {
				doSingleSendReceive(socket, packetSend, packetReceive);
				ok = true;
				retrys = 0;

			} catch (IOException e) {
				log.warn(e.getMessage());
				retrys--;
				log.debug("retry: {}", retrys);
			}
		} while (retrys > 0);

		if (false == ok)
			throw new Exception("Retry timeout");

		// Trims the buffer to the reply size, so ToUp's length check, which works from the limit
		// after rewind, sees only received bytes.
		buf.limit(packetReceive.getLength());

		log.debug("Send/Receive ok");
		return buf;
	}

	public ServicePacket sendReceive(ServicePacket pkt, InetAddress address, int port, int timeout, int retrys) throws Exception {
		log.trace("Transaction id: {}", pkt.getId());
		return unpack.unpack(doRetrySendReceive(_socket, pack.pack(pkt), address, port, timeout, retrys));
	}

	public Map<InetAddress, ServicePacket> sendBroadcast(ServicePacket pkt, InetAddress address, int port, int timeout, int retrys) throws Exception {
		Map<InetAddress, ByteBuffer> map = doBroadcast(_socket, pack.pack(pkt), address, port, timeout);
		Map<InetAddress, ServicePacket> packetMap = new HashMap<InetAddress, ServicePacket>();
		if (null != map) {
			map.forEach((k, v) -> {
				try {
					packetMap.put(k, unpack.unpack(v));
				} catch (Exception e) {
					log.error("{}: Decoding from {}", e, k);
				}
			});
		}
		return packetMap;
	}

	@Override
	public void close() throws IOException {
		log.debug("Try to close socket {}:{}", _socket.getLocalSocketAddress(), _socket.getLocalPort());
		_socket.close();
	}
}
