/*
 * Maps raw header signature ints to image kinds. fromValue scans the constants and returns
 * BIN_UNKNOW_SIGN for any unmatched value, which BinInfo.fromByteBuffer then rejects.
 */
package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum BinSign {
    BIN_EXE_SIGN(Consts.EXE_SIGN),
    BIN_LIB_SIGN(Consts.LIB_SIGN),
    BIN_UNKNOW_SIGN(Consts.UNKNOW_SIGN);
    
    @Getter
    private final int signature;
    BinSign(int signature) {
        this.signature = signature;
    }
    public static BinSign fromValue(int signature) {
        for(BinSign sign: BinSign.values()) {
            if(sign.signature == signature) {
                return sign;
            }
        }
        return BIN_UNKNOW_SIGN;
    }
}
