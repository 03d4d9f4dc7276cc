package com.caltelix.mia;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps itself in a static field, so classes without a Context of their own
 * (database, problem reports, crash logging, time-fence labels) can reach one.
 */
public class App extends Application {

    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static App getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }
}
