package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Request body type of ValidationSyncApi.synchronize. Nothing builds one: the validation API is
 * created but never called.
 */
public class ValidationSyncRequestData {
}
