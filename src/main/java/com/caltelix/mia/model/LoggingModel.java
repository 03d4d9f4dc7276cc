package com.caltelix.mia.model;

/**
 * One logged vehicle command: the tenant and resource it was sent for and the command's outcome.
 */
public class LoggingModel {

    private String tenantId;
    private String resourceId;
    private CommandData commandData;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public CommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(CommandData commandData) {
        this.commandData = commandData;
    }
}
