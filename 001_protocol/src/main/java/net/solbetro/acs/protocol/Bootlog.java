/*
 * Parses a boot log block into a sign word, a next word, a counter and a fixed list of 125
 * entries.
 */
package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
@EqualsAndHashCode
public final class Bootlog {
    public static final int MAX_ENTRIES = 125;
    private final int sign;
    private final int next;
    private final int counter;
    private final List<BootlogEntry> entryes;
    
    /**
     * Rewinds first, so it always reads from offset 0 in the buffer's current byte order. The 3
     * header ints plus 125 entry ints need 512 bytes.
     */
    public static final Bootlog fromByteBuffer(ByteBuffer buf) {
        BootlogBuilder builder = Bootlog.builder();
        buf.rewind();
        builder.sign(buf.getInt());
        builder.next(buf.getInt());
        builder.counter(buf.getInt());
        List<BootlogEntry> entryes = new ArrayList<>();
        // Shifting right by 25 keeps the top 7 bits with the sign extended, so each entry lies in
        // -64..63.
        for(int i = 0; i < MAX_ENTRIES; i++) {
            // The entry value is kept in the upper bits of each word.
            entryes.add(BootlogEntry.fromValue(buf.getInt()>>25));
        }
        builder.entryes(entryes);
        return builder.build();
    }
}
