/*
 * Lists device response codes with descriptions. fromInt maps a received int to its constant,
 * falling back to RESP_UNKNOW, and each constant also carries settable cmd, paramValue and payload
 * fields.
 */
package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public enum Resp {
    OK(0, "Resp OK"),
    NOK(1, "Resp NOK"),
    INDEX_OOB(2, "Index out of bounds"),
    COMMIT_ERROR(3, "Commit error for update"),
    BOOLOADER_NI(4, "Bootloader not found"),
    APP_BUSY(5, "Application busy, cannot execute the command"),
    FILE_NOT_FOUND(6, "File not found"),
    WRITE_FILE_ERROR(7, "Write file error"),
    SESSION_ALREADY_OPEN(8, "Session already open (only one is pemited)"),
    SESSION_INVALID(9, "Invalid session id"),
    // Unknow.
    RESP_UNKNOW(-1, "Resp unknow");

    @Getter
    private final int value;
    @Getter
    private final String desc;
    /**
     * Enum constants are single shared instances, so a cmd, paramValue or payload set for one
     * response is seen by every other holder of the same constant until it is overwritten.
     */
    @Getter
    @Setter
    private Cmds cmd;
    @Getter
    private int paramValue;
    @Getter
    @Setter
    private ByteBuffer payload;

    Resp(int value, String description) {
        this.value = value;
        this.desc = description;
    }

    public void setParam(int paramValue) {
        this.paramValue = paramValue;
    }
    
    public static Resp fromInt(int value) {
        for(Resp r: Resp.values()) {
            if(r.value == value) {
                return r;
            }
        }
        return Resp.RESP_UNKNOW;
    }
}
