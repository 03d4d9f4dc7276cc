package com.calnelio.tee.agentlibrary.proxy;

/**
 * Enumerates the possible progress states available of an on-going provisioning
 * session.
 *
 */
public enum ProgressState {
	/**
	 * The values fall into three flows, and each flow ends with its own finished state.
	 */
	CONNECTING_ROOT, CREATING_ROOT_CONTAINER, CREATING_SP_CONTAINER, FINISHED_PROVISIONING,

	CONNECTING_SM, DOWNLOADING_SM_BINS, EXECUTING_SM_CMDS, FINISHED,

	CONNECTING_KPS, CREATING_ROOT_SD, DOWNLOADING_PERSO, FINISHED_BOOTSTRAP,

}
