/*
 * Wraps one boot log entry value as produced by Bootlog. fromValue stores it without checking its
 * range.
 */
package net.solbetro.acs.protocol;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
@EqualsAndHashCode
public final class BootlogEntry {

    private final int _value;

    public static final BootlogEntry fromValue(int value) {
        return new BootlogEntry(value);
    }
}
