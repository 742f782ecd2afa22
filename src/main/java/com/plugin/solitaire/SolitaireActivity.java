/*
 * Unity host activity whose public methods are called from game scripts to copy text, check and
 * open notification settings, read channel meta-data, request storage permission, persist text
 * under the app's external files directory, end or restart the process, report the WebView user
 * agent and fetch a missing or outdated OBB expansion file. The OBB flow runs checkDownloadObb,
 * then startDownload, then showDialog, and after the user confirms it runs FileDownloader, whose
 * callback shows a toast and on success calls restartGame. Settings and restart launches go
 * through the two static start helpers, which log and skip a null intent. The push-related entry
 * points are empty or return empty strings.
 */
package com.plugin.solitaire;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.messaging.MessageForwardingService;
import com.plugin.solitaire.tools.FileDownloader;
import com.plugin.solitaire.tools.FileUtils;
import com.plugin.solitaire.tools.ObjectCall;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

public class SolitaireActivity extends UnityPlayerActivity {
    /**
     * Request code shared by requestPermission and onRequestPermissionsResult; the value only has
     * to match on both sides.
     */
    final private int MY_PERMISSIONS_REQUEST_READ_STORAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so a player still held in the field is shut down and cleared
        // before the base class initialises.
        if (mUnityPlayer != null) {
            // kill unity player first
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Both lookups read "google.message_id", so the "message_id" fallback runs only when that
        // key is absent, and then googleMessageId is null; forwarding therefore happens exactly
        // when "google.message_id" is present.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String googleMessageId = bundle.getString("google.message_id");
            String messageId = bundle.getString("google.message_id");
            if (messageId == null) {
                messageId = bundle.getString("message_id");
            }
            if (googleMessageId != null && messageId != null) {
                // The extras and data of the incoming intent are copied onto a service intent with
                // the messaging receive action, so the Firebase messaging library handles the
                // payload that reopened the activity.
                Intent forwardService = new Intent(this, MessageForwardingService.class);
                forwardService.setAction("com.google.android.c2dm.intent.RECEIVE");
                forwardService.putExtras(intent);
                forwardService.setData(intent.getData());
                startService(forwardService);
            }
        }
        // Makes later getIntent calls return this intent instead of the one that first created the
        // activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    public void CopyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is built before the null check; when the clipboard service is unavailable only
        // an error is logged and the text is dropped.
        ClipData clip = ClipData.newPlainText("CopiedText", text);
        if (clipboard == null) {
            Log.e("SolitaireActivity", "CopyText fail");
        } else {
            clipboard.setPrimaryClip(clip);
        }
    }

    public void InitXGNotification(String channel) {
        // no impl here
    }

    public void XGSetTag(String tag) {
        // no impl here
    }

    public void XGDeleteTag(String tag) {
        // no impl here
    }

    public boolean IsPushNotificationOpen() {
        // Reports the app-level notification switch from NotificationManagerCompat; per-channel
        // settings are not checked.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    public void openSetNotification() {
        // Fills one intent and launches it. On the "MI 6" model it goes straight to the app
        // details page, and elsewhere it goes to the app notification page. Because
        // commonOpenNotify returns true, the commonSetting fallback is reached only when an
        // exception is thrown while building the intent.
        boolean settingsReady = true;
        Intent intent = new Intent();
        try {
            if (Build.MODEL != null && "MI 6".equals(Build.MODEL)) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
            } else {
                if (!commonOpenNotify(intent)) settingsReady = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            settingsReady = false;
        }
        if (!settingsReady) {
            commonSetting(intent);
        }
        startActivityFromActivity(this, intent);
    }

    private void commonSetting(Intent intent) {
        // Overwrites the action and data of the same intent, turning it into the app details
        // settings page for this package.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
    }

    private boolean commonOpenNotify(Intent intent) {
        String pkgName = getPackageName();
        int uid = getApplicationInfo().uid;
        // Puts the package name and the app uid under the two extras and returns true with no
        // check, so callers cannot tell whether the page exists.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", pkgName);
        intent.putExtra("android.provider.extra.CHANNEL_ID", uid);
        return true;
    }

    public void addLocalNotification(String ticker, String title, String content, String cmd, String sound) {
        Log.i("addLocalNotification", "XG本地推送");
        // no impl here
    }

    public void addLoggingBehavior(String loggingBehavior) {
        // valueOf needs the exact enum constant name; an unknown name throws
        // IllegalArgumentException, and null throws NullPointerException, to the caller.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.valueOf(loggingBehavior));
    }

    public void TestNotification() {
        // Character.toChars turns a supplementary code point into a surrogate pair so it can be
        // appended as a String; the title embeds an escaped pair directly.
        String s = new String(Character.toChars(0x1F602));
        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder noti = new Notification.Builder(this);
        noti.setTicker("支付宝到账一百万元");
        // Resolves the drawable by name at runtime; getIdentifier returns 0 when no resource
        // matches, and that value is logged.
        int id = getResources().getIdentifier("notify_icon_small", "drawable", getPackageName());
        Log.i("TestNotification", id + "");
        noti.setSmallIcon(id); //可以设置系统自带图标
        noti.setContentText("通知内容 " + s);
        noti.setContentTitle("通知标题 \uD83D\uDE00");

        // Uses the fixed id 1, so each call replaces the previous test notification instead of
        // stacking a new one.
        nm.notify(1, noti.getNotification());
    }

    public void SendNotify(int poolTime, long timeInMillis, String content, String title) {
        Log.i("SendNotify", content);
        // no impl here
    }

    // region 获取渠道信息
    public String getFlavor() {
        String flavor = "DefaultFlavor";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Returns the APP_CHANNEL meta-data value, which is null when the key is absent;
            // "DefaultFlavor" is kept only when the package lookup throws.
            flavor = appInfo.metaData.getString("APP_CHANNEL");
            Log.i("getFlavor", "APP_CHANNEL=" + flavor);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("获取渠道信息失败", e.getMessage());
        }
        return flavor;
    }
    // endregion 获取渠道信息

    // region 获取google play消费账户信息
    public String GetPurchaseAccounts() {
        return "";
    }
    // endregion 获取google play消费账户信息

    // region 外部存储管理
    public boolean havePermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        // The permission argument only gates the request; the dialog asks for
        // READ_EXTERNAL_STORAGE with no regard to which permission was checked.
        if (!havePermission(permission)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // The granted branch is empty, so the result changes nothing; callers learn the
                // outcome by calling havePermission again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }
    // endregion 外部存储管理

    // region 退出游戏
    public void exiteGame() {
        // Kills every process in the list the system reports to this app, skipping its own pid,
        // then kills itself; System.exit is reached only if the self-kill has not yet taken
        // effect.
        int pid         = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE ) ;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =  manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if(processInfo.pid != pid){
                android.os.Process.killProcess(processInfo.pid);
            }
        }
        android.os.Process.killProcess(pid);
        System.exit(0);
    }
    // endregion

    // region Data 持久化
    //往 /storage/sdcard/Android/data/包名/files/自定义目录 写入一个文件
    public void saveToExternal(String dirName, String fileName, String fileContentString) {
        try {
            //生成文件夹
            String dirStr = getExternalFilesDir(null) + File.separator + dirName;
            File appDir = new File(dirStr);
            if (!appDir.exists()) {
                // The mkdirs result is only logged; a failure surfaces later as an exception when
                // the file is opened, which the catch below logs.
                boolean dirValid = appDir.mkdirs();
                Log.e("saveToExternal", "dirStr " + dirStr);
                Log.e("saveToExternal", "dirValid " + dirValid);
            }
            File targetFile = new File(dirStr, fileName);
            if(!targetFile.exists()) {
                boolean fileValid = targetFile.createNewFile();
                Log.e("saveToExternal", "targetFile " + targetFile.getAbsolutePath());
                Log.e("saveToExternal", "fileValid " + fileValid);
            }
            // The stream opens without append, so each call replaces the file's whole content; the
            // writer uses the platform default charset.
            FileOutputStream fos = new FileOutputStream(targetFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(fileContentString);
            // Closing the writer flushes its buffered characters and must come before the stream
            // is closed; any failure is logged and not reported to the caller.
            writer.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saveToExternal", e.getMessage());
        }
    }

    public String readFromExternal(String dirName, String fileName) {
        // Returns "" both for a missing file and for any read error, so callers cannot tell an
        // empty file from a failure.
        String ret = "";
        try {
            String targetFilePath = getExternalFilesDir(null) + File.separator + dirName + File.separator + fileName;
            Log.e("readFromExternal ", targetFilePath);
            File targetFile = new File(targetFilePath);
            if(!targetFile.exists()) {
                Log.e("文件不存在 ", fileName);
                return "";
            }
            InputStream inputStream = new FileInputStream(targetFilePath);
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line terminators and the lines are appended with no separator, so
            // saved "a\nb" reads back as "ab".
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            isr.close();
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("readFromExternal ", e.getMessage());
        }
        return ret;
    }
    // endregion

    // region 清除插件缓存
    public boolean isAppInstall(String packageName) {
        PackageManager pm = getApplication().getPackageManager();
        boolean installed = false;
        // Scans every installed package linearly; an empty list leaves installed false, and the
        // break keeps true once a match is found.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                installed = true;
                break;
            } else
                installed = false;
        }
        return installed;
    }

    public void clearCache() {
        Log.e("clearCache", "start clear vending cache");
        Runtime runtime = Runtime.getRuntime();
        try {
            // exec starts a child shell command to clear that package's data, and returns without
            // waiting for it or reading its output; only a failure to start is caught, so the end
            // log does not mean the command finished.
            runtime.exec("pm clear com.android.vending");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("clearCache", "end clear vending cache");
    }
    // endregion

    // region 获取 webview 版本 用于收集信息
    public String getWebViewVersion() {
        StringBuilder sb = new StringBuilder();
        String userAgent;
        try {
            // getDefaultUserAgent can throw when no WebView is available; the JVM "http.agent"
            // property is then used.
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }
        int length = userAgent.length();
        for (int i = 0; i < length; i++) {
            char c = userAgent.charAt(i);
            if (c > 0x1F && c < 0x7F) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    // endregion

    // region FileDownloader
    public void checkDownloadObb(String downloadBaseUrl) {
        String packageName = getPackageName();
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            int versionCode = info.versionCode; // 获取版本号(内部识别号)
            String versionName = info.versionName; // 获取版本名
            Log.d("versionCode", versionCode+"");
            Log.d("versionName", versionName);

            // setting.xml 文件是否存在,存在说明 包内obb已拆包
            if (checkFileExists("setting.xml")) {
                Log.d("MainActivity", "setting.xml 文件存在");
            } else {
                Log.d("MainActivity", "setting.xml 文件不存在");
                // 外部存储是否存在
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // obb下载文件路径
                    String downloadFilePathFullPath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                        "Android/obb", packageName);
                    // With versionCode 12 and versionName "1.2", the local path ends in
                    // Android/obb/<package>/main.12.<package>.obb and the server path is
                    // <base>/apks/formal_1.2_12.main.obb.
                    downloadFilePathFullPath = String.format("%s/main.%s.%s.obb", downloadFilePathFullPath, versionCode, packageName);
                    // obb下载文件服务器地址
                    String downloadFileServerFullPath = String.format("%s/apks/%s", downloadBaseUrl,
                            String.format("formal_%s_%s.main.obb", versionName, versionCode));
                    File fileObb = new File(downloadFilePathFullPath);
                    if (fileObb.exists()) {
                        Log.d("MainActivity", "obb文件已存在");
                        // 如果检测到服务器是最新obb,说明需要下载
                        if (FileUtils.isServerFileUpdated(downloadFileServerFullPath, downloadFilePathFullPath)) {
                            Log.d("MainActivity", "obb文件已更新,需要下载obb文件");
                            startDownload(downloadFilePathFullPath, downloadFileServerFullPath);
                        }

                    } else {
                        Log.d("MainActivity", "obb文件不存在,需要下载obb文件");
                        // 如果obb不存在,说明需要下载
                        startDownload(downloadFilePathFullPath, downloadFileServerFullPath);
                    }
                } else {
                    Log.d("MainActivity", "外部存储不存在");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startDownload(String downloadFilePathFullPath, String downloadFileServerFullPath) {
        // Nothing is downloaded until the user taps Yes; No, back or tapping outside only
        // dismisses the dialog.
        showDialog("需要下载分包文件,下载完成后退出重进可以正常游戏", new ObjectCall() {
            @Override
            public void apply() {
                new FileDownloader(SolitaireActivity.this, new FileDownloader.Callback() {
                    @Override
                    public void onResult(String fileFullName) {
                        // A null name from FileDownloader is treated as failure and only shown as
                        // a toast, leaving the game running without the file.
                        if (fileFullName == null) {
                            String errorLog = String.format("DownloadObb %s,obb不存在或者检测网络", downloadFileServerFullPath);
                            SolitaireActivity.this.toast(errorLog);
                        } else {
                            SolitaireActivity.this.toast("下载分包文件完成,重新启动游戏");
                            SolitaireActivity.this.restartGame();
                        }
                    }
                }).execute(downloadFileServerFullPath, downloadFilePathFullPath);
            }
        });
    }

    private boolean checkFileExists(String name) {
        Context context = this.getApplicationContext();
        try {
            // Opening the asset stream is the existence test; any IOException, including a missing
            // file, counts as absent.
            InputStream is = context.getAssets().open(name);
            is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void showDialog(String msg, final ObjectCall callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callback runs before the dialog is dismissed; the dialog is
                        // cancelable, so back dismisses it without calling the callback.
                        callback.apply();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void restartGame() {
        Context context = getApplicationContext();
        // makeRestartActivityTask builds a new-task, clear-task intent for the launcher component,
        // so it can start from the application context; the start request is sent to the system
        // before this process exits.
        startActivityFromContext(context, Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent()));
        // 最后干掉当前进程
        Runtime.getRuntime().exit(0);
    }

    public static void startActivityFromContext(Context context, Intent intent){
        // Logs a fixed marker through Logger before launching; a null intent is skipped silently
        // after the log.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
        {
            return;
        }
        context.startActivity(intent);

    }
    // endregion FileDownloader

    public String getXgToken() {
        return "";
    }

    public void openPageByName(String pageName) {

    }

    public static void startActivityFromActivity(SolitaireActivity solitaireActivity,Intent intent){
        // Same pattern as startActivityFromContext, but launches from the given activity, so the
        // intent needs no new-task flag.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/plugin/solitaire/SolitaireActivity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
        {
            return;
        }
        solitaireActivity.startActivity(intent);

    }
}
