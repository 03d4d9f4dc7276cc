package com.welrotec.teecompatibility.bsa;

/**
 * Provisioning thread
 *
 */
class SessionThread extends Thread {

    final ConnectionTarget params;
    final BsaAgent.NotificationRelay request;
    final BsaAgent owner;

    SessionThread(BsaAgent owner, BsaAgent.NotificationRelay request, ConnectionTarget params) {
        super();
        this.owner = owner;
        this.request = request;
        this.params = params;
    }

	@Override
    public void run() {
    	// Runs the session on this thread with the URL and timeout from params. The relay receives
    	// its notifications.
    	owner.transport.start(request, params.getUrl(), params.getTimeout());
    }
}
