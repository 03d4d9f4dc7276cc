package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Request body for PlatformApi.patchTaOperation: the operation id and the status the TA returned
 * for it.
 */
public class TaOperationReturnParameters {

    private final String taOperationId;
    private final Integer result;

    public TaOperationReturnParameters(String taOperationId, Integer result) {
        this.taOperationId = taOperationId;
        this.result = result;
    }
}
