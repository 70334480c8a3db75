/*
 * Adds Helpchatter plugin hooks to the framework activity's lifecycle. Each override calls super
 * first, so the HCFramework handling in the parent runs before the plugin sees the event.
 */
package com.alvolor.unity;

import android.content.Intent;
import android.os.Bundle;

import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;

public class BulletKnightUnityPlayerActivity extends HCFrameworkUnityPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        HelpchatterPlugin.onCreate( this, getIntent() );
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent( intent );
        HelpchatterPlugin.onNewIntent( this, intent );
    }

    @Override
    public void onPause(){
        super.onPause();
        HelpchatterPlugin.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Passes getIntent() rather than an intent of its own, so the plugin reads whatever intent
        // the activity currently holds.
        HelpchatterPlugin.onResume( getIntent() );
    }
}
