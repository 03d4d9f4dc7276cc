package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.ISpPaService;

/**
 * Payload for the install task; returns null when no data was given.
 * Note: our method below uses only the first array element.
 *
 */
class InstallPayload implements ISpPaService.DataPayload {

    final InstallTask task;
    final byte[][] payloads;

    InstallPayload(final InstallTask task, final byte[][] payloads) {
        this.task = task;
        this.payloads = payloads;
    }

    @Override
    public byte[] getPayload() {
        // execute() with no arguments passes an empty array rather than null, so both checks are
        // needed; extra elements are ignored.
        return (payloads != null && payloads.length >= 1) //
                ? payloads[0]
                : null;
    }
}
