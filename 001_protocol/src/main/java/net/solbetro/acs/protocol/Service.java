/*
 * Runs maintenance operations against one controller and reports each outcome as a boolean,
 * logging failures instead of throwing them. Each public method maps to one command, or a short
 * sequence of commands, carried out through ServiceWorker. Some methods save device replies to
 * local files: hardware info, configuration, or a text report of build records. Others load a
 * local file and push it to the device as configuration, a firmware image or a plain file. The
 * address and port are fixed in the constructor and passed to every ServiceWorker network call.
 */
package net.solbetro.acs.protocol;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ----------------------------------------------------------------------------
// --- Service
// ----------------------------------------------------------------------------
@ToString
@EqualsAndHashCode
public class Service {
  private static final Logger log = LoggerFactory.getLogger(Service.class);

  private static final String DIV = "===============================================================================";

  private InetAddress address;
  private int port;

  public Service(InetAddress address, int port) {
    this.address = address;
    this.port = port;
    log.trace("Params: {} {}", this.address, this.port);
  }

  // --------------------------------------------------------------------------

  private static final String formatFilename(String prefix, String ext) {
    // The name is the prefix, a dash, the local time as HHmmss, a dot and the extension; for
    // example "config" and "bin" at 14:05:09 give "config-140509.bin", so two calls within the
    // same second produce the same name.
    return prefix + "-" + (new SimpleDateFormat("HHmmss")).format(Calendar.getInstance().getTime()) + "."
        + ext;
  }

  /**
   * The three read helpers differ only in the command sent, and each returns the parsed build
   * records, or an empty list when the reply is not OK.
   */
  private List<BinInfo> readAppInfoFlash() {
    return ServiceWorker.readInfo(Cmds.CMD_READ_APP_INFO_FLASH, this.address, this.port);
  }

  private List<BinInfo> readAppInfoCard() {
    return ServiceWorker.readInfo(Cmds.CMD_READ_APP_INFO_CARD, this.address, this.port);
  }

  private List<BinInfo> readLoaderInfoCard() {
    return ServiceWorker.readInfo(Cmds.CMD_READ_BL_INFO_CARD, this.address, this.port);
  }

  // --------------------------------------------------------------------------

  private boolean sendFirmware(String filename) {
    // The length checks run before any traffic, so a 1026-byte file is rejected locally because
    // 1026 is not a multiple of four.
    List<BinInfo> local = null;
    ByteBuffer file = null;

    try {
      file = ServiceWorker.loadFile(filename);
      log.debug("Load file {}", filename);

      if (file.limit() < Consts.MINIMUN_FILE_SIZE)
        throw new IOException("Length to little");

      if ((file.limit() % 4) != 0)
        throw new IOException("Length invalid");

    } catch (IOException e) {
      log.error("Loading file {} - {}", filename, e.getMessage());
      return false;
    }

    byte[] info = new byte[Consts.INFO_SIZE];
    // The info record is copied from a fixed offset inside the image; the sender rewinds the
    // buffer afterwards, so this move does not affect which bytes are sent.
    file.position(Consts.INFO_OFFSET);
    file.get(info);

    local = ServiceWorker.readInfo(info);
    // Only the first record counts. If no valid record was parsed, the job fails.
    if (local.isEmpty())
      return false;
    BinInfo bi = local.get(0);
    // Only a record marked executable is sent; anything else ends the job without contacting the
    // device.
    if (false == bi.isExe())
      return false;

    // A record whose code equals the loader code selects the loader command set, and any other
    // code selects the application set; the raw info bytes go along so the sender can announce the
    // image first.
    return ServiceWorker.doWorkFirmwareSender(bi.getCode() == Consts.LOADER_CODE, file, info, this.address, this.port);
  }

  private boolean sendFile(String filename) {
    ByteBuffer file = null;

    try {
      file = ServiceWorker.loadFile(filename);
    } catch (IOException e) {
      log.error("Loading file {} - {}", filename, e.getMessage());
      return false;
    }

    return ServiceWorker.doWorkSendFile(filename, file, this.address, this.port);
  }

  // --------------------------------------------------------------------------

  private static final StringBuilder buildReportHeader(String address, int port) {
    StringBuilder sb = new StringBuilder(16384);

    sb.append(LocalDateTime.now().toString());
    sb.append(": IP[" + address + "], Port[" + port + "]");
    sb.append(System.lineSeparator());
    sb.append(DIV);
    sb.append(System.lineSeparator());

    return sb;
  }

