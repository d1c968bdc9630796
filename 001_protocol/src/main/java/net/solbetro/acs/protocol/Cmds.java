/*
 * Lists protocol commands by wire code, each with an int exposed by getParam and a flag returned
 * by hasPayload. MsgAbs writes the code as the first little-endian int of a message, and fromInt
 * maps a received code back to a command, falling back to CMD_UNDEFINED.
 */
package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum Cmds {

    CMD_GET_HW_INFO(0x0001, 0, false),
    CMD_READ_FLASH(0x0002, 1, false),
    CMD_READ_SD(0x0003, 1, false),
    CMD_WRITE_SD(0x0004, 1, true),
    CMD_READ_CONFIG(0x0005, 0, false),
    CMD_WRITE_CONFIG(0x0006, 1, true),
    CMD_WRITE_MACADDRESS(0x0007, 0, false),
    // Read versions.
    CMD_READ_APP_INFO_FLASH(0x000A, 0, false),
    CMD_READ_APP_INFO_CARD(0x000B, 0, false),
    CMD_READ_BL_INFO_CARD(0x000C, 0, false),
    // Update Application.
    CMD_WRITE_APP_CARD(0x0014, 0, true),
    CMD_WRITE_APP_CARD_BLOCK(0x0015, 1, true),
    CMD_COMMIT_APP_CARD(0x0016, 2, false),
    // Update Bootloader.
    CMD_WRITE_BL_CARD(0x0017, 0, true),
    CMD_WRITE_BL_CARD_BLOCK(0x0018, 1, true),
    CMD_COMMIT_BL_CARD(0x0019, 2, true),
    // Main commands.
    CMD_RUN_LOADER(0x001E, 0, false),
    CMD_REBOOT(0x001F, 0, false),
    // Interface SD card.
    CMD_FILE_EXISTS(0x0020, 0, true),
    CMD_DELETE_FILE(0x0021, 0, true),
    CMD_SEND_FILE(0x0022, 1, true),
    CMD_SEND_FILE_BLOCK(0x0023, 3, true),
    // Others.
    CMD_READ_BOOTLOG(0x0024, 0, false),
    // Special.
    CMD_ECHO(0xFFFE, 0, false),
    CMD_GET_PEER_INFO(0xFFFF, 0, false),
    // Unknow.
    CMD_UNDEFINED(0xFFFFFFFF, 0, false);

    @Getter
    private final int value;
    @Getter
    private final int param;
    /**
     * Has no Lombok getter; read it through hasPayload.
     */
    private final boolean payload;

    Cmds(int value, int param, boolean payload) {
        this.value = value;
        this.param = param;
        this.payload = payload;
    }

    public boolean hasPayload() {
        return this.payload;
    }
    
    /**
     *
     * @param value Value of command.
     * @return Command.
     */
    public static Cmds fromInt(int value) {
        // Scans every constant in turn. Because 0xFFFFFFFF is -1 as an int, fromInt(-1) matches
        // CMD_UNDEFINED directly, and any other unknown code reaches the fallback.
        for (Cmds c : Cmds.values()) {
            if (c.value == value) {
                return c;
            }
        }
        return Cmds.CMD_UNDEFINED;
    }
}
