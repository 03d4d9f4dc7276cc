package com.obvobex.sdk;

/**
 * A callback is delivered at the end of an asynchronous action
 *
 **/

abstract class Callback<T> {
	/**
	 * Called at the end of the asynchronous action.
	 * @param aResult result of the process
	 */
	public abstract void onResult(T aResult);
	
}
