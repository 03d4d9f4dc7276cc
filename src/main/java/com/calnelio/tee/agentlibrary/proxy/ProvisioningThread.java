/*
 * Runs one provisioning session on its own thread, passing the stored proxy, listener and request
 * to ProvisionProxy.runWorkerSession.
 */
package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ServiceConfig;

class ProvisioningThread extends Thread {

	final Notification listener;

	final ProvisionProxy owner;

	final ServiceConfig request;

	ProvisioningThread(ProvisionProxy owner, final Notification l,
			ServiceConfig request) {
		this.owner = owner;
		this.listener = l;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			ProvisionProxy.runWorkerSession(owner, listener, request);
		} catch (CmpException e) {
			// A CmpException is only printed here; this method does not call the listener.
			e.printStackTrace();
		}
	}
}
