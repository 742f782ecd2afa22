package com.plugin.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest {
    private ActivityController<SolitaireActivity> controller;
    private SolitaireActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(SolitaireActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the call with System.exit trapped and returns the exit status, or -1 if none. */
    @SuppressWarnings("removal")
    static int exitStatus(Runnable call) {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.run();
        } catch (SecurityException exited) {
            // the trapped exit
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void launchResumesWithUnityPlayer() {
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mResumed"));
        assertNotNull(ReflectionHelpers.getField(activity, "mUnityPlayer"));
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void pushMessageIsForwardedOnlyWithGoogleMessageId() {
        Intent push = new Intent().putExtra("google.message_id", "m1").setData(Uri.parse("game://push"));
        controller.newIntent(push);
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals(push.getData(), forwarded.getData());
        assertSame(push, activity.getIntent());

        Intent plain = new Intent().putExtra("message_id", "m2");
        controller.newIntent(plain);
        assertNull(shadowOf(activity).getNextStartedService());
        assertSame(plain, activity.getIntent());
    }

    @Test
    public void copyTextFillsClipboard() {
        activity.CopyText("hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushNotificationSwitchFollowsHost() {
        assertTrue(activity.IsPushNotificationOpen());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(activity.IsPushNotificationOpen());
    }

    @Test
    public void openSetNotificationOpensAppSettingsOrDetailsOnMi6() {
        activity.openSetNotification();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.plugin.solitaire", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        ShadowBuild.setModel("MI 6");
        activity.openSetNotification();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:com.plugin.solitaire"), details.getData());
    }

    @Test
    public void addLoggingBehaviorEnablesKnownNamesOnly() {
        activity.addLoggingBehavior("APP_EVENTS");
        assertTrue(FacebookSdk.getLoggingBehaviors().contains(LoggingBehavior.APP_EVENTS));
        assertThrows(IllegalArgumentException.class, () -> activity.addLoggingBehavior("NO_SUCH_BEHAVIOR"));
    }

    @Test
    public void testNotificationIsPostedWithIcon() {
        activity.TestNotification();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("通知标题"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("通知内容"));
        int icon = activity.getResources().getIdentifier("notify_icon_small", "drawable", "com.plugin.solitaire");
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void getFlavorReadsManifestChannel() {
        assertEquals("GooglePlay", activity.getFlavor());
    }

    @Test
    public void storagePermissionIsRequestedUntilGranted() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        assertFalse(activity.havePermission(permission));
        activity.requestPermission(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(101, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.havePermission(permission));
        SolitaireActivity granted = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        granted.requestPermission(permission);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void exiteGameKillsProcessesThenExits() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        int own = Process.myPid();
        shadowOf(manager).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("other", own + 7, null),
                new ActivityManager.RunningAppProcessInfo("com.plugin.solitaire", own, null)));
        assertEquals(0, exitStatus(activity::exiteGame));
        assertTrue(ShadowProcess.wasKilled(own + 7));
        assertTrue(ShadowProcess.wasKilled(own));
    }

    @Test
    public void appStorageSaveReplacesAndReadsBack() {
        activity.saveToExternal("save", "data.txt", "first\nline");
        assertEquals("firstline", activity.readFromExternal("save", "data.txt"));
        activity.saveToExternal("save", "data.txt", "second");
        assertEquals("second", activity.readFromExternal("save", "data.txt"));
        assertEquals("", activity.readFromExternal("save", "missing.txt"));
    }

    @Test
    public void isAppInstallFindsOnlyInstalledPackages() {
        assertTrue(activity.isAppInstall("com.plugin.solitaire"));
        assertFalse(activity.isAppInstall("com.example.absent"));
    }

    @Test
    public void clearCacheRunsPmClear() throws Exception {
        Path log = Paths.get(System.getenv("PM_STUB_LOG"));
        Files.deleteIfExists(log);
        activity.clearCache();
        for (int i = 0; i < 100 && !Files.exists(log); i++) {
            Thread.sleep(50);
        }
        assertEquals("pm clear com.android.vending", Files.readAllLines(log).get(0));
    }

    @Test
    public void webViewVersionEscapesNonPrintableCharacters() {
        ShadowWebSettings.setDefaultUserAgent("Agent/1.0 é\t");
        assertEquals("Agent/1.0 \\u00e9\\u0009", activity.getWebViewVersion());
    }

    @Test
    public void dialogYesRunsCallbackNoAndCancelRunNothing() {
        int[] calls = {0};
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            activity.showDialog("Continue?", () -> calls[0]++);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Continue?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(1, calls[0]);
        }

        activity.showDialog("Continue?", () -> calls[0]++);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
    }

    @Test
    public void toastShowsLong() {
        activity.toast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void restartGameRelaunchesInClearedTaskThenExits() {
        assertEquals(0, exitStatus(activity::restartGame));
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SolitaireActivity.class.getName(), relaunch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, relaunch.getFlags() & flags);
    }
}
