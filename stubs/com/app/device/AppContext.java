/* Stands in for the silent-auth SDK's context holder: the Context the auth requests run in. */
package com.app.device;

import android.content.Context;

public class AppContext {
    private static final AppContext instance = new AppContext();
    private Context context;

    public static AppContext getInstance() {
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized Context getContext() {
        return context;
    }
}
