/*
 * Builds command messages, sends each one over a new ServiceSocket, and decodes the reply into a
 * Resp. Multi-step transfers are built on that single request-reply step. These are: collecting
 * replies into a file; sending a firmware image as an announce, then blocks, then a commit; and
 * sending a named file in blocks under a session id chosen by the device. The methods are static,
 * and the only fields are the logger and two command tables. Send and receive errors are caught
 * and logged, so callers compare the returned Resp with OK instead of handling exceptions.
 */
package net.solbetro.acs.protocol;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.solbetro.acs.socket.ServicePacket;
import net.solbetro.acs.socket.ServiceSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ----------------------------------------------------------------------------
// --- ServiceWorker
// ----------------------------------------------------------------------------
@ToString
@EqualsAndHashCode
final class ServiceWorker {

  private static final Logger log = LoggerFactory.getLogger(ServiceWorker.class);

  /**
   * Both tables are used by position: entry 0 announces the image with its info record, entry 1
   * carries each block, and entry 2 commits with the total length.
   */
  private static final Cmds[] CMDS_LOADER = { Cmds.CMD_WRITE_BL_CARD, Cmds.CMD_WRITE_BL_CARD_BLOCK,
    Cmds.CMD_COMMIT_BL_CARD };

  private static final Cmds[] CMDS_APP = { Cmds.CMD_WRITE_APP_CARD, Cmds.CMD_WRITE_APP_CARD_BLOCK,
    Cmds.CMD_COMMIT_APP_CARD };

  /**
   * A reply holds a command int, then a response int, then any remaining bytes as payload; a wrong
   * protocol value is logged and RESP_UNKNOW is returned.
   */
  private static final Resp unpackResp(ServicePacket pkt) {
    Resp r = Resp.RESP_UNKNOW;
    int rest;
    Cmds c;
    ByteBuffer payload;

    try {
      if (pkt.getProtocol() != Consts.SERVICE_PROTOCOL)
        throw new Exception("Invalid Protocol");

      c = Cmds.fromInt(pkt.getData().getInt());
      r = Resp.fromInt(pkt.getData().getInt());
      r.setCmd(c);

      // if exists, get payload
      rest = pkt.getData().remaining();
      // Cleared first so that a reply with no trailing bytes reports a null payload.
      r.setPayload(null);
      if (rest > 0) {
        payload = ByteBuffer.allocate(rest);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.put(pkt.getData());
        // After the flip the payload is readable from position 0, and its limit equals the number
        // of trailing bytes.
        payload.flip();
        r.setPayload(payload);
      }

    } catch (Exception e) {
      log.error("Unpacking: {} ", e.getMessage());
    }

    return r;
  }

  /**
   * Only the first c.getParam() entries of params are written, so a command declaring 2 parameters
   * and given an array of 3 sends params[0] and params[1]; a null or shorter array sends none. The
   * payload is attached only when the command declares one.
   */
  private static final ByteBuffer buildCommand(Cmds c, int[] params, byte[] payload) {
    Msg m = Msg.fromCommand(c);

    int qtdParam = c.getParam();
    if (qtdParam > 0) {
      if ((null != params) && (qtdParam <= params.length)) {
        for (int i = 0; i < qtdParam; i++)
          m.putParam(params[i]);
      } else
        log.error("parametros {}", params);
    }

    if (c.hasPayload())
      m.putPayload(payload);

    return m.getMessage().flip();
  }

  // --------------------------------------------------------------------------

  private static final List<BinInfo> buildBinInfo(ByteBuffer bb) {
    // Cuts the buffer into fixed-length records starting at offset 0; parsing stops at the first
    // record that fails, so records after it are dropped.
    List<BinInfo> list = new ArrayList<>();
    ByteBuffer record;

    int index = 0;
    while (index < bb.limit()) {
      record = ByteBuffer.wrap(bb.array(), index, Consts.BYTES_LENGTH);

      try {
        list.add(BinInfo.fromByteBuffer(record));
        index += Consts.BYTES_LENGTH;
      } catch (Exception e) {
        log.trace("Invalid signature, index {}", index);
        break;
      }
    }

    return list;
  }

  private static final long calcCrc32(long acc, byte[] data, int length) {

    for (int i = 0; i < length; i++)
      acc += data[i];

    return 0;
  }

  // --------------------------------------------------------------------------

