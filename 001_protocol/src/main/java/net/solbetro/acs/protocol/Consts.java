/*
 * Shared protocol numbers. BYTES_LENGTH is the 32-byte minimum checked by BinInfo, and the three
 * signature values back BinSign.
 */
package net.solbetro.acs.protocol;

public final class Consts {

    public static final byte SERVICE_PROTOCOL = (byte) 0xFF;
    public static final int FLASH_SIZE_K = 512;
    /**
     * Blocks are 1024 bytes; INFO_OFFSET is 512 and INFO_SIZE is 1024, and MINIMUN_FILE_SIZE 0x800
     * is 2048 bytes, two blocks.
     */
    public static final int BLOCK_LENGTH = 0x00000400;
    public static final int INFO_OFFSET = 0x00000200;
    public static final int INFO_SIZE = 0x00000400;
    public static final int MINIMUN_FILE_SIZE = 0x800;
    
    public static final int TIMEOUT = 1000;
    public static final int RETRYS = 3;
    public static final int LOADER_CODE = 0;
    public static final int EXE_SIGN = 0x01BABACA;
    public static final int LIB_SIGN = 0x01B0B0CA;
    public static final int UNKNOW_SIGN = 0x0FFFFFFF;

    public static final int BYTES_LENGTH = 32;
    
}
