/*
 * Lists the service operations the tool can run. Each constant carries a one-line description,
 * which the usage text prints next to the constant's name.
 */
package net.solbetro.acs.servicetool;

public enum Commands {
    SCAN("send broadcast command to watch controllers"),
    HW_INFO("get the information about hardware build"),
    GET_CONFIG("get configuration register from sdcard"),
    PUT_CONFIG("put configuration register for sdcard"),
    GET_INFO("try to read application information"),
    READ_BOOTLOG("read boot log values"),
    SEND_FIRMWARE("try to send a new firmware to sdcard"),
    RUN_LOADER("run the loder if possible"),
    REBOOT("reboot the controller"),
    SEND_FILE("try to send a file to web partition");

    /**
     * Set once in the constructor and returned unchanged for the usage listing.
     */
    private final String desc;

    Commands(String d) {
        desc = d;
    }

    public final String getDesc() {
        return this.desc;
    }
}
