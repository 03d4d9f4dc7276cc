package com.welrotec.api;

import android.content.Context;

import com.welrotec.securestorage.impl.crypto.CryptoInitializer;

/**
 * StorageContext class provides the application context of the library, which
 * is the context of the application using the library.
 * 
 * General way of retrieving the context throughout the library:
 * <code>Context appContext = StorageContext.getInstance().getContext();</code>
 */
public class StorageContext {

    static {
	// Runs CryptoInitializer.initialize() once, when this class is first loaded, before any
	// instance can exist.
	CryptoInitializer.initialize();
    }

    private static StorageContext instance;
    private static Context appContext;

    /**
     * Provides the library singleton instance.
     */
    public static synchronized StorageContext getInstance() {
	return requireInstance();
    }

    /**
     * Throws IllegalStateException until configure has succeeded, so every caller of getInstance
     * depends on configure running first.
     */
    private static synchronized StorageContext requireInstance() {
	if (instance == null) {
	    throw new IllegalStateException("Not yet configured!");
	}
	return instance;
    }

    /**
     * Configures the secure storage with the context of the application that
     * wants to use secure storage.
     */
    public static synchronized void configure(Context context) throws StorageException {
	initialize(context);
    }

    /**
     * Only the first call with a non-null context takes effect. Later calls are ignored, even with
     * a different context. A null context throws only while unconfigured.
     */
    private static synchronized void initialize(Context context) throws StorageException {
	if (instance == null) {
	    if (context == null) {
		throw new StorageException("Context must not be null");
	    }
	    // Keeps the application context rather than the one passed in.
	    appContext = context.getApplicationContext();
	    try
		{
		    // Points java.io.tmpdir at the app's private "files" directory. Any failure here is
		    // ignored, so configuration still completes.
		    System.setProperty("java.io.tmpdir", appContext.getDir("files", Context.MODE_PRIVATE).getPath());
		}
	    catch (Exception e)
		{
		}
	    instance = new StorageContext();
	}
    }

    public Context getContext() {
	return appContext;
    }
}
