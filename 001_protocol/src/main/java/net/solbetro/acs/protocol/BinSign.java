package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum BinSign {
    /**
     * These decimals equal Consts.EXE_SIGN, LIB_SIGN and UNKNOW_SIGN.
     */
    BIN_EXE_SIGN(29014730),
    BIN_LIB_SIGN(28356810),
    BIN_UNKNOW_SIGN(268435455);
    
    @Getter
    private final int signature;
    BinSign(int signature) {
        this.signature = signature;
    }
    /**
     * Any unmatched word maps to BIN_UNKNOW_SIGN.
     */
    public static BinSign fromValue(int signature) {
        for(BinSign sign: BinSign.values()) {
            if(sign.signature == signature) {
                return sign;
            }
        }
        return BIN_UNKNOW_SIGN;
    }
}
