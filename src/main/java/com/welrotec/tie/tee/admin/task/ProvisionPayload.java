package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.ISpPaService;

/**
 * Payload for the provision task; returns null when no data was given.
 * Note: our method below uses only the first array element.
 *
 */
class ProvisionPayload implements ISpPaService.DataPayload {

    final ProvisionTask task;
    final byte[][] payloads;

    ProvisionPayload(final ProvisionTask task, final byte[][] payloads) {
        this.task = task;
        this.payloads = payloads;
    }

    @Override
    public byte[] getPayload() {
        // An empty argument list arrives as a zero-length array, so both checks are needed; only
        // the first array is ever returned.
        return (payloads != null && payloads.length >= 1) //
                ? payloads[0]
                : null;
    }
}
