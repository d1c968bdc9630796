/*
 * Maps a hardware display code to a display kind and a text description. fromValue returns INVALID
 * for any unmatched code, and -1 itself also maps to INVALID.
 */
package net.solbetro.acs.protocol;

import lombok.Getter;
import lombok.ToString;

@ToString
public enum HwDisplay {
    NONE(0, "Without display"),
    T1602(1, "Text display 16cols x 2 lines"),
    G320x280(2, "Graphic display 320x280"),
    INVALID(-1, "Invalid");

    @Getter
    private final int value;
    @Getter
    private final String desc;

    HwDisplay(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static final HwDisplay fromValue(int value) {
        for (HwDisplay h : HwDisplay.values()) {
            if (value == h.getValue()) {
                return h;
            }
        }
        return INVALID;
    }
}
