/*
 * Robolectric tests of the push SDK's HTTP helpers, report signing, download service, pending
 * queue and tap receiver. Each test gets a fresh loopback HTTP server, and every request it
 * receives is logged as the path, a space and the body, so tests can check what was sent. tearDown
 * closes the server and clears DownloadService's static queue so that no message leaks into the
 * next test.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.cache.DeviceHeaders;
import cn.jpush.android.cache.HttpHelper;
import cn.jpush.android.cache.ReportCache;
import cn.jpush.android.cache.ResultCallback;
import cn.jpush.android.db.AppMessage;
import cn.jpush.android.db.PushMessage;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
    /**
     * A copy-on-write list, because the server thread appends while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private ServerSocket server;
    private String base;
    private Application app;

    // A plain HTTP server on this machine: "/403/..." answers 403 with "ok/403/...". It takes any
    // header line, also the blank-named ones that the blank string tables make.
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and binding to loopback keeps the server on this machine.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + server.getLocalPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only through the catch: once tearDown closes the socket, accept
                // throws, and any failure while handling a request also stops the thread.
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        // The path is the request line's second word; for example, "POST /200
                        // HTTP/1.1" gives /200.
                        String path = in.readLine().split(" ")[1];
                        int length = 0;
                        // Headers are read up to the blank line, and only Content-Length is used;
                        // 15 is the length of the prefix "content-length:".
                        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        char[] body = new char[length];
                        // The empty loop keeps reading until length chars are in, since one read
                        // may return fewer.
                        for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                        }
                        requests.add(path + " " + new String(body));
                        byte[] answer = ("ok" + path).getBytes("UTF-8");
                        OutputStream out = socket.getOutputStream();
                        // The status code is the path's first segment, so /500/a.txt answers 500;
                        // Connection: close keeps the client from reusing the socket.
                        out.write(("HTTP/1.1 " + path.split("/")[1] + " X\r\nContent-Length: " + answer.length
                                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                        out.write(answer);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // pending is static on DownloadService, so it is cleared to keep one test's queue out of
        // the next.
        DownloadService.pending.clear();
    }

    /**
     * Writes the uid and token where DeviceHeaders reads them, so the device counts as registered.
     */
    private void register(long uid, String token) {
        app.getSharedPreferences(DeviceHeaders.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(DeviceHeaders.KEY_UID, uid).putString(DeviceHeaders.KEY_TOKEN, token).commit();
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        // %032x on a positive BigInteger keeps leading zeros, giving the same 32 digits as
        // DeviceHeaders.hash.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static PushMessage message(String id, int type) {
        PushMessage message = new PushMessage();
        message.messageId = id;
        message.title = "title " + id;
        message.type = type;
        return message;
    }

    @Test
    public void classesLoadWithBlankTables() throws Exception {
        // Class.forName runs the static initializers, so an initializer that throws fails this
        // test before the lengths are checked.
        Class.forName("cn.jpush.android.a.c");
        Class.forName("cn.jpush.android.cache.ReportCache");
        assertEquals(22, DownloadService.strings.length);
        assertEquals(6, cn.jpush.android.a.c.a.length);
        assertEquals(4, cn.jpush.android.a.c.b.length);
    }

    @Test
    public void httpGetStringMapsStatuses() {
        // 2xx is read with the blank charset, which fails: the blank "invalid" answer.
        assertEquals("", HttpHelper.httpGetString(base + "/200", 1, 200));
        assertEquals("", HttpHelper.httpGetString(base + "/500", 1, 200));
        // Only the 403 case comes back as null; the 500 answer equals the 200 one.
        assertNull(HttpHelper.httpGetString(base + "/403", 1, 200));
        assertTrue(HttpHelper.isInvalidResponse(""));
        // Each call reached the server once, three requests in all.
        assertEquals(3, requests.size());
    }

    @Test
    public void sendAsyncCallsBack() throws Exception {
        // Slot 0 holds the 200 answer and slot 1 the 500 one, chosen by the answer's ending,
        // because the two callbacks may arrive in either order.
        final String[] result = new String[2];
        final CountDownLatch done = new CountDownLatch(2);
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean success, String response) {
                result[response.endsWith("500") ? 1 : 0] = success + " " + response;
                done.countDown();
            }
        };
        HttpHelper.sendAsync(base + "/200", "{\"a\":1}", callback);
        HttpHelper.sendAsync(base + "/500", "x", callback);
        // Waits up to 10 seconds for both background callbacks.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("true ok/200", result[0]);
        assertEquals("false ok/500", result[1]);
        // The server saw the JSON body exactly as sent.
        assertTrue(requests.contains("/200 {\"a\":1}"));

        HttpHelper.sendAsync("", "x", callback);
        // Read without waiting, so this test expects the empty-url failure to have called back by
        // the time sendAsync returns.
        assertEquals("false ", result[0]);
    }

    @Test
    public void postDataCodes() throws Exception {
        JSONObject report = new JSONObject().put("msg_id", "1");
        // Before any base url is set, the result is -1.
        assertEquals(-1, HttpHelper.postData(app, report, false));
        try {
            // A secure address is taken as well.
            ReportCache.setBaseUrl("https://127.0.0.1/r");
            // A null report gives -2 for both addresses.
            assertEquals(-2, HttpHelper.postData(app, null, false));
            ReportCache.setBaseUrl(base + "/200");
            assertEquals(-2, HttpHelper.postData(app, null, false));
            // Gives -3 while no uid and token are registered; registering on the next line moves
            // the result on to -4.
            assertEquals(-3, HttpHelper.postData(app, report, false));
            register(42L, "tok");
            // Signed; the gzip step asks for the blank charset and stops there.
            assertEquals(-4, HttpHelper.postData(app, report, false));
        } finally {
            // The base url is static, so it is reset for other tests even when an assertion above
            // fails.
            ReportCache.setBaseUrl("");
        }
    }

    @Test
    public void downloadKeepsCallersRetries() throws Exception {
        // Binding and then closing a socket yields a local port that refuses connections, so each
        // try fails quickly.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        long start = System.currentTimeMillis();
        assertNull(HttpHelper.downloadBytesWithRetry("http://127.0.0.1:" + closed.getLocalPort() + "/a", 2, 200, 0));
        // Two tries, 200 ms apart.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void reportSignatureAndEncode() throws Exception {
        // No uid is registered yet, so there is no signature.
        assertNull(ReportCache.buildSignature(app, "1700000000"));
        register(42L, "tok");
        // An empty timestamp also gives null.
        assertNull(ReportCache.buildSignature(app, ""));
        // Expected form is the uid followed by md5(uid + md5(token) + timestamp); uid 42 and token
        // tok give "42" followed by a 32-digit hex digest.
        assertEquals("42" + md5("42" + md5("tok") + "1700000000"), ReportCache.buildSignature(app, "1700000000"));
        // encode must equal URL-safe Base64 without line wrapping, with padding kept.
        assertEquals(Base64.encodeToString("a?b>".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), ReportCache.encode("a?b>"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private DownloadService handle(PushMessage message) {
        // The service is created without a real start, and onHandleIntent is then called directly
        // on this thread.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The table's name of this service is blank, so getSystemService gave none.
        assertNull(service.notificationManager);
        // The application's own manager is installed so the test can inspect posted notifications.
        service.notificationManager = notifications();
        service.onHandleIntent(new Intent().putExtra(DownloadService.strings[1], message));
        // Runs the work the service posted to the main looper, such as toasts and notification
        // changes, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void downloadServiceWithoutStorageOrWithSkip() {
        // With the default storage state the service shows the no-storage toast instead of
        // downloading.
        handle(message("1", PushMessage.TYPE_FILE));
        assertEquals("存储卡不可用，无法下载", ShadowToast.getTextOfLatestToast());

        // The blank "mounted" of the table, so that the storage check passes.
        ShadowEnvironment.setExternalStorageState("");
        PushMessage skipped = message("2", PushMessage.TYPE_FILE);
        skipped.skipDownload = true;
        // With skipDownload set, nothing stays queued and no notification is posted.
        handle(skipped);
        assertFalse(DownloadService.hasPending());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void failedDownloadPostsRetryNotification() {
        ShadowEnvironment.setExternalStorageState("");
        PushMessage file = message("3", PushMessage.TYPE_FILE);
        file.url = base + "/500/a.txt";
        handle(file);
        // Exactly one GET with an empty body, so the 500 was not tried again here.
        assertEquals("[/500/a.txt ]", requests.toString());
        // The failed message stays in pending.
        assertTrue(DownloadService.pending.contains(file));
        // Kind 1 gives the result notification's id: 31 times the hash of "3" (51) plus 1, which
        // is 1582.
        int id = cn.jpush.android.api.NotificationHelper.getNotificationId(file, 1);
        Notification result = shadowOf(notifications()).getNotification(id);
        assertEquals(android.R.drawable.stat_sys_download_done, result.icon);
        // Tapping the result restarts DownloadService with the message, whose downloadStatus is
        // now -1.
        Intent retry = shadowOf(result.contentIntent).getSavedIntent();
        assertEquals(DownloadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(-1, ((PushMessage) retry.getSerializableExtra(DownloadService.strings[1])).downloadStatus);
    }

    @Test
    public void processQueueHandsOnMarkedMessages() {
        PushMessage marked = message("4", PushMessage.TYPE_FILE);
        marked.shouldDispatch = true;
        PushMessage waiting = message("5", PushMessage.TYPE_FILE);
        // Both messages are queued, but only the one with shouldDispatch set is started and
        // removed.
        DownloadService.pending.offer(marked);
        DownloadService.pending.offer(waiting);
        DownloadService.processQueue(app);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("4", ((PushMessage) started.getSerializableExtra(DownloadService.strings[1])).messageId);
        // Exactly one service was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, DownloadService.pending.size());
        assertTrue(DownloadService.pending.contains(waiting));
    }

    @Test
    public void receiverInstallsDownloadedAppElseOpensMessage() {
        AppMessage offered = new AppMessage();
        offered.messageId = "6";
        // An app message with a saved path takes the install branch.
        offered.savedPath = "/sdcard/Download/game.apk";
        new PushReceiver().onReceive(app, new Intent().putExtra(DownloadService.strings[1], offered));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/Download/game.apk", install.getDataString());

        // A plain file message goes through openMessage, whose intent views the saved file.
        PushMessage file = message("7", PushMessage.TYPE_FILE);
        file.savedPath = "/sdcard/Download/notes.txt";
        new PushReceiver().onReceive(app, new Intent().putExtra(DownloadService.strings[1], file));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file:///sdcard/Download/notes.txt", view.getDataString());
    }
}
