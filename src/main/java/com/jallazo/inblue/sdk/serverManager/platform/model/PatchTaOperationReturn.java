package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Reply of PlatformApi.patchTaOperation: whether another TA operation waits in the queue.
 */
public class PatchTaOperationReturn {

    private boolean hasNext;

    public boolean hasNext() {
        return hasNext;
    }
}
