/*
 * Converts build information to and from a fixed 26-byte layout: four version bytes at offsets
 * 0–3, an 11-byte description at 4 and an 11-byte timestamp at 15. The constructor cuts both
 * strings to 11 characters. toByteBuffer writes this layout and fromByteBuffer reads it back.
 */
package net.solbetro.acs.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class BuildInfo {
    
    private static final int BYTES_LENGTH = 26;
    private static final int DESC_OFFSET = 4;
    private static final int DESC_LENGTH = 11;
    private static final int TIMESTAMP_OFFSET = 15;
    private static final int TIMESTATMP_LENGTH = 11;

    private final int major;
    private final int minor;
    private final int revision;
    private final int beta;
    private final String desc;
    private final String buildDate;
    
    public BuildInfo(int major, int minor, int revision, int beta, String desc, String buildDate) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.beta = beta;
        if(desc.length() > DESC_LENGTH) {
            desc = desc.substring(0, DESC_LENGTH);
        }
        this.desc = desc; 
        if(buildDate.length() > TIMESTATMP_LENGTH) {
            buildDate = buildDate.substring(0, TIMESTATMP_LENGTH);
        }
        this.buildDate = buildDate;
    }
    
    /**
     * The allocated buffer starts zero-filled and the date is placed by jumping to offset 15, so a
     * short description leaves zero padding. The result is not flipped, and its position sits just
     * after the date.
     */
    public final ByteBuffer toByteBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(BuildInfo.BYTES_LENGTH);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte)major);
        bb.put((byte)minor);
        bb.put((byte)revision);
        bb.put((byte)beta);
        bb.put(desc.getBytes());
        bb.position(BuildInfo.TIMESTAMP_OFFSET);
        bb.put(buildDate.getBytes());
        return bb;
    }
    
    public static final BuildInfo fromByteBuffer(ByteBuffer bb) throws Exception {
        if(null == bb) {
            throw new Exception("Invalid buffer");
        }

        if(BuildInfo.BYTES_LENGTH > bb.remaining()) {
          throw new Exception("Invalid length");  
        }
        
        // bb.get() yields a signed byte, so a stored 0xFF version number reads back as -1.
        int major = bb.get();
        int minor = bb.get();
        int revision = bb.get();
        int beta = bb.get();
        
        byte[] descBytes = new byte[BuildInfo.DESC_LENGTH];
        bb.get(descBytes);
        // trim() strips the zero padding written by toByteBuffer, since it drops every leading and
        // trailing char up to U+0020.
        String desc = new String(descBytes).trim();
        
        byte[] dateBytes = new byte[BuildInfo.TIMESTATMP_LENGTH];
        bb.get(dateBytes);
        String buildDate = new String(dateBytes).trim();
        
        return new BuildInfo(major, minor, revision, beta, desc, buildDate);
    }
}
