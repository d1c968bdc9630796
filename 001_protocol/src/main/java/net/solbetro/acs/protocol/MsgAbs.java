package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class MsgAbs implements MsgI {
    private static final Logger log = LoggerFactory.getLogger(MsgAbs.class);
    /**
     * The buffer is a fixed 1536 bytes, and writing past that throws BufferOverflowException.
     */
    protected ByteBuffer msg = ByteBuffer.allocate(1536);
    protected Cmds cmd;

    protected MsgAbs(Cmds command) {
        this.cmd = command;
        this.msg.order(ByteOrder.LITTLE_ENDIAN);
        // Leaves the position at 4 so parameters and payload follow the command word.
        msg.putInt(this.cmd.getValue());
    }

    @Override
    public ByteBuffer getMessage() {
        // The absolute write refreshes the command at offset 0 without moving the position. The
        // same buffer is returned, unflipped; the caller flips it before sending.
        msg.putInt(0, this.cmd.getValue());
        log.trace("msg = {}", msg.array());
        return this.msg;
    }

    @Override
    public MsgI putParam(int param) {
        msg.putInt(param);
        return this;
    }

    @Override
    public MsgI putPayload(byte[] payload) {
        if (null != payload) {
            msg.put(payload);
        }
        return this;
    }
}
