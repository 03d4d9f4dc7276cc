package com.calnelio.tee.agentlibrary.proxy;

/**
 * Notifier for agent callbacks.
 *
 */
public interface Notification {

	/**
	 * This method must be implemented by the user in order to receive
	 * notification when the provisioning process is finished.
	 *
	 * @param errorCode
	 *            result of the provisioning execution.
	 */
	public void notifyEnd(int errorCode);

	/**
	 * This method must be implemented by the user in order to receive
	 * intermediate notification of the provisioning process state.
	 *
	 * @param progressState
	 *            current progress of the provisioning process.
	 */
	public void notifyProgress(ProgressState progressState);

}