  public static final boolean doWorkFileReceiver(Cmds c, String filename, int qtdCmds, InetAddress address, int port) {
    // Sends the command qtdCmds times with the index 0 to qtdCmds-1 as its only parameter,
    // appending each OK payload in order. The file is truncated before the first request, so a
    // failure leaves only the payloads received so far.
    boolean r = false;
    int[] vParam = new int[1];
    Resp resp;
    ByteBuffer payload;

    try (FileOutputStream file = new FileOutputStream(filename, false)) {
      for (int i = 0; i < qtdCmds; i++) {
        vParam[0] = i;
        resp = ServiceWorker.doSingleCommand(c, vParam, null, address, port);
        if (resp == Resp.OK) {
          payload = resp.getPayload();
          if (null != payload) {
            log.debug("Payload[{}]: {}", payload.capacity(), payload);
            // unpackResp allocates the payload to exactly the reply's trailing bytes, so writing
            // the whole backing array writes just the payload.
            file.write(payload.array());
          }

        } else
          throw new Exception("Erro resp: " + resp.getDesc());
      }
      r = true;

    } catch (Exception e) {
      log.error("Error: {}", e.getMessage());
      r = false;
    }

    return r;
  }

  public static final boolean doWorkFirmwareSender(boolean loader, ByteBuffer file, byte[] info, InetAddress address,
      int port) {
    Cmds[] cmds = loader ? CMDS_LOADER : CMDS_APP;
    Resp resp;
    byte[] block = new byte[Consts.BLOCK_LENGTH];
    int countBlocks;
    // For a block length B, a file of 2B+100 bytes gives blocks 2 and rest 100: two full block
    // commands and one tail.
    int blocks = file.limit() / Consts.BLOCK_LENGTH;
    int rest = file.limit() % Consts.BLOCK_LENGTH;
    int i;
    int[] vParam = new int[2];
    long crc32 = 0;

    log.debug("file.limit()={} blocks={} rest={}", file.limit(), blocks, rest);
    // The announce carries the info record as its payload and no parameters.
    resp = ServiceWorker.doSingleCommand(cmds[0], null, info, address, port);
    if (resp != Resp.OK) {
      log.error("Write resp {}", resp);
      return false;
    }

    // sendFirmware left the position at the info offset; without the rewind the blocks would start
    // partway through the image.
    file.rewind();

    log.debug("Sending {} blocks", blocks);
    for (countBlocks = 0; countBlocks < blocks; countBlocks++) {
      Arrays.fill(block, (byte) 0);
      file.get(block);
      crc32 = calcCrc32(crc32, block, block.length);
      // Parameter 0 is the block index and parameter 1 stays 0 during the blocks.
      vParam[0] = countBlocks;

      resp = ServiceWorker.doSingleCommand(cmds[1], vParam, block, address, port);
      if (resp != Resp.OK) {
        log.error("Block resp {}", resp);
        return false;
      }
    } // for

    if (0 < rest) {
      log.debug("Rest: {} ", rest);
      Arrays.fill(block, (byte) 0);
      i = 0;
      // The tail copy stops at the end of the buffer, leaving the rest of the block zero, and the
      // full block length is still sent.
      while (file.hasRemaining())
        block[i++] = file.get();
      crc32 = calcCrc32(crc32, block, rest);
      vParam[0] = countBlocks;

      resp = ServiceWorker.doSingleCommand(cmds[1], vParam, block, address, port);
      if (resp != Resp.OK)
        return false;
    }

    // The commit carries the total image length and 0.
    vParam[0] = file.limit();
    vParam[1] = 0;

    resp = ServiceWorker.doSingleCommand(cmds[2], vParam, null, address, port);
    if (resp != Resp.OK) {
      log.error("Commit resp {}", resp);
      return false;
    }

    return true;
  }

