package com.welrotec.teecompatibility.bsa;

/**
 * Provisioning thread
 *
 */
class SessionThread extends Thread {

    final ConnectionTarget target;
    final BsaAgent.NotificationRelay relay;
    final BsaAgent owner;

    SessionThread(BsaAgent owner, BsaAgent.NotificationRelay relay, ConnectionTarget target) {
        super();
        this.owner = owner;
        this.relay = relay;
        this.target = target;
    }

	@Override
    public void run() {
    	// Runs the session on this thread with the URL and timeout from target. The relay receives
    	// its notifications.
    	owner.transport.start(relay, target.getUrl(), target.getTimeout());
    }
}
