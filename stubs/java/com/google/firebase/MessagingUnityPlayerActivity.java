// Stand-in for Firebase's Unity activity (part of the Unity host, not rebuilt here): it adds
// nothing to the Unity activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
