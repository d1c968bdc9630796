/*
 * Decodes a hardware SDRAM code into a size in bytes and a description. fromValue returns
 * HW_SDRAM_INVALID, whose size is 0, for code 5 or any unmatched code.
 */
package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum HwSdram {
    HW_SDRAM_NONE(0, 0, "Sdram not present"),
    /**
     * Sizes double with each code: code 1 is 8 MiB, code 3 is 8 × 4 = 32 MiB (33554432 bytes), and
     * code 4 is 64 MiB, which still fits in an int.
     */
    HW_SDRAM_8M(1, 8 * 1024 * 1024, "Sdram 8MB"),
    HW_SDRAM_16M(2, 16 * 1024 * 1024, "Sdram 16MB"),
    HW_SDRAM_32M(3, 32 * 1024 * 1024, "Sdram 32MB"),
    HW_SDRAM_64M(4, 64 * 1024 * 1024, "Sdram 64MB"),
    HW_SDRAM_INVALID(5, 0, "Sdram invalid configuration");

    private static final int MULT = 8 * 1024 * 1024;
    @Getter
    private final int value;
    @Getter
    private final int size;
    @Getter
    private final String desc;

    HwSdram(int value, int size, String desc) {
        this.value = value;
        this.size = size;
        this.desc = desc;
    }

    public static HwSdram fromValue(int value) {
        for (HwSdram sdram : HwSdram.values()) {
            if (sdram.getValue() == value) {
                return sdram;
            }
        }
        return HW_SDRAM_INVALID;
    }
}
