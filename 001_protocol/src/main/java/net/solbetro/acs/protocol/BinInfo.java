/*
 * Holds a binary image header: a signature, a 16-bit code and build information. fromByteBuffer
 * parses it from a little-endian buffer after checking length and signature.
 */
package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class BinInfo {

    private static final Logger log = LoggerFactory.getLogger(BinInfo.class);

    private final BinSign signature;
    private final int code;
    private final BuildInfo buildInfo;

    public BinInfo(int signature, int code, BuildInfo buildInfo) {
        this(BinSign.fromValue(signature), code, buildInfo);
    }

    public BinInfo(BinSign signature, int code, BuildInfo buildInfo) {
        this.signature = signature;
        this.code = code;
        this.buildInfo = buildInfo;
        log.trace("Created: {}", this);
    }

    public boolean isLib() {
        return this.signature == BinSign.BIN_LIB_SIGN;
    }

    public boolean isExe() {
        return this.signature == BinSign.BIN_EXE_SIGN;
    }

    public int getSignatureValue() {
        return this.signature.getSignature();
    }

    /**
     * Needs at least 32 remaining bytes (Consts.BYTES_LENGTH): 4 for the signature, 2 for the code
     * and 26 for BuildInfo. It also switches the caller's buffer to little-endian.
     */
    public static final BinInfo fromByteBuffer(ByteBuffer bb) throws Exception {
        if (null == bb) {
            throw new Exception("Invalid buffer");
        }
        if (Consts.BYTES_LENGTH > bb.remaining()) {
            throw new Exception("Invalid length");
        }
        bb.order(ByteOrder.LITTLE_ENDIAN);
        BinSign sign = BinSign.fromValue(bb.getInt());
        if (sign == BinSign.BIN_UNKNOW_SIGN) {
            throw new Exception("Invalid signature");
        }
        // Masking with 0xFFFF reads the short as unsigned, so a stored 0xFFFF becomes 65535 rather
        // than -1.
        int code = bb.getShort() & 0xFFFF;
        // The view starts at the current array position, so the caller's buffer is left just after
        // the code while BuildInfo reads from its own view.
        final ByteBuffer buildInfoBytes = ByteBuffer.wrap(bb.array(), bb.position(), bb.limit() - bb.position());
        buildInfoBytes.order(ByteOrder.LITTLE_ENDIAN);
        return new BinInfo(sign, code, BuildInfo.fromByteBuffer(buildInfoBytes));
    }
}
