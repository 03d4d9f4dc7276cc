package com.calnelio.tee.agentlibrary;

import android.app.Application;
import android.content.Context;

/**
 * Utility class to set and get application context.
 */
public final class AndroidContextResolver {

    private AndroidContextResolver() {
        // hide constructor
    }


    private static Context appContext;

    /**
     * Sets application context.
     * @param context android context
     */
    public static void setContext(Context context) {
        // An Application is stored as it is; any other context is replaced by its application
        // context, so an Activity is never kept here.
        if(context instanceof Application){
            appContext = context;
        }else {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * @return application context
     */
    public static Context getContext() {
        // Stays null until setContext has been called.
        return appContext;
    }
}
