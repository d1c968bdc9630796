/*
 * Message contract; MsgAbs implements it by appending to one buffer and returning itself.
 */
package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;

public interface MsgI {
    public MsgI putParam(int param);
    public MsgI putPayload(byte[] payload);
    public ByteBuffer getMessage();
}
