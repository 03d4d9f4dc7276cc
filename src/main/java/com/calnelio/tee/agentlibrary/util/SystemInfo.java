package com.calnelio.tee.agentlibrary.util;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

/**
 * System information resolver, generally obtained from the android API.
 */
public final class SystemInfo {
    private SystemInfo() {

    }

    /**
     * Returns number of bytes available at /data partition.
     *
     * @return number of bytes.
     */
    public static long getAvailableStorage() {
        final StatFs statFs;
        // Measures the partition that holds the app's data directory.
        statFs = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize= statFs.getBlockSize();
        // blockSize is already a long, so the product does not overflow int. For example,
        // 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000 bytes.
        final long result = blockSize * statFs.getAvailableBlocks();
        return result;
    }

    /**
     * Returns current process UID.
     *
     * @return process UID.
     */
    public static int getProcessUid() {
        return Process.myUid();
    }

    public static String getDeviceId(Context context){
        return "";
    }

}
