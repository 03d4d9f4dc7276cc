/*
 * Prepares the arguments for one native call and reads its int result. The arguments are a
 * response byte block and its int size, a MAC byte block and its int size, and a short version.
 * Each value sits at a fixed offset inside a padded JNA Memory block. The native function does not
 * receive the value addresses directly: each argument is an 8-byte cell holding a masked address.
 * For the two byte blocks, that masked address points at a second cell, which holds the data
 * address. invokeTeeCheck refuses to run until all five setters have built their cells, and
 * invokeWithBuffers runs the whole sequence and copies both blocks back into the caller's arrays.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public class SecureResponseBuffers {
    /**
     * Holds the same text as the name of the native method that invokeTeeCheck calls.
     */
    public static String label = new String("bS6u5I0MU");

    // private fields not exposed
    private static int encBufferPadding = 149;
    /**
     * Each Padding is added to a block's size and each Offset is where the value starts inside
     * that block. Every offset is smaller than its padding, so the value always fits. For example,
     * the enc block has 149-98 = 51 spare bytes after the data.
     */
    private static int encDataOffset = 98;
    private static int sizeIntPadding = 139;
    private static int sizeIntOffset = 98;
    private static int macBufferPadding = 135;
    private static int macDataOffset = 84;
    private static int macSizeIntPadding = 127;
    private static int macSizeIntOffset = 88;
    private static int versionPadding = 123;
    private static int versionOffset = 74;
    private static int resultPadding = 93;
    private static int resultOffset = 70;

    /**
     * Length given to the last allocRespEncBuffer call; getRespEncBytes reads exactly this many
     * bytes.
     */
    private int encSize = 0;
    /**
     * Padded block whose data starts encDataOffset bytes in; replaced on every allocation.
     */
    private com.sun.jna.Memory respEncBuffer = null;
    /**
     * 8-byte cell holding the address of the data inside respEncBuffer, or whatever pointer a
     * setter later stores there.
     */
    private com.sun.jna.Memory respEncPointerBuffer = null;

    /**
     * Masked address of respEncPointerBuffer; this, not the data address, is what the native call
     * receives.
     */
    private com.sun.jna.Memory respEncPointerRef = null;
    /**
     * Padded block holding the response size int at sizeIntOffset.
     */
    private com.sun.jna.Memory sizeIntBuffer = null;
    /**
     * Masked address of the size int itself. Unlike the byte blocks, there is no intermediate cell
     * here.
     */
    private com.sun.jna.Memory sizeIntPointer = null;

    private int macSize = 0;
    private com.sun.jna.Memory macBuffer = null;
    private com.sun.jna.Memory macPointerBuffer = null;
    
    private com.sun.jna.Memory macPointerRef = null;
    private com.sun.jna.Memory macSizeIntBuffer = null;
    private com.sun.jna.Memory macSizePointerRef = null;

    private com.sun.jna.Memory versionShortBuffer = null;
    private com.sun.jna.Memory versionPointerRef = null;

    private com.sun.jna.Memory resultBuffer = null;
    private com.sun.jna.Memory resultPointerBuffer = null;
    private com.sun.jna.Memory resultPointerRef = null;

    // Stores the address XOR-masked with a fixed value
    private com.sun.jna.Memory createEncPointerBuffer(long encBufferVal) {
        // Writes into a new 8-byte cell the address XORed with a constant. The constant is
        // positive and below 2^31, so only the low 31 bits of the address change, and XORing again
        // with the same constant restores it.
        long enc_var_a = encBufferVal;

        com.sun.jna.Memory encPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 1972520789;
        enc_var_a = enc_var_a^enc_salt_b;
        
        encPointerBuffer.setLong(0, enc_var_a);
        return encPointerBuffer;
    }

    public void allocRespEncBuffer(int size) {
        encSize = size;
        // For example, size 10 gives 10*getNativeSize(byte.class)+149 bytes, and the data starts 98 bytes in.
        respEncBuffer = new com.sun.jna.Memory(size*com.sun.jna.Native.getNativeSize(byte.class) + encBufferPadding);
        // The pointer cell is rebuilt together with the data block, so a pointer stored earlier by
        // setPRespEncPointer is lost on reallocation.
        respEncPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        com.sun.jna.Pointer enc_p_base = respEncBuffer;
        com.sun.jna.Pointer enc_p_offset = new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(enc_p_base) + (long)encDataOffset);
        respEncPointerBuffer.setPointer((long)0, enc_p_offset);
        // Masks the address of the cell, not of the data, so the native side sees two levels of
        // indirection.
        respEncPointerRef = createEncPointerBuffer(com.sun.jna.Pointer.nativeValue(respEncPointerBuffer));
    }

    /**
     * Overwrites the data address in the existing cell. respEncPointerRef still points at that
     * cell, so the next native call reads from ptr instead. Throws if no block has been allocated
     * yet.
     */
    public void setPRespEncPointer(long ptr) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        com.sun.jna.Pointer enc_p_int = new com.sun.jna.Pointer(ptr);
        respEncPointerBuffer.setPointer((long)0, enc_p_int);
    }

    /**
     * idx is shifted by encDataOffset and not checked against encSize. With size 10, idx 10 reads
     * the padding byte at 108, and indices up to encSize+50 stay inside the block.
     */
    public byte getRespEncByte(int idx) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        return respEncBuffer.getByte((long)(idx+encDataOffset));
    }

    public void setRespEncByte(int idx, byte v) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        respEncBuffer.setByte((long)(idx+encDataOffset), v);
    }

    public byte[] getRespEncBytes() throws java.io.IOException{
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        // A zero encSize yields an empty array.
        byte[] enc_v = new byte[encSize];
        respEncBuffer.read((long)0+encDataOffset, enc_v, 0, encSize);
        return enc_v;
    }

    /**
     * Reads size bytes, which may differ from encSize; a size that runs past the block end makes
     * the Memory read throw.
     */
    public byte[] readRespEncBytes(int size) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        byte[] enc_v = new byte[size];
        respEncBuffer.read((long)0+encDataOffset, enc_v, 0, size);
        return enc_v;
    }

    /**
     * Copies v.length bytes out of native memory into v, so after a native call v holds whatever
     * the native side left in the block.
     */
    public void setRespEncBytes(byte[] v) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        respEncBuffer.read((long)0+encDataOffset, v, 0, v.length);
    }

    /**
     * Always reallocates to exactly b.length before writing, which replaces any earlier block and
     * pointer cell.
     */
    public void copyIntoRespEnc(byte[] b) {
        allocRespEncBuffer(b.length);
        respEncBuffer.write((long)0+encDataOffset, b, 0, b.length);
    }

    public String getRespEncString() throws java.io.IOException{
        return readRespEncString(java.nio.charset.Charset.defaultCharset().name());
    }

    /**
     * Decodes bytes from the data offset up to the first zero byte, so content with no zero byte
     * inside the block is read past the data into the padding.
     */
    public String readRespEncString(String encoding) throws java.io.IOException {
        if (respEncBuffer == null) {
            throw new java.io.IOException("must call setPRespEncByteBufferSize first");
        }
        return respEncBuffer.getString((long)0+encDataOffset, encoding);
    }

    public void setRespEncString(String str) {
        writeRespEncString(str, java.nio.charset.Charset.defaultCharset());
    }

    protected void writeRespEncString(String str, java.nio.charset.Charset charset) {
        byte[] b = str.getBytes(charset);
        // One extra byte for the zero terminator. For "abc" in a single-byte charset, the block
        // gets 4 data bytes and the zero lands at offset 98+3 = 101.
        allocRespEncBuffer(b.length+1);
        respEncBuffer.write((long)0+encDataOffset, b, 0, b.length);
        respEncBuffer.setByte(b.length+encDataOffset, (byte)0);
    }

    public Object getRespEncBufferObject() {
        if (respEncBuffer == null) {
            // With no buffer yet, one is allocated using Native.POINTER_SIZE as its size before the cell is
            // read.
            allocRespEncBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        // Returns the pointer in the cell: either the data address or one installed by a setter.
        return respEncPointerBuffer.getPointer((long)0);
    }

    /**
     * Replaces the cell's contents with the first POINTER_SIZE bytes of o. o must be a byte[] at
     * least that long, otherwise the cast or the write throws.
     */
    public void setRespEncBufferObject(Object o) {
        allocRespEncBuffer(com.sun.jna.Native.POINTER_SIZE);
        byte[] b = (byte[]) o;
        respEncPointerBuffer.write((long)0, b, 0, com.sun.jna.Native.POINTER_SIZE);
    }

    /**
     * Same result as getRespEncBufferObject, typed as a Pointer.
     */
    public com.sun.jna.Pointer getRespEncPointer() {
        if (respEncBuffer == null) {
            allocRespEncBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        return respEncPointerBuffer.getPointer((long)0);
    }

    public void setRespEncPointerObject(com.sun.jna.Pointer ptr) {
        // The fresh allocation is only there to create the cell and its masked reference; its data
        // address is immediately overwritten by ptr.
        allocRespEncBuffer(com.sun.jna.Native.POINTER_SIZE);
        respEncPointerBuffer.setPointer((long)0, ptr);
    }

    // Stores the address XOR-masked with a fixed value
    private com.sun.jna.Memory createSizeIntPointerBuffer(long sizeIntBufferVal) {
        // Same scheme as createEncPointerBuffer with its own constant. Here the input is the
        // address of the int value, not of a pointer cell.
        long sizeint_var_a = sizeIntBufferVal;


        com.sun.jna.Memory sizeIntPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);

        long sizeint_salt_b = 2139958186;
        
        sizeint_var_a = sizeint_var_a^sizeint_salt_b;

        sizeIntPointerBuffer.setLong(0, sizeint_var_a);
        
        return sizeIntPointerBuffer;
    }

    public void setIRespEncSizeIntValue(int i) {
        // Each call allocates a new block, so the previous sizeIntPointer no longer refers to the
        // current value.
        sizeIntBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class)*1 + sizeIntPadding);
        sizeIntBuffer.setInt((long)0+sizeIntOffset, i);
        sizeIntPointer = createSizeIntPointerBuffer(com.sun.jna.Pointer.nativeValue(sizeIntBuffer) + sizeIntOffset);
    }

    public int getIRespEncSizeIntValue() throws java.io.IOException {
        if (sizeIntBuffer == null) {
            throw new java.io.IOException("must call setIRespEncSizeIntValue first");
        }
        // Reads the value back from the same offset it was written to; a native call that writes
        // through the pointer is visible here.
        return sizeIntBuffer.getInt((long)0+sizeIntOffset);
    }

    // Scrambles the address byte by byte with a rolling key
    private com.sun.jna.Memory createMacPointerBuffer(long macBufferVal) {
        // Splits the address into 8 bytes, lowest first, and XORs each one with the low byte of a
        // running key. After each byte, the key is shifted left by encIdx, ORed with itself
        // shifted unsigned right by 31 minus encIdx, and then multiplied by the complement of that
        // byte's original value. Because every key step depends on the earlier plain bytes,
        // undoing the scramble must go byte by byte in the same order.
        long enc_var_a = macBufferVal;


        
        com.sun.jna.Memory macPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 1378773877;

        byte[] enc_var_aPtr = new byte[com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class)];
        for (int varPtrIdx = 0; varPtrIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); varPtrIdx++) {
            // The cast to byte keeps only the low 8 bits, so the sign fill from >> on the top byte
            // has no effect.
            enc_var_aPtr[varPtrIdx] = (byte)((enc_var_a & ((long)0xFF << (varPtrIdx * 8))) >> (varPtrIdx * 8));
        }

        int ptrSaltEnc = (int) enc_salt_b;

        for (int encIdx = 0; encIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); encIdx++) {
            // Computed before the XOR, so the key update depends on the plain byte.
            int antiSalt = ~((int) enc_var_aPtr[encIdx]&0xff);
            enc_var_aPtr[encIdx] = (byte) (enc_var_aPtr[encIdx] ^ (ptrSaltEnc & 0xFF));
            ptrSaltEnc = (ptrSaltEnc << encIdx%(com.sun.jna.Native.getNativeSize(int.class)*8)) | ( ptrSaltEnc >>> (com.sun.jna.Native.getNativeSize(int.class)*8 - 1 - (encIdx%(com.sun.jna.Native.getNativeSize(int.class)*8))));
            ptrSaltEnc *= antiSalt;
        }

        long enc_var_aFollPtr = (long) 0;
        for (int varPtrIdx = 0; varPtrIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); varPtrIdx++) {
            // The &0xFF stops a negative byte from sign-extending into the higher bytes of the
            // result.
            enc_var_aFollPtr = enc_var_aFollPtr | (((long)enc_var_aPtr[varPtrIdx]&0xFF) << (varPtrIdx * 8));
        }

        macPointerBuffer.setLong(0, enc_var_aFollPtr);
        return macPointerBuffer;
    }

    /**
     * Same layout as allocRespEncBuffer for the MAC block. The spare room is again 135-84 = 51
     * bytes, so indices up to macSize+50 stay in bounds.
     */
    public void allocRespMacBuffer(int size) {
        macSize = size;
        macBuffer = new com.sun.jna.Memory(size*com.sun.jna.Native.getNativeSize(byte.class) + macBufferPadding);
        macPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        com.sun.jna.Pointer mac_p_base = macBuffer;
        com.sun.jna.Pointer mac_p_offset = new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(mac_p_base) + (long)macDataOffset);
        macPointerBuffer.setPointer((long)0, mac_p_offset);
        // Masks the address of the MAC pointer cell with the rolling scheme, not the fixed XOR
        // used for the enc block.
        macPointerRef = createMacPointerBuffer(com.sun.jna.Pointer.nativeValue(macPointerBuffer));
    }

    /**
     * Replaces the data address in the MAC cell; throws if no MAC block exists yet.
     */
    public void setPRespMacPointer(long ptr) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        com.sun.jna.Pointer mac_p_int = new com.sun.jna.Pointer(ptr);
        macPointerBuffer.setPointer((long)0, mac_p_int);
    }

    public byte getRespMacByte(int idx) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        // idx is shifted by macDataOffset and checked only by Memory's own bounds.
        return macBuffer.getByte((long)(idx+macDataOffset));
    }

    public void setRespMacByte(int idx, byte v) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        macBuffer.setByte((long)(idx+macDataOffset), v);
    }

    public byte[] getRespMacBytes() throws java.io.IOException{
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        byte[] mac_v = new byte[macSize];
        // Reads exactly macSize bytes from the data offset.
        macBuffer.read((long)0+macDataOffset, mac_v, 0, macSize);
        return mac_v;
    }

    public byte[] readRespMacBytes(int size) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        byte[] mac_v = new byte[size];
        macBuffer.read((long)0+macDataOffset, mac_v, 0, size);
        return mac_v;
    }

    public void setRespMacBytes(byte[] v) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        // Copies native bytes into v, the direction invokeWithBuffers relies on after the call.
        macBuffer.read((long)0+macDataOffset, v, 0, v.length);
    }

    public void copyIntoRespMac(byte[] b) {
        // Reallocates to b.length, discarding any earlier MAC block and cell.
        allocRespMacBuffer(b.length);
        macBuffer.write((long)0+macDataOffset, b, 0, b.length);
    }

    public String getRespMacString() throws java.io.IOException{
        return readRespMacString(java.nio.charset.Charset.defaultCharset().name());
    }

    public String readRespMacString(String encoding) throws java.io.IOException {
        if (macBuffer == null) {
            throw new java.io.IOException("must call setPRespMacByteBufferSize first");
        }
        return macBuffer.getString((long)0+macDataOffset, encoding);
    }

    public void setRespMacString(String str) {
        writeRespMacString(str, java.nio.charset.Charset.defaultCharset());
    }

    protected void writeRespMacString(String str, java.nio.charset.Charset charset) {
        byte[] b = str.getBytes(charset);
        // Reserves one byte past the encoded string for the zero terminator.
        allocRespMacBuffer(b.length+1);
        macBuffer.write((long)0+macDataOffset, b, 0, b.length);
        macBuffer.setByte(b.length+macDataOffset, (byte)0);
    }

    public Object getRespMacBufferObject() {
        if (macBuffer == null) {
            allocRespMacBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        // Allocates a POINTER_SIZE block first when none exists, then returns the cell's pointer.
        return macPointerBuffer.getPointer((long)0);
    }

    public void setRespMacBufferObject(Object o) {
        allocRespMacBuffer(com.sun.jna.Native.POINTER_SIZE);
        byte[] b = (byte[]) o;
        // o must be a byte[] of at least POINTER_SIZE bytes; those bytes become the cell's
        // pointer.
        macPointerBuffer.write((long)0, b, 0, com.sun.jna.Native.POINTER_SIZE);
    }

    public com.sun.jna.Pointer getRespMacPointer() {
        if (macBuffer == null) {
            allocRespMacBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        return macPointerBuffer.getPointer((long)0);
    }

    public void setRespMacPointerObject(com.sun.jna.Pointer ptr) {
        allocRespMacBuffer(com.sun.jna.Native.POINTER_SIZE);
        macPointerBuffer.setPointer((long)0, ptr);
    }

    // Scrambles the address byte by byte with a rolling key
    private com.sun.jna.Memory createMacSizePointerBuffer(long macSizeIntBufferVal) {
        // Same rolling scramble as createMacPointerBuffer with a different starting key, applied
        // to the address of the MAC size int.
        long enc_var_a = macSizeIntBufferVal;


        
        com.sun.jna.Memory macSizePointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 1773715275;

        byte[] enc_var_aPtr = new byte[com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class)];
        for (int varPtrIdx = 0; varPtrIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); varPtrIdx++) {
            enc_var_aPtr[varPtrIdx] = (byte)((enc_var_a & ((long)0xFF << (varPtrIdx * 8))) >> (varPtrIdx * 8));
        }

        int ptrSaltEnc = (int) enc_salt_b;

        for (int encIdx = 0; encIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); encIdx++) {
            int antiSalt = ~((int) enc_var_aPtr[encIdx]&0xff);
            enc_var_aPtr[encIdx] = (byte) (enc_var_aPtr[encIdx] ^ (ptrSaltEnc & 0xFF));
            ptrSaltEnc = (ptrSaltEnc << encIdx%(com.sun.jna.Native.getNativeSize(int.class)*8)) | ( ptrSaltEnc >>> (com.sun.jna.Native.getNativeSize(int.class)*8 - 1 - (encIdx%(com.sun.jna.Native.getNativeSize(int.class)*8))));
            ptrSaltEnc *= antiSalt;
        }

        long enc_var_aFollPtr = (long) 0;
        for (int varPtrIdx = 0; varPtrIdx < com.sun.jna.Native.getNativeSize(long.class)/com.sun.jna.Native.getNativeSize(byte.class); varPtrIdx++) {
            enc_var_aFollPtr = enc_var_aFollPtr | (((long)enc_var_aPtr[varPtrIdx]&0xFF) << (varPtrIdx * 8));
        }

        macSizePointerBuffer.setLong(0, enc_var_aFollPtr);
        return macSizePointerBuffer;
    }

    public void setIRespMacSizeIntValue(int i) {
        // A new padded block on each call, with the int at macSizeIntOffset.
        macSizeIntBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class)*1 + macSizeIntPadding);
        macSizeIntBuffer.setInt((long)0+macSizeIntOffset, i);
        macSizePointerRef = createMacSizePointerBuffer(com.sun.jna.Pointer.nativeValue(macSizeIntBuffer) + macSizeIntOffset);
    }

    public int getIRespMacSizeIntValue() throws java.io.IOException {
        if (macSizeIntBuffer == null) {
            throw new java.io.IOException("must call setIRespMacSizeIntValue first");
        }
        return macSizeIntBuffer.getInt((long)0+macSizeIntOffset);
    }

    // Stores the address XOR-masked with a fixed value
    private com.sun.jna.Memory createVersionPointerBuffer(long versionShortBufferVal) {
        // Fixed-constant XOR of the version value's address, as in createEncPointerBuffer.
        long enc_var_a = versionShortBufferVal;


        
        com.sun.jna.Memory versionPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 1012530966;
        enc_var_a = enc_var_a^enc_salt_b;

        versionPointerBuffer.setLong(0, enc_var_a);
        return versionPointerBuffer;
    }

    public void setVersionShortValue(short s) {
        // A 2-byte short plus padding, with the value at versionOffset.
        versionShortBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(short.class)*1 + versionPadding);
        versionShortBuffer.setShort((long)0+versionOffset, s);
        versionPointerRef = createVersionPointerBuffer(com.sun.jna.Pointer.nativeValue(versionShortBuffer) + versionOffset);
    }

    public short getVersionShortValue() throws java.io.IOException {
        if (versionShortBuffer == null) {
            throw new java.io.IOException("must call setVersionShortValue first");
        }
        // Throws until setVersionShortValue has run.
        return versionShortBuffer.getShort((long)0+versionOffset);
    }

    // Stores the address XOR-masked with a fixed value
    private com.sun.jna.Memory createResultPointerBuffer(long resultBufferVal) {
        // Fixed-constant XOR of the result cell's address.
        long enc_var_a = resultBufferVal;


        
        com.sun.jna.Memory resultPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 586221451;
        enc_var_a = enc_var_a^enc_salt_b;

        resultPointerBuffer.setLong(0, enc_var_a);
        return resultPointerBuffer;
    }

    public int invokeTeeCheck() throws java.io.IOException {
        // Checks that all five argument cells exist. The result cell is built here on every call,
        // so it is not part of the check.
        if (respEncPointerRef == null || sizeIntPointer == null || macPointerRef == null || macSizePointerRef == null || versionPointerRef == null) {
            throw new java.io.IOException("must call all parameters declaration methods first");
        }
        // A fresh result block per call; the native side writes the int at resultOffset via the
        // masked address of the cell that points to it.
        resultBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class)*1 + resultPadding);
        com.sun.jna.Pointer result_p_base = resultBuffer;
        com.sun.jna.Pointer result_p_offset = new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(result_p_base) + (long)resultOffset);
        resultPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        resultPointerBuffer.setPointer((long)0, result_p_offset);
        resultPointerRef = createResultPointerBuffer(com.sun.jna.Pointer.nativeValue(resultPointerBuffer));
        // Argument order: result, enc block, enc size, MAC block, MAC size, version.
        TeeNativeBinding6.INSTANCE.bS6u5I0MU(resultPointerRef, respEncPointerRef, sizeIntPointer, macPointerRef, macSizePointerRef, versionPointerRef);
        // Whatever the native side stored at the result slot is returned. If nothing was written
        // there, the contents are whatever the new Memory held.
        return resultBuffer.getInt((long)0+resultOffset);
    }

    /**
     * sizeInt and macSize are passed exactly as given and are not derived from the array lengths.
     */
    public int invokeWithBuffers(byte[] respEnc, int sizeInt, byte[] respMac, int macSize, short version) throws java.io.IOException {
        copyIntoRespEnc(respEnc);
        setIRespEncSizeIntValue(sizeInt);
        copyIntoRespMac(respMac);
        setIRespMacSizeIntValue(macSize);
        setVersionShortValue(version);
        int res = invokeTeeCheck();
        // Copies the blocks back into the caller's arrays so that changes made by the native side
        // reach them.
        setRespEncBytes(respEnc);
        setRespMacBytes(respMac);
        return res;
    }

}
