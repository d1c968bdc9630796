/*
 * Stand-in for the controller device, which can't be had here. It answers the service tool's
 * UDP frames from the files in its folder, so that every command can be tried on this machine.
 *
 * Start: java stubs/ControllerStub.java [port] [folder]   (defaults: 7070 and the current folder)
 * Folder: hwinfo.bin, bootlog.bin, config.bin, flash.bin, app.bin, loader.bin and web/.
 */
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ControllerStub {
	static final int OK = 0, NOK = 1, COMMIT_ERROR = 3, BOOLOADER_NI = 4, FILE_NOT_FOUND = 6, SESSION_INVALID = 9;

	private final Path dir;
	/** Uploads begun by WRITE_APP_CARD / WRITE_BL_CARD, by the file they are saved to. */
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** Open SEND_FILE sessions, by id. */
	private final Map<Integer, Path> sessions = new HashMap<>();
	private int lastSession = 0;

	ControllerStub(Path dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		ControllerStub stub = new ControllerStub(Paths.get(args.length > 1 ? args[1] : "."));
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("0.0.0.0", port))) {
			System.out.println("Controller stand-in listening on UDP port " + port + ", folder " + stub.dir.toAbsolutePath());
			byte[] in = new byte[1536];
			while (true) {
				DatagramPacket packet = new DatagramPacket(in, in.length);
				socket.receive(packet);
				ByteBuffer request = unframe(in, packet.getLength());
				if (null == request)
					continue;
				byte[] reply = frame(stub.handle(request));
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		}
	}

	static byte bcc(byte[] b, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += b[i];
		return (byte) sum;
	}

	/** The payload of a well-formed request, or null. */
	static ByteBuffer unframe(byte[] b, int n) {
		if (n < 6 || b[0] != 0x55)
			return null;
		int length = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
		if (length != n - 6 || b[n - 2] != 0x17 || b[n - 1] != bcc(b, n - 1))
			return null;
		return ByteBuffer.wrap(Arrays.copyOfRange(b, 4, 4 + length)).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] frame(ByteBuffer payload) {
		ByteBuffer out = ByteBuffer.allocate(payload.position() + 6).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) 0xAA).put((byte) 0xFF).putShort((short) payload.position());
		out.put(payload.array(), 0, payload.position()).put((byte) 0x17);
		out.put(bcc(out.array(), out.position()));
		return out.array();
	}

	ByteBuffer handle(ByteBuffer req) throws Exception {
		int cmd = req.getInt();
		ByteBuffer reply = ByteBuffer.allocate(1536).order(ByteOrder.LITTLE_ENDIAN);
		reply.putInt(cmd);
		try {
			answer(cmd, req, reply);
		} catch (java.nio.file.NoSuchFileException e) {
			reply.position(4);
			reply.putInt(FILE_NOT_FOUND);
		}
		return reply;
	}

	private void answer(int cmd, ByteBuffer req, ByteBuffer reply) throws Exception {
		switch (cmd) {
		case 0xFFFF: // GET_PEER_INFO
		case 0x001F: // REBOOT
			reply.putInt(OK);
			break;
		case 0x0001: // GET_HW_INFO
			reply.putInt(OK).put(Files.readAllBytes(dir.resolve("hwinfo.bin")));
			break;
		case 0x0024: // READ_BOOTLOG
			reply.putInt(OK).put(Files.readAllBytes(dir.resolve("bootlog.bin")));
			break;
		case 0x0005: // READ_CONFIG
			reply.putInt(OK).put(Files.readAllBytes(dir.resolve("config.bin")));
			break;
		case 0x0006: // WRITE_CONFIG
			int length = req.getInt();
			Files.write(dir.resolve("config.bin"), Arrays.copyOfRange(req.array(), req.position(), req.position() + length));
			reply.putInt(OK);
			break;
		case 0x000A: // READ_APP_INFO_FLASH
			reply.putInt(OK).put(infoBlock("flash.bin"));
			break;
		case 0x000B: // READ_APP_INFO_CARD
			reply.putInt(OK).put(infoBlock("app.bin"));
			break;
		case 0x000C: // READ_BL_INFO_CARD
			reply.putInt(OK).put(infoBlock("loader.bin"));
			break;
		case 0x0014: // WRITE_APP_CARD
		case 0x0017: // WRITE_BL_CARD
			uploads.put(cmd == 0x0014 ? "app.bin" : "loader.bin", new byte[0]);
			reply.putInt(OK);
			break;
		case 0x0015: // WRITE_APP_CARD_BLOCK
		case 0x0018: // WRITE_BL_CARD_BLOCK
			reply.putInt(putBlock(cmd == 0x0015 ? "app.bin" : "loader.bin", req));
			break;
		case 0x0016: // COMMIT_APP_CARD
		case 0x0019: // COMMIT_BL_CARD
			reply.putInt(commit(cmd == 0x0016 ? "app.bin" : "loader.bin", req.getInt()));
			break;
		case 0x001E: // RUN_LOADER
			reply.putInt(Files.exists(dir.resolve("loader.bin")) ? OK : BOOLOADER_NI);
			break;
		case 0x0022: // SEND_FILE
			req.getInt(); // file size
			String name = new String(req.array(), req.position(), req.remaining()).trim();
			Path target = dir.resolve("web").resolve(Paths.get(name).getFileName().toString());
			Files.createDirectories(target.getParent());
			Files.write(target, new byte[0]);
			sessions.put(++lastSession, target);
			reply.putInt(OK).putInt(lastSession);
			break;
		case 0x0023: // SEND_FILE_BLOCK
			reply.putInt(putFileBlock(req));
			break;
		default:
			reply.putInt(NOK);
		}
	}

	private byte[] infoBlock(String file) throws Exception {
		return Arrays.copyOfRange(Files.readAllBytes(dir.resolve(file)), 512, 1536);
	}

	private int putBlock(String file, ByteBuffer req) {
		byte[] upload = uploads.get(file);
		if (null == upload)
			return COMMIT_ERROR;
		int offset = req.getInt() * 1024;
		upload = Arrays.copyOf(upload, Math.max(upload.length, offset + 1024));
		req.get(upload, offset, 1024);
		uploads.put(file, upload);
		return OK;
	}

	private int commit(String file, int length) throws Exception {
		byte[] upload = uploads.remove(file);
		if (null == upload)
			return COMMIT_ERROR;
		Files.write(dir.resolve(file), Arrays.copyOf(upload, length));
		return OK;
	}

	private int putFileBlock(ByteBuffer req) throws Exception {
		Path target = sessions.get(req.getInt());
		if (null == target)
			return SESSION_INVALID;
		int index = req.getInt();
		int count = req.getInt();
		try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "rw")) {
			file.seek(index * 1024L);
			file.write(req.array(), req.position(), count);
		}
		return OK;
	}
}
