package com.plugin.solitaire;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest {
    private SolitaireActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
    }

    @Test
    public void launchResumesWithUnityPlayer() {
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mResumed"));
        assertNotNull(ReflectionHelpers.getField(activity, "mUnityPlayer"));
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
