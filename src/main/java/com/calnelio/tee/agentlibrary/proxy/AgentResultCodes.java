/*
 * Holds integer status constants: zero for success and three blocks numbered 5001 to 5007, 5101 to
 * 5108 and 5201 to 5204, each constant named after its own value.
 */
package com.calnelio.tee.agentlibrary.proxy;

/**
 * Agent status values
 */
public final class AgentResultCodes {

	/* Status codes */
	// Operation has been successful
	public static final int SUCCESS                = 0;

	/**
	 * These are compile-time int constants, so code that uses them inlines the values, and
	 * changing a number here requires recompiling those callers.
	 */
	public static final int RESULT_5001                = 5001;

	public static final int RESULT_5002                = 5002;

	public static final int RESULT_5003                = 5003;

	public static final int RESULT_5004                = 5004;

	public static final int RESULT_5005                = 5005;

	public static final int RESULT_5006                = 5006;

	public static final int RESULT_5007                = 5007;

	public static final int RESULT_5101                = 5101;

	public static final int RESULT_5102                = 5102;

	public static final int RESULT_5103                = 5103;

	public static final int RESULT_5104                = 5104;

	public static final int RESULT_5105                = 5105;

	public static final int RESULT_5106                = 5106;

	public static final int RESULT_5107                = 5107;

	public static final int RESULT_5108                = 5108;

	public static final int RESULT_5201                = 5201;

	public static final int RESULT_5202                = 5202;

	public static final int RESULT_5203                = 5203;

	public static final int RESULT_5204                = 5204;


	/**
	 * Private and empty so the class cannot be instantiated; it serves only as a holder of the
	 * static constants.
	 */
	private AgentResultCodes() {

	}
}
