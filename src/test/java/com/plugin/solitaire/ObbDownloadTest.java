/*
 * Tests SolitaireActivity.checkDownloadObb and FileUtils.isServerFileUpdated against a JDK
 * HttpServer on a free loopback port that serves one fixed OBB path. setUp starts the server,
 * marks external storage mounted and makes the OBB folder before it builds the activity. Each test
 * then calls checkDownloadObb with the server's base URL and checks the dialogs, the file on disk
 * and the toast. downloadAfterYes answers the prompt, then polls the main looper, because one idle
 * call does not finish the download.
 */
package com.plugin.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.plugin.solitaire.tools.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The OBB download against a server on loopback, with the FileUtils paths it does not take. */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    /**
     * The body served on a hit, and the exact bytes the downloaded file must hold.
     */
    private static final byte[] OBB = "obb bytes of version 1.0.0".getBytes(StandardCharsets.UTF_8);
    /**
     * Sent on every response, hit or miss; isServerFileUpdated compares it with the local file's
     * modification time.
     */
    private static final String LAST_MODIFIED = "Wed, 01 Jan 2025 00:00:00 GMT";

    private HttpServer server;
    /**
     * The handler reads this on each request, so setting it to false makes every request a 404.
     */
    private boolean serving = true;
    private String baseUrl;
    private File obb;
    private SolitaireActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only this exact path is a hit, so checkDownloadObb must append
            // /apks/formal_1.0.0_1.main.obb to the base URL.
            boolean found = serving && exchange.getRequestURI().getPath().equals("/apks/formal_1.0.0_1.main.obb");
            exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            // A length of -1 tells HttpServer that no body follows, which is what the 404 needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? OBB.length : -1);
            // Closing the body ends the exchange, on a 404 too.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(OBB);
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.plugin.solitaire");
        // mkdirs gives false if the folder already exists or cannot be made, and setUp then fails.
        assertTrue(folder.mkdirs());
        // This is Android's OBB name, main.<versionCode>.<package>.obb, and the file that
        // checkDownloadObb looks for.
        obb = new File(folder, "main.1.com.plugin.solitaire.obb");
        activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Answers the dialog with Yes, then runs the main looper until the download's toast shows. */
    private void downloadAfterYes() throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Yes click must lead to a progress dialog before any toast is awaited.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // This waits at most about 10 s (1000 rounds of 10 ms). Each idle runs whatever the
        // download has posted to the main looper. If no toast appears, the loop ends quietly and
        // the caller's assertions fail.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void missingObbIsDownloadedThenGameRestarts() throws Exception {
        activity.checkDownloadObb(baseUrl);
        // The restart calls System.exit during one of the idles, so the trapped SecurityException
        // unwinds out of downloadAfterYes. Runnable cannot throw InterruptedException, so it is
        // wrapped in an AssertionError.
        int status = SolitaireActivityTest.exitStatus(() -> {
            try {
                downloadAfterYes();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0, status);
        assertArrayEquals(OBB, Files.readAllBytes(obb.toPath()));
        assertEquals("下载分包文件完成,重新启动游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void obbAsNewAsServerCopyIsKeptWithoutAsking() throws Exception {
        // A file written now is newer than the server's fixed Last-Modified, so it counts as up to
        // date.
        Files.write(obb.toPath(), OBB);
        activity.checkDownloadObb(baseUrl);
        // No dialog at all means the activity never offered a download.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(OBB, Files.readAllBytes(obb.toPath()));
    }

    @Test
    public void missingServerCopyToastsError() throws Exception {
        serving = false;
        activity.checkDownloadObb(baseUrl);
        downloadAfterYes();
        // The error toast names the full URL that failed: base URL plus fixed path.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DownloadObb " + baseUrl + "/apks/formal_1.0.0_1.main.obb"));
    }

    @Test
    public void serverFileUpdatedWhenNewerAndNotWhenUnreachable() throws Exception {
        Files.write(obb.toPath(), OBB);
        // 1000 ms after the epoch is older than the server's Last-Modified, so the server copy
        // counts as newer.
        assertTrue(obb.setLastModified(1000));
        String url = baseUrl + "/apks/formal_1.0.0_1.main.obb";
        assertTrue(FileUtils.isServerFileUpdated(url, obb.getPath()));
        // Once the server is stopped the request fails, and isServerFileUpdated returns false
        // instead of throwing.
        server.stop(0);
        assertFalse(FileUtils.isServerFileUpdated(url, obb.getPath()));
    }
}
