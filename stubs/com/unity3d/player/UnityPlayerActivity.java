// Stand-in for Unity's player activity: Unity is an engine and is not rebuilt here. It only
// creates the player in onCreate, as Unity does, so that the plugin's activity can run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, this never sets the player as the content view.
        mUnityPlayer = new UnityPlayer(this);
    }
}
