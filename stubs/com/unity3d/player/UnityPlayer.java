// Stand-in for Unity's player: Unity is an engine and is not rebuilt here. Creating a player makes
// its activity the current one, which the plugin's tools read; quitting it does nothing.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public void quit() {
    }
}
