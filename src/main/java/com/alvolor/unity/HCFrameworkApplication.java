package com.alvolor.unity;

import android.app.Application;

import com.alvolor.hcframework.HCFramework;

/**
 * The game's application class (declared in the manifest): records the app's create time for
 * HCFramework.
 */
public class HCFrameworkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HCFramework.onCreateApplication(this);
    }
}
