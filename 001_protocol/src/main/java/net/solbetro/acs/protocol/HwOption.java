/*
 * Decodes a present or absent hardware flag: 0 and 1 map to their constants, and fromValue returns
 * HW_OP_UNKNOW for anything else, including -1.
 */
package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum HwOption {
    HW_OP_AUSENT(0),
    HW_OP_PRESENT(1),
    HW_OP_UNKNOW(-1);
    
    @Getter
    private int value;
    HwOption(int value) {
        this.value = value;
    }
    
    public static HwOption fromValue(int value) {
        for(HwOption hw: HwOption.values()) {
            if(hw.getValue() == value) {
                return hw;
            }
        }
        return HW_OP_UNKNOW;
    }
}
