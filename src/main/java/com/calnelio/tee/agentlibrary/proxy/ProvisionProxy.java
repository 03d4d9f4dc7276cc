package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ServiceConfig;
import com.calnelio.trustonictee.agentlibrary.proxy.SppaTsmServiceImpl;

/**
 * This class is the proxy between the user and the provisioning.
 * 
 */
public final class ProvisionProxy extends SppaTsmServiceImpl {

	private static ProvisionProxy instance;

	private static final String TAG2 = ProvisionProxy.class.getSimpleName();

	// Lets the worker thread run the inherited session on the given proxy
	static void runWorkerSession(ProvisionProxy proxy, Notification notifier,
			ServiceConfig request) throws CmpException {
		proxy.superRunSession(notifier, request);
	}

	private ProvisionProxy() {
		super(AndroidContextResolver.getContext());
		// release binds the Root PA service once per process, because the constructor is reached
		// only through the synchronized accessor below.
		super.release();
	}

	/**
	 * This returns the single shared instance and creates it on the first call. It is synchronized
	 * so that only one instance is ever built.
	 */
	public static synchronized ProvisionProxy releaseLock() {
		if (instance == null)
			instance = new ProvisionProxy();
		return instance;
	}

	/**
	 * Starts the provisioning process. This is a non-blocking call and it's
	 * caller responsibility to provide a callback for notifications.
	 * 
	 * @param notifier
	 *            receiver of notifications
	 * @param connectionSpec
	 *            input connection settings
	 * @see Notification
	 * @see ConnectionSpec2
	 */
	public void startProvisioning(final Notification notifier,
			final ConnectionSpec2 connectionSpec) {

		// The spec is converted on the caller's thread, so a null spec throws here rather than in
		// the worker.
		ServiceConfig request = toRequest(connectionSpec);

		ProvisioningThread worker = new ProvisioningThread(this, notifier,
				request);

		// Each call starts a new thread and returns without waiting for the session to finish.
		worker.start();

	}

	@Override
	public void setContextId(long contextId) {
		super.setContextId(contextId);
	}

	private ServiceConfig toRequest(final ConnectionSpec2 spec) {

		// The arguments are passed in the order host, token, port.
		return new ServiceConfig(spec.getHost(), spec.getToken(),
				spec.getPort());
	}

	private void superRunSession(Notification notifier, ServiceConfig request)
			throws CmpException {
		super.processNotificationWithInfo(notifier, request);
	}
}
