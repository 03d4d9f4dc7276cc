package com.welrotec.tie.tee.admin;

import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;

/**
 * TEE detector.
 *
 */
public interface TeeDetector {

	/**
	 * Check if the TEE is supported on the device.
	 * 
	 * @return true if it is supported or false otherwise.
	 */
	boolean isSupported();
	
	/**
	 * The TEE provider type.
	 *
	 * @return provider type.
	 */
	TEE_TYPE getTeeType();
}
