package com.welrotec.config;

public final class BuildConfig {
	public static final boolean DEBUG = true;
	public static final String VERSION_NAME = "1.3.1";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG_LOGGING = false;
	public static final int VERSION_CODE = 2015090217;
	public static final String APPLICATION_ID = "com.welrotec.securestorage";
	public static final String FLAVOR = "";
}
