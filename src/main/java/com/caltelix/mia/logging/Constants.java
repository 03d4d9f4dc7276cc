/*
 * Key names shared by LoggingManager, which writes WorkManager input data, and LoggingWorker,
 * which reads it back; a key changed on one side only breaks that handover.
 */
package com.caltelix.mia.logging;

public class Constants {
    public static final String LOGGING_PROVIDER = "logging";
    public static final String REQUEST_PARAM_RESOURCE_ID = "request_param_resource_id";
    public static final String REQUEST_PARAM_TENANT_ID = "request_param_tenant_id";
    public static final String JSON_PARAM_PROVIDER = "json_param_provider";
    public static final String JSON_PARAM_VALUE = "json_param_value";
    public static final String JSON_PARAM_TIMESTAMP = "json_param_timestamp";
    public static final String JSON_PARAM_SUCCESSFUL = "json_param_successful";
    public static final String PARAM_CLIENT_ID = "client_id";
}
