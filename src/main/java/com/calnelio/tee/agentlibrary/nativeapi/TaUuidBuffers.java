/*
 * Prepares a UUID byte block and an int length in padded native memory, calls one native function
 * through TeeLibraryThreeArgB, and returns the int it leaves in a result slot. The UUID block is
 * reached through two cells: the native side gets the XOR-masked address of a cell holding the
 * data address. The length and result addresses are scrambled byte by byte with a rolling key.
 * invokeTaUuidNative needs both the UUID block and the length set first, and invokeWithUuid runs
 * those steps and copies the block back into the caller's array.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public class TaUuidBuffers {
    /**
     * Holds the same text as the name of the native method called in invokeTaUuidNative.
     */
    public static String tag = new String("SVDrjS67PPZ");

    // private fields not exposed
    private static int uuidPadding = 109;
    /**
     * Every offset is below its padding, so each value fits inside its block. The UUID block has
     * 109-94 = 15 spare bytes after the data, so valid indices run up to uuidSize+14.
     */
    private static int uuidOffset = 94;
    private static int lengthPadding = 123;
    private static int lengthOffset = 76;
    private static int resultPadding = 111;
    private static int resultOffset = 74;

    private int uuidSize = 0;
    private com.sun.jna.Memory uuidBuffer = null;
    private com.sun.jna.Memory uuidPointerBuffer = null;

    /**
     * Masked address of uuidPointerBuffer, passed to the native call instead of the data address.
     */
    private com.sun.jna.Memory uuidPointerRef = null;
    private com.sun.jna.Memory lengthIntBuffer = null;
    /**
     * Scrambled address of the length int itself, with no intermediate cell.
     */
    private com.sun.jna.Memory lengthPointerRef = null;

    private com.sun.jna.Memory resultIntBuffer = null;
    private com.sun.jna.Memory resultPointerBuffer = null;
    private com.sun.jna.Memory resultPointerRef = null;

    // Stores the address XOR-masked with a fixed value
    private com.sun.jna.Memory createUuidPointerBuffer(long uuidBufferVal) {
        // XORs the address with a positive constant below 2^31, so only the low 31 bits change,
        // and repeating the XOR restores the address.
        long enc_var_a = uuidBufferVal;


        
        com.sun.jna.Memory uuidPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 109523415;
        enc_var_a = enc_var_a^enc_salt_b;

        uuidPointerBuffer.setLong(0, enc_var_a);
        return uuidPointerBuffer;
    }

    public void allocTaUuidBuffer(int size) {
        uuidSize = size;
        // With size 16, the block is 16+109 = 125 bytes and the data occupies offsets 94 to 109.
        uuidBuffer = new com.sun.jna.Memory(size*com.sun.jna.Native.getNativeSize(byte.class) + uuidPadding);
        uuidPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        com.sun.jna.Pointer uuid_p_base = uuidBuffer;
        com.sun.jna.Pointer uuid_p_offset = new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(uuid_p_base) + (long)uuidOffset);
        uuidPointerBuffer.setPointer((long)0, uuid_p_offset);
        // Masks the address of the pointer cell, not of the data.
        uuidPointerRef = createUuidPointerBuffer(com.sun.jna.Pointer.nativeValue(uuidPointerBuffer));
    }

    /**
     * Overwrites the data address held in the cell; the masked reference stays valid because the
     * cell itself is kept.
     */
    public void setPTaUuidPointer(long ptr) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        com.sun.jna.Pointer uuid_p_int = new com.sun.jna.Pointer(ptr);
        uuidPointerBuffer.setPointer((long)0, uuid_p_int);
    }

    public byte getTaUuidByte(int idx) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        // Not checked against uuidSize; only Memory's bounds stop indices past the padding.
        return uuidBuffer.getByte((long)(idx+uuidOffset));
    }

    public void setTaUuidByte(int idx, byte v) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        uuidBuffer.setByte((long)(idx+uuidOffset), v);
    }

    public byte[] getTaUuidBytes() throws java.io.IOException{
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        byte[] uuid_v = new byte[uuidSize];
        uuidBuffer.read((long)0+uuidOffset, uuid_v, 0, uuidSize);
        return uuid_v;
    }

    public byte[] readTaUuidBytes(int size) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        byte[] uuid_v = new byte[size];
        uuidBuffer.read((long)0+uuidOffset, uuid_v, 0, size);
        return uuid_v;
    }

    public void setTaUuidBytes(byte[] v) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        // Copies native bytes into v, so v receives the block's current contents.
        uuidBuffer.read((long)0+uuidOffset, v, 0, v.length);
    }

    public void copyIntoTaUuid(byte[] b) {
        // Reallocates to exactly b.length, replacing any earlier block and cell.
        allocTaUuidBuffer(b.length);
        uuidBuffer.write((long)0+uuidOffset, b, 0, b.length);
    }

    public String getTaUuidString() throws java.io.IOException{
        return readTaUuidString(java.nio.charset.Charset.defaultCharset().name());
    }

    public String readTaUuidString(String encoding) throws java.io.IOException {
        if (uuidBuffer == null) {
            throw new java.io.IOException("must call setPTaUuidByteBufferSize first");
        }
        // Reads up to the first zero byte from the data offset.
        return uuidBuffer.getString((long)0+uuidOffset, encoding);
    }

    public void setTaUuidString(String str) {
        writeTaUuidString(str, java.nio.charset.Charset.defaultCharset());
    }

    protected void writeTaUuidString(String str, java.nio.charset.Charset charset) {
        byte[] b = str.getBytes(charset);
        // One extra byte for the zero terminator written just after the encoded bytes.
        allocTaUuidBuffer(b.length+1);
        uuidBuffer.write((long)0+uuidOffset, b, 0, b.length);
        uuidBuffer.setByte(b.length+uuidOffset, (byte)0);
    }

    public Object getTaUuidBufferObject() {
        if (uuidBuffer == null) {
            allocTaUuidBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        return uuidPointerBuffer.getPointer((long)0);
    }

    public void setTaUuidBufferObject(Object o) {
        allocTaUuidBuffer(com.sun.jna.Native.POINTER_SIZE);
        byte[] b = (byte[]) o;
        // o must be a byte[] of at least POINTER_SIZE bytes, which replace the data address in the
        // cell.
        uuidPointerBuffer.write((long)0, b, 0, com.sun.jna.Native.POINTER_SIZE);
    }

    public com.sun.jna.Pointer getTaUuidPointer() {
        if (uuidBuffer == null) {
            allocTaUuidBuffer(com.sun.jna.Native.POINTER_SIZE);
        }
        return uuidPointerBuffer.getPointer((long)0);
    }

    public void setTaUuidPointerObject(com.sun.jna.Pointer ptr) {
        // The fresh block only provides the cell and its masked reference; ptr then replaces the
        // data address.
        allocTaUuidBuffer(com.sun.jna.Native.POINTER_SIZE);
        uuidPointerBuffer.setPointer((long)0, ptr);
    }

    // Scrambles the address byte by byte with a rolling key
    private com.sun.jna.Memory createLengthPointerBuffer(long lengthIntBufferVal) {
        // Splits the address into 8 bytes, lowest first, XORs each one with the low byte of a
        // running key, and advances the key by a shift-and-OR step. The key is then multiplied by
        // the complement of the byte's original value, and the bytes are reassembled without sign
        // extension.
        long enc_var_a = lengthIntBufferVal;


        
        com.sun.jna.Memory lengthPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 34391209;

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

        lengthPointerBuffer.setLong(0, enc_var_aFollPtr);
        return lengthPointerBuffer;
    }

    public void setLengthIntValue(int i) {
        // A new block on each call, with the int at lengthOffset; the earlier lengthPointerRef is
        // replaced.
        lengthIntBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class)*1 + lengthPadding);
        lengthIntBuffer.setInt((long)0+lengthOffset, i);
        lengthPointerRef = createLengthPointerBuffer(com.sun.jna.Pointer.nativeValue(lengthIntBuffer) + lengthOffset);
    }

    public int getLengthIntValue() throws java.io.IOException {
        if (lengthIntBuffer == null) {
            throw new java.io.IOException("must call setLengthIntValue first");
        }
        return lengthIntBuffer.getInt((long)0+lengthOffset);
    }

    // Scrambles the address byte by byte with a rolling key
    private com.sun.jna.Memory createResultPointerBuffer(long resultIntBufferVal) {
        // Same rolling scramble with its own starting key, applied to the result cell's address.
        long enc_var_a = resultIntBufferVal;


        
        com.sun.jna.Memory resultPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        long enc_salt_b = 177861547;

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

        resultPointerBuffer.setLong(0, enc_var_aFollPtr);
        return resultPointerBuffer;
    }

    public int invokeTaUuidNative() throws java.io.IOException {
        // The result cell is built below on each call, so only the UUID and length references are
        // required beforehand.
        if (uuidPointerRef == null || lengthPointerRef == null) {
            throw new java.io.IOException("must call all parameters declaration methods first");
        }
        resultIntBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class)*1 + resultPadding);
        com.sun.jna.Pointer result_p_base = resultIntBuffer;
        com.sun.jna.Pointer result_p_offset = new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(result_p_base) + (long)resultOffset);
        resultPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class)*1);
        resultPointerBuffer.setPointer((long)0, result_p_offset);
        resultPointerRef = createResultPointerBuffer(com.sun.jna.Pointer.nativeValue(resultPointerBuffer));
        // Argument order: result, UUID block, length.
        TeeLibraryThreeArgB.INSTANCE.SVDrjS67PPZ(resultPointerRef, uuidPointerRef, lengthPointerRef);
        // Returns the int the native side left at resultOffset in the fresh block.
        return resultIntBuffer.getInt((long)0+resultOffset);
    }

    public int invokeWithUuid(byte[] uuid, int uuidLength) throws java.io.IOException {
        // uuidLength is passed as given and need not equal uuid.length.
        copyIntoTaUuid(uuid);
        setLengthIntValue(uuidLength);
        int res = invokeTaUuidNative();
        // Copies the block back into uuid, so changes made by the native side reach the caller.
        setTaUuidBytes(uuid);
        return res;
    }

}
