/*
 * Extends the Firebase messaging Unity activity and forwards creation, pause, resume, destroy, new
 * intents, activity results and permission results to static HCFramework hooks. Each override
 * calls super before the hook, so the parent's handling finishes before HCFramework sees the
 * event. Only creation and new intents pass the activity itself. The other hooks receive only the
 * callback's data, or no arguments at all.
 */
package com.alvolor.unity;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.alvolor.hcframework.HCFramework;

public class HCFrameworkUnityPlayerActivity extends MessagingUnityPlayerActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HCFramework.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        HCFramework.onCreateActivity( this, getIntent() );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HCFramework.onActivityDestroy();
    }

    @Override
    public void onNewIntent(Intent intent ) {
        super.onNewIntent( intent );
        HCFramework.onNewIntent( this, intent );
    }

    @Override
    public  void onPause() {
        super.onPause();
        HCFramework.onActivityPause();
    }

    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // The permission arrays are passed on unchanged after the super call.
        HCFramework.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    @Override
    public  void onResume() {
        super.onResume();
        HCFramework.onActivityResume();
    }
}
