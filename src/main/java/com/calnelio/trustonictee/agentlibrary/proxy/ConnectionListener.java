/*
 * Callback contract notified once a bound Root PA service interface is available.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import com.rootpa.service.ipc.model.RootPaService;

interface ConnectionListener {
    public void onBinderReady(RootPaService service);

}
