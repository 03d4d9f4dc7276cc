package com.calnelio.tee.agentlibrary.nativeapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnelio.tee.agentlibrary.TeeNativeLibrary;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The native "tee" library through the project's JNA wrappers, on the device stand-in that the
 * build compiles (stubs/tee/tee.c). Each wrapper masks its addresses in its own way, so a wrong
 * binding or pointer shows as a wrong value read back (or a crash).
 */
public class TeeNativeLayerTest {

    @Test
    public void sessionCommandAndQueriesGoThroughTheNativeLayer() throws IOException {
        TeeNativeLibrary tee = TeeNativeLibrary.INSTANCE;
        assertEquals(0, tee.InitializeContext());
        assertEquals(1, new ResultBuffer().readResult());
        assertEquals(0, tee.OpenSession());
        assertEquals(1, new TeeFlagQuery().queryIntFlag());

        byte[] cmd = {1, 2, 3, 4, 5};
        byte[] resp = new byte[8];
        int[] sizes = {resp.length};
        assertEquals(0, new CommandBuffer().executeCommand(cmd, cmd.length, resp, sizes));
        assertArrayEquals(cmd, Arrays.copyOf(resp, sizes[0]));
        assertEquals(0, new TeeCodeQuery().queryIntResult());
        assertEquals(5, new KeyedResultReader().fetchValue());
        int[] outSize = new int[1];
        assertEquals(0, new NativeIntBuffer().process(outSize));
        assertEquals(5, outSize[0]);
        assertEquals(0, new PCommandBuffer().executeWithData(cmd));
        assertEquals(0, new PEncryptedCmdBuffer().executeWithData(cmd, cmd.length));

        assertEquals(0, new TeeUserDataBuffer().processData(new byte[] {9, 8, 7}, 3));
        assertEquals(3, new KeyedValueReader().fetchValue());

        byte[] keyset = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f};
        assertEquals(0, tee.bootstrap(new byte[65], keyset.length, keyset, 0, (short) 0));
        assertEquals(0, new TeeStatusQuery().queryIntStatus());
        assertEquals(2, new TeeValueQuery().queryIntValue());
        byte[] uuid = new byte[16];
        assertEquals(16, new NativeUuidBuffer().computeResult(uuid, uuid.length));
        assertArrayEquals(keyset, uuid);
        assertEquals(1, new TaUuidBuffers().invokeWithUuid(uuid, uuid.length));
        assertEquals(0, new PUuidToNbOrderBuffer().executeWithData(uuid));
        assertEquals(0x13, uuid[0]);
        assertEquals(0, new SecureResponseBuffers().invokeWithBuffers(new byte[4], 4, new byte[2], 2, (short) 1));
        assertEquals(1, new TeeIntResultCall().runNativeQuery());

        byte[] charset = new byte[10];
        assertEquals(10, new TeeByteBuffer().processData(charset, charset.length));
        assertEquals("0123456789", new String(charset, StandardCharsets.US_ASCII));
        byte[] dir = System.getProperty("java.io.tmpdir").getBytes(StandardCharsets.UTF_8);
        assertTrue(new NativeByteBuffer().verify(dir, dir.length));

        tee.CloseSession();
        assertEquals(0, new TeeFlagQuery().queryIntFlag());
        assertEquals(0xFFFF0007, new CommandBuffer().executeCommand(cmd, cmd.length, resp, sizes));
        tee.FinalizeContext();
    }

    @Test
    public void commandBufferRefusesUndeclaredBuffers() {
        CommandBuffer buffer = new CommandBuffer();
        try {
            buffer.getCmdBytes();
            fail();
        } catch (IOException e) {
            assertEquals("must call setPCmdByteBufferSize first", e.getMessage());
        }
        buffer.resetCmdBytes(new byte[] {1});
        buffer.allocCmdSize(1);
        try {
            buffer.invokeNative();
            fail();
        } catch (IOException e) {
            assertEquals("must call all parameters declaration methods first", e.getMessage());
        }
    }
}
