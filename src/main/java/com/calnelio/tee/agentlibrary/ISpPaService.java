package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.proxy.Notification;

/**
 * The interface containing methods for protocol agent.
 * Methods throwing {@link CmpException} report an unrecoverable error.
 */
public interface ISpPaService {

    /**
     * Installs the binaries of the given container.
     *
     * @param binaries the container
     * @return 0 if all binaries were successfully installed
     */
    int installBinary(byte[] binaries);

    /**
     * Cancel a previous call to {@link #sendNotification(Notification)}
     *
     */
    void cancelNotification(Notification notification) throws CmpException;

    /**
     * Does not return any message.
     *
     * @param notification to be send
     * @throws CmpException any error
     */
    void sendNotification(Notification notification) throws CmpException;

    /**
     * Does not return any message.
     *
     * @param notification to be send
     * @param payload data to be send
     * @throws CmpException any error
     */
    void sendNotificationWithData(Notification notification, DataPayload payload) throws CmpException;

    /**
     * Does not return any message.
     *
     * @param notification to be send
     * @throws CmpException any error
     */
    void processNotification(Notification notification) throws CmpException;

    /**
     * Does not return any message.
     *
     * @param notification process this notification
     * @param payload data to be send
     * @throws CmpException any error
     */
    void processNotificationWithData(Notification notification, DataPayload payload)
            throws CmpException;

    /**
     * Does not return any message.
     *
     * @param notification process this notification
     * @param info service config
     * @throws CmpException any error
     */
    void processNotificationWithInfo(Notification notification, ServiceConfig info)
            throws CmpException;

    /**
     * Get a signed service specific parameter.
     *
     * @return the signed array
     * @throws CmpException any error
     */
    byte[] getSignedParams() throws CmpException;

    /**
     * Get a message (either to be used by the client or the tee side).
     *
     * @return the message
     * @throws CmpException any error
     */
    TeeMessage getTeeMessage() throws CmpException;

    /**
     * Set the context for the TA TEE Message Passing.
     *
     * @param contextId context id
     */
    void setContextId(long contextId);

    /**
     * Nested interfaces are implicitly public and static, so this can be implemented anywhere as
     * ISpPaService.DataPayload. It carries the bytes for sendNotificationWithData and
     * processNotificationWithData.
     */
    interface DataPayload {

        /**
         * @return the payload
         */
        byte[] getPayload();
    }

    /**
     * @return Current api version
     */
    int getApiVersion();


    /**
     * @return Current protocol version
     */
    int getProtocolVersion();

    /**
     * @return the signature of the versions of the agent
     */
    byte[] getServiceBytes();

    /**
     * @return the service name
     */
    String getServiceName();


    /**
     * @return trustlet status code
     */
    int getTaStatus(byte[] appletId);

    /**
     * @param level loglevel value
     * @return loglevel status
     */
    int setLogLevel(byte level);

    /**
     * Get agent status
     *
     * @return Agent status
     */
    int getStatus();

    /**
     * Release any resources depending on agent implementation
     */
    void release();


}