  public static final boolean doWorkSendFile(String filename, ByteBuffer file, InetAddress address, int port) {
    Resp resp;
    // The name's bytes, cut or zero-padded to the block length, form the payload of the announce
    // command; getBytes uses the platform default charset.
    byte[] block = Arrays.copyOf(filename.getBytes(), Consts.BLOCK_LENGTH);
    int countBlocks;
    int blocks = file.limit() / Consts.BLOCK_LENGTH;
    int rest = file.limit() % Consts.BLOCK_LENGTH;
    int[] vParams = new int[3];
    int sessionId;

    // file size; the file name goes in the payload
    vParams[0] = file.limit();

    // sends command
    resp = ServiceWorker.doSingleCommand(Cmds.CMD_SEND_FILE, vParams, block, address, port);
    if (resp != Resp.OK) {
      log.error("Write resp {}", resp);
      return false;
    }

    ByteBuffer payload = resp.getPayload();

    // The session id is the first int of the reply payload, read little-endian because unpackResp
    // creates payloads in that order.
    sessionId = payload.getInt();
    payload.order(ByteOrder.LITTLE_ENDIAN);

    log.debug("Session ID: {}", sessionId);
    file.rewind();

    log.debug("Sending {} blocks", blocks);
    for (countBlocks = 0; countBlocks < blocks; countBlocks++) {
      Arrays.fill(block, (byte) 0);
      file.get(block);
      // Every block command carries the session id, the block index and the number of valid bytes,
      // which is the full block length here.
      vParams[0] = sessionId;
      vParams[1] = countBlocks;
      vParams[2] = Consts.BLOCK_LENGTH;

      resp = ServiceWorker.doSingleCommand(Cmds.CMD_SEND_FILE_BLOCK, vParams, block, address, port);
      if (resp != Resp.OK) {
        log.error("Block resp {}", resp);
        return false;
      }
    } // for

    if (0 < rest) {
      log.debug("Rest: {} ", rest);
      Arrays.fill(block, (byte) 0);
      int i = 0;
      while (file.hasRemaining())
        block[i++] = file.get();

      vParams[0] = sessionId;
      vParams[1] = countBlocks;
      // The tail declares only rest valid bytes, while the block itself is still sent at full
      // length with zero padding.
      vParams[2] = rest;

      resp = ServiceWorker.doSingleCommand(Cmds.CMD_SEND_FILE_BLOCK, vParams, block, address, port);
      if (resp != Resp.OK)
        return false;
    }

    return true;
  }

  /**
   * Each call opens its own socket, closed by try-with-resources, and the socket handles the
   * timeout and retries. Any exception while sending or receiving leaves RESP_UNKNOW as the
   * result.
   */
  public static final Resp doSingleCommand(Cmds c, int[] params, byte[] payload, InetAddress address, int port) {
    Resp resp = Resp.RESP_UNKNOW;
    ByteBuffer b = buildCommand(c, params, payload);
    ServicePacket p = new ServicePacket(Consts.SERVICE_PROTOCOL, b.limit(), b);

    try (ServiceSocket socket = new ServiceSocket()) {
      ServicePacket reply = socket.sendReceive(p, address, port, Consts.TIMEOUT, Consts.RETRYS);
      resp = unpackResp(reply);
      log.debug("RESP: {}", resp.getDesc());

    } catch (Exception e) {
      log.error("Sending/receiving: {}", e.getMessage());
    }

    return resp;
  }

  public static final Map<InetAddress, Resp> doSimpleBroadcastCommand(Cmds c, int[] params, byte[] payload,
      InetAddress address, int port) {
    Map<InetAddress, Resp> resp = new HashMap<>();
    ByteBuffer b = buildCommand(c, params, payload);
    // Builds the same protocol, length and data as the constructor used in doSingleCommand.
    ServicePacket p = ServicePacket.builder()._protocol(Consts.SERVICE_PROTOCOL)._length(b.limit())._data(b).build();

    try (ServiceSocket socket = new ServiceSocket()) {
      Map<InetAddress, ServicePacket> map = socket.sendBroadcast(p, address, port, Consts.TIMEOUT, Consts.RETRYS);
      // A null map is treated as no replies, and each reply is decoded independently under its
      // sender's address.
      if (null != map)
        map.forEach((addr, packet) -> resp.put(addr, unpackResp(packet)));

    } catch (Exception e) {
      log.error("Sending/receiving: {}", e.getMessage());
    }

    return resp;

  }

  // --------------------------------------------------------------------------

  public static final ByteBuffer loadFile(String filename) throws IOException {
    // The whole file is read into memory; the result is little-endian, at position 0, with a limit
    // equal to the file length.
    Path path = Paths.get(filename);
    byte[] bytes = Files.readAllBytes(path);
    ByteBuffer file = ByteBuffer.wrap(bytes);

    file.order(ByteOrder.LITTLE_ENDIAN);
    file.rewind();

    return file;
  }

  /**
   * A non-OK reply, or one without payload, gives an empty list, never null.
   */
  public static final List<BinInfo> readInfo(Cmds c, InetAddress address, int port) {
    List<BinInfo> list = null;

    Resp r = ServiceWorker.doSingleCommand(c, null, null, address, port);
    if ((r == Resp.OK) && (null != r.getPayload())) {
      log.trace("payload[{}]: {} ", r.getPayload().capacity(), r.getPayload());
      list = ServiceWorker.buildBinInfo(r.getPayload());
    } else
      list = new ArrayList<>();

    return list;
  }

  /**
   * Parses records from raw bytes without any network call; sendFirmware uses it for the info
   * record embedded in an image.
   */
  public static final List<BinInfo> readInfo(byte[] payload) {
    log.trace("byte array payload: {}", payload);
    return ServiceWorker.buildBinInfo(ByteBuffer.wrap(payload));

  }
}