  /**
   * Appends a heading, one line per record in list order, and a divider, then returns the same
   * builder; an empty list gives the heading directly followed by the divider.
   */
  private static final StringBuilder buildReportBuildInfo(StringBuilder sb, String heading, List<BinInfo> list) {
    sb.append(heading);
    sb.append(System.lineSeparator());
    list.forEach((info) -> {
      sb.append(info.toString());
      sb.append(System.lineSeparator());
    });
    sb.append(DIV);
    sb.append(System.lineSeparator());

    return sb;
  }

  // --- Public methods --------------------------------------------------------

  public boolean doReboot() {
    // Any reply other than OK, including the unknown response produced after a socket failure,
    // gives false.
    return ServiceWorker.doSingleCommand(Cmds.CMD_REBOOT, null, null, this.address, this.port) == Resp.OK;
  }

  public boolean doRunLoader() {
    // The card records are read and only logged before the loader starts; they do not change the
    // result.
    readAppInfoCard().forEach((i) -> {
      log.debug("{}", i.toString());
    });
    readLoaderInfoCard().forEach((i) -> {
      log.debug("{}", i.toString());
    });

    return ServiceWorker.doSingleCommand(Cmds.CMD_RUN_LOADER, null, null, this.address, this.port) == Resp.OK;
  }

  public boolean doHwInfo(String filename) {
    if (null == filename)
      filename = formatFilename("hwinfo", "bin");

    // A single request with index 0 is made, and its payload is written to the file.
    return ServiceWorker.doWorkFileReceiver(Cmds.CMD_GET_HW_INFO, filename, 1, this.address, this.port);
  }

  public boolean doReadApplicationInfo(String filename) {
    boolean r = false;
    if (null == filename)
      filename = formatFilename("appInfo", "txt");

    // All three device reads happen before the file is opened, so a failed read leaves an empty
    // section in the report rather than aborting it.
    StringBuilder sb = buildReportHeader(this.address.toString(), this.port);
    buildReportBuildInfo(sb, "Application running: ", readAppInfoFlash());
    buildReportBuildInfo(sb, "Loader on sd card: ", readLoaderInfoCard());
    buildReportBuildInfo(sb, "Application on sd card: ", readAppInfoCard());

    // The file is truncated, not appended to, and a failure to open it is caught below, so the
    // method returns false.
    try (PrintWriter file = new PrintWriter(new FileOutputStream(filename, false))) {
      file.write(sb.toString());
      // PrintWriter keeps write errors to itself until asked.
      if (file.checkError())
        throw new IOException("Write error");
      r = true;
    } catch (Exception e) {
      log.error("Error: {}", e.getMessage());
    }

    return r;
  }

  public boolean doGetConfig(String filename) {
    if (null == filename)
      filename = formatFilename("config", "bin");

    return ServiceWorker.doWorkFileReceiver(Cmds.CMD_READ_CONFIG, filename, 1, this.address, this.port);
  }

  public boolean doPutConfig(String filename) {
    ByteBuffer file = null;

    try {
      file = ServiceWorker.loadFile(filename);
    } catch (IOException e) {
      log.error("Loading file {} - {}", filename, e.getMessage());
      return false;
    }

    // loadFile wraps the whole file array, so the backing array is exactly the file, and its
    // length is the single parameter.
    return ServiceWorker.doSingleCommand(Cmds.CMD_WRITE_CONFIG, new int[] { file.limit() }, file.array(), this.address,
        this.port) == Resp.OK;
  }

  public boolean doSendFile(String filename) {
    return sendFile(filename);
  }

  public boolean doSendFirmware(String filename) {
    return sendFirmware(filename);
  }

  public boolean doScanControllers() {
    // Replies are keyed by the address that answered; the method returns true even when no
    // controller replied.
    Map<InetAddress, Resp> resp = ServiceWorker.doSimpleBroadcastCommand(Cmds.CMD_GET_PEER_INFO, null, null, this.address,
        this.port);

    resp.forEach((k, v) -> {
      System.out.println("Key: " + k + " - value: " + v.getDesc());
    });

    return true;
  }

  public boolean doReadBootlog() {
    Resp resp = ServiceWorker.doSingleCommand(Cmds.CMD_READ_BOOTLOG, null, null, this.address, this.port);
    if (Resp.OK == resp) {
      // The decoded boot log is only logged; success depends solely on an OK reply.
      Bootlog bootlog = Bootlog.fromByteBuffer(resp.getPayload());
      log.debug("Bootlog: {}", bootlog);

      return true;
    }

    return false;
  }

}
