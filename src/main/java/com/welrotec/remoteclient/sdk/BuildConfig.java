package com.welrotec.remoteclient.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
