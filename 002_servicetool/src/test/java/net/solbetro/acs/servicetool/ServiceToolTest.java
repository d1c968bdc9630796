/*
 * Tests the service tool end to end. One controller process serves a folder inside a shared
 * temporary directory on a free UDP port for the whole class. Tests seed that folder, run a job
 * and compare the files or console text on both sides. Success means exit code 0 and matching
 * data; failure cases check exit code 1 and the printed error. Two tests also call Service in this
 * JVM against the same controller.
 */
package net.solbetro.acs.servicetool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.solbetro.acs.protocol.BuildInfo;
import net.solbetro.acs.protocol.Consts;
import net.solbetro.acs.protocol.Service;

/**
 * Each job runs as a user runs it, through Main in a child JVM, against the controller stand-in
 * from stubs/ on 127.0.0.1.
 */
class ServiceToolTest {
    /**
     * Children run on the java binary of the JDK running the tests.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    @TempDir
    static Path work;
    static Path controller;
    static String port;
    static Process stub;

    /**
     * Exit code of a child and its stdout with stderr merged in.
     */
    record Run(int code, String out) {
    }

    @BeforeAll
    static void startStub() throws Exception {
        controller = Files.createDirectory(work.resolve("controller"));
        // Port 0 makes the OS pick an unused UDP port; the socket closes here so the controller
        // process can bind that number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        // The relative path resolves against this JVM's working directory, and java runs the
        // single .java file from source.
        stub = new ProcessBuilder(JAVA, "../stubs/ControllerStub.java", port, controller.toString())
                .redirectErrorStream(true).start();
        // Its first line says that it listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterAll
    static void stopStub() {
        // Runs after all tests, so the controller's uploads and sessions last across tests.
        stub.destroy();
    }

    private static Run run(String... args) throws Exception {
        // Reuses the class path that Maven Surefire puts in this property; where it is not set,
        // List.of throws NullPointerException on the null.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("surefire.test.class.path"),
                Main.class.getName()));
        cmd.addAll(List.of(args));
        // Running in work makes relative -f paths and files the tool creates land in the temporary
        // directory.
        Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child with a full output pipe can't block the
        // test.
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    private static Run job(String command, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("-c", command, "-i", "127.0.0.1", "-p", port));
        args.addAll(List.of(more));
        return run(args.toArray(new String[0]));
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeding with the size gives the same bytes on every run, e.g. random(48) is one fixed
        // 48-byte array.
        new Random(size).nextBytes(b);
        return b;
    }

    /** A firmware image whose info block holds one record, then an unknown signature. */
    private static byte[] image(int size, int sign, int code, String desc) {
        ByteBuffer b = ByteBuffer.wrap(random(size)).order(ByteOrder.LITTLE_ENDIAN);
        b.position(Consts.INFO_OFFSET);
        b.putInt(sign).putShort((short) code).put(new BuildInfo(1, 2, 3, 0, desc, "2026-12-17").toByteBuffer().array());
        b.putInt(0);
        return b.array();
    }

    private static Path file(String name, byte[] content) throws Exception {
        return Files.write(work.resolve(name), content);
    }

    @Test
    void scanListsTheController() throws Exception {
        Run r = run("-c", "SCAN", "-i", "127.255.255.255", "-p", port);
        // Passing the output as the message shows the child's text when the assertion fails.
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Key: /127.0.0.1 - value: Resp OK"), r.out());
    }

    @Test
    void hwInfoWritesTheHardwareBlock() throws Exception {
        byte[] hw = random(48);
        // The controller returns hwinfo.bin as the payload, so the written file must match the 48
        // bytes exactly.
        Files.write(controller.resolve("hwinfo.bin"), hw);
        Path out = work.resolve("hw.bin");
        assertEquals(0, job("HW_INFO", "-f", out.toString()).code());
        assertArrayEquals(hw, Files.readAllBytes(out));
    }

    @Test
    void getConfigWritesTheRegister() throws Exception {
        byte[] config = random(300);
        Files.write(controller.resolve("config.bin"), config);
        Path out = work.resolve("got-config.bin");
        assertEquals(0, job("GET_CONFIG", "-f", out.toString()).code());
        assertArrayEquals(config, Files.readAllBytes(out));
        // In one process, an empty register read after a full one gives an empty file.
        Service svc = new Service(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        // The first direct read writes the 300 bytes to out again, so the later size of 0 proves
        // the second read truncates the file.
        assertTrue(svc.doGetConfig(out.toString()));
        // The controller reads config.bin on every request, so emptying it changes the next
        // answer.
        Files.write(controller.resolve("config.bin"), new byte[0]);
        assertTrue(svc.doGetConfig(out.toString()));
        assertEquals(0, Files.size(out));
    }

    @Test
    void putConfigStoresTheFileOnTheController() throws Exception {
        byte[] config = random(301);
        // The controller writes the received bytes to config.bin, which must equal the 301-byte
        // local file.
        assertEquals(0, job("PUT_CONFIG", "-f", file("put-config.bin", config).toString()).code());
        assertArrayEquals(config, Files.readAllBytes(controller.resolve("config.bin")));
    }

    @Test
    void getInfoReportsTheRecordsOfEachImage() throws Exception {
        // Each image goes to the file the controller answers one info request from: flash.bin for
        // the running application, loader.bin and app.bin for the card.
        Files.write(controller.resolve("flash.bin"), image(2048, Consts.EXE_SIGN, 1, "RUNNING"));
        Files.write(controller.resolve("loader.bin"), image(2048, Consts.EXE_SIGN, 0, "LOADER"));
        Files.write(controller.resolve("app.bin"), image(2048, Consts.EXE_SIGN, 1, "CARDAPP"));
        Path out = work.resolve("info.txt");
        assertEquals(0, job("GET_INFO", "-f", out.toString()).code());
        String report = Files.readString(out);
        // (?s) lets .* span lines; each heading must come in this order, followed by a line break
        // and then a line holding that image's desc.
        assertTrue(report.matches("(?s).*Application running: \\R[^\\n]*desc=RUNNING.*Loader on sd card: \\R[^\\n]*desc=LOADER"
                + ".*Application on sd card: \\R[^\\n]*desc=CARDAPP.*"), report);
    }

    @Test
    void readBootlogShowsTheDecodedEntries() throws Exception {
        ByteBuffer log = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Only the word at byte 12 is set; the zeroed word at byte 16 shows as a second entry with
        // value 0.
        log.putInt(12, (5 << 25) | 0x01ABCDEF);
        Files.write(controller.resolve("bootlog.bin"), log.array());
        Run r = job("READ_BOOTLOG");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("entryes=[BootlogEntry(_value=5), BootlogEntry(_value=0)"), r.out());
    }

    @Test
    void sendFirmwareUploadsApplicationAndLoader() throws Exception {
        byte[] app = image(5000, Consts.EXE_SIGN, 1, "NEWAPP");
        byte[] loader = image(3000, Consts.EXE_SIGN, 0, "NEWLOADER");
        // Both images go through the same command yet must land in app.bin and loader.bin, so the
        // tool chooses the target from the image's code, 1 or 0.
        assertEquals(0, job("SEND_FIRMWARE", "-f", file("app-image.bin", app).toString()).code());
        assertEquals(0, job("SEND_FIRMWARE", "-f", file("loader-image.bin", loader).toString()).code());
        assertArrayEquals(app, Files.readAllBytes(controller.resolve("app.bin")));
        assertArrayEquals(loader, Files.readAllBytes(controller.resolve("loader.bin")));
    }

    @Test
    void firmwareChecksRefuseFilesBeforeAnyUpload() throws Exception {
        Service svc = new Service(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        // Removes an app.bin that another test may have uploaded, so the check at the end can only
        // see an upload made here.
        Files.deleteIfExists(controller.resolve("app.bin"));
        // A file shorter than the 2048-byte images accepted elsewhere, a 2050-byte one, a library
        // signature and an all-zero file must each return false.
        assertFalse(svc.doSendFirmware(file("short.bin", image(1536, Consts.EXE_SIGN, 1, "SHORT")).toString()));
        assertFalse(svc.doSendFirmware(file("odd.bin", image(2050, Consts.EXE_SIGN, 1, "ODD")).toString()));
        assertFalse(svc.doSendFirmware(file("lib.bin", image(2048, Consts.LIB_SIGN, 1, "LIB")).toString()));
        assertFalse(svc.doSendFirmware(file("zeros.bin", new byte[2048]).toString()));
        assertFalse(Files.exists(controller.resolve("app.bin")));
    }

    @Test
    void runLoaderShowsTheCardInfoAndStartsTheLoader() throws Exception {
        // loader.bin makes the controller answer RUN_LOADER with OK, and its description must
        // appear in the output.
        Files.write(controller.resolve("loader.bin"), image(2048, Consts.EXE_SIGN, 0, "CARDLOADER"));
        Run r = job("RUN_LOADER");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("desc=CARDLOADER"), r.out());
    }

    @Test
    void rebootIsAcknowledgedAndFailsWithNoAnswer() throws Exception {
        // -v makes the tool print the Done line after the acknowledgement.
        Run r = job("REBOOT", "-v");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Done REBOOT"), r.out());

        // This socket is bound but never answers, so the tool runs out of retries and exits with
        // 1.
        try (DatagramSocket silent = new DatagramSocket(0)) {
            r = run("-c", "REBOOT", "-i", "127.0.0.1", "-p", String.valueOf(silent.getLocalPort()));
            assertEquals(1, r.code(), r.out());
        }
    }

    @Test
    void sendFileArrivesWholeInTheWebFolder() throws Exception {
        byte[] page = random(2500);
        // 2500 bytes take three 1024-byte blocks, and the controller stores only the file name
        // under web.
        assertEquals(0, job("SEND_FILE", "-f", file("page.html", page).toString()).code());
        assertArrayEquals(page, Files.readAllBytes(controller.resolve("web").resolve("page.html")));
    }

    @Test
    void missingFilesEndWithCode1() throws Exception {
        // For both upload commands, a missing local file must give exit code 1 and the error line
        // before any transfer.
        for (String command : new String[] { "PUT_CONFIG", "SEND_FILE" }) {
            Run r = job(command, "-f", work.resolve("missing.bin").toString());
            assertEquals(1, r.code(), r.out());
            assertTrue(r.out().contains("ERROR, code=1"), r.out());
        }
    }

    @Test
    void helpAndArgumentErrors() throws Exception {
        Run help = run("-h");
        assertEquals(0, help.code(), help.out());
        assertTrue(help.out().contains("[CMD]: command name"), help.out());

        // No command, an unknown command and no address each have to end with code 1 and the error
        // line.
        String[][] wrong = { { "-i", "127.0.0.1" }, { "-c", "FOO", "-i", "127.0.0.1" }, { "-c", "REBOOT" } };
        for (String[] args : wrong) {
            Run r = run(args);
            assertEquals(1, r.code(), r.out());
            assertTrue(r.out().contains("ERROR, code=1"), r.out());
        }
    }
}
