// Stand-in for the Localytics SDK's push tracking screen (not served here): a tapped push opens it;
// it tags the push as opened, opens the app's launch screen with the push's extras, and closes.
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushTrackingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localytics.handlePushNotificationOpened(getIntent());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (getIntent().getExtras() != null) launch.putExtras(getIntent().getExtras());
            startActivity(launch);
        }
        finish();
    }
}
