package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import com.calnelio.tee.agentlibrary.proxy.Notification;

/**
 *
 * Notification interface of admin  
 */ 
public interface IInblueAdminNotification extends Notification
{
}
