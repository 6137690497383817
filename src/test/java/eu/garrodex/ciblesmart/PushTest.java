/*
 * Tests native push: the CrqNativePush bridge a page uses, the periodic PushJob that fetches the
 * messages queued for this device's endpoint and shows them as notifications, and what a tap on
 * them opens. An endpoint is "native:android:" followed by the bridge token; SiteStub queues
 * messages or withdraws an endpoint, and runJob runs the job once as the scheduler would. Job id
 * 4501 is the one looked up as armed or cancelled. The notification permission is granted through
 * the shadow application, so tests can compare behaviour before and after it.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import eu.garrodex.ciblesmart.stubs.SiteStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static final String HOME = MainActivity.HOME;

    static NativePush bridge(MainActivity act) {
        // Returns the object registered under this name on the activity's WebView.
        return (NativePush) shadowOf(act.web).getJavascriptInterface("CrqNativePush");
    }

    static JobScheduler jobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Runs the periodic job once, as the JobScheduler would, and waits for its thread. */
    static void runJob() throws Exception {
        // The job is started with null parameters; its work runs on a thread named "crq-push", so
        // after a short start-up pause the loop scans all live threads every 50 ms, for at most
        // about 5 s, until none has that name.
        PushJob job = Robolectric.setupService(PushJob.class);
        job.onStartJob(null);
        Thread.sleep(100);
        for (int i = 0; i < 100; i++) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) running |= t.getName().equals("crq-push");
            if (!running) return;
            Thread.sleep(50);
        }
    }

    static JSONObject message(String title, String tag, String url) throws Exception {
        return new JSONObject().put("title", title).put("body", "Votre partie commence.")
                .put("tag", tag).put("url", url);
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void bridgeGivesKindTokenAndPermission() throws Exception {
        MainActivity act = App.launch(null).get();
        NativePush push = bridge(act);
        assertEquals("android", push.kind());
        String token = push.token();
        // The token is 43 characters long and a second call returns the same value.
        assertEquals(43, token.length());
        assertEquals(token, push.token());
        // With the app's home loaded, job 4501 is pending.
        assertNotNull(jobs().getPendingJob(4501));
        // The answer is "default" before asking, "denied" after a refused permission result, and
        // "granted" once the permission is held.
        assertEquals("default", push.permission());
        push.request();
        assertEquals(NativePush.REQ_NOTIF, shadowOf(act).getLastRequestedPermission().requestCode);
        act.onRequestPermissionsResult(NativePush.REQ_NOTIF,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", push.permission());
        grant();
        assertEquals("granted", push.permission());
    }

    @Test
    public void foreignPageGetsNoTokenAndArmsNoJob() throws Exception {
        MainActivity act = App.launch(null).get();
        // A page on another host starting makes token return "" and leaves no job pending.
        shadowOf(act.web).getWebViewClient().onPageStarted(act.web, "https://evil.example/", null);
        assertEquals("", bridge(act).token());
        assertNull(jobs().getPendingJob(4501));
    }

    @Test
    public void jobShowsEachMessageAndItsTapOpensThePathInTheApp() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        String endpoint = "native:android:" + bridge(c.get()).token();
        grant();
        StringBuilder longTitle = new StringBuilder();
        // A 130-character title, to check it is cut to 120.
        for (int i = 0; i < 130; i++) longTitle.append('x');
        SiteStub.queue(endpoint, message(longTitle.toString(), "partie-7", "/parties/7"));
        // This message has a tag with a space and capitals and a protocol-relative URL to another
        // host: its tag becomes "cible-smart" and its tap opens HOME.
        SiteStub.queue(endpoint, message("Alerte", "MAUVAIS TAG", "//evil.example/x"));
        runJob();
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        assertEquals(2, shown.length);
        // The order of active notifications is not fixed, so the two are told apart by tag.
        StatusBarNotification first = "partie-7".equals(shown[0].getTag()) ? shown[0] : shown[1];
        StatusBarNotification other = first == shown[0] ? shown[1] : shown[0];
        assertEquals(120, first.getNotification().extras.getString(Notification.EXTRA_TITLE).length());
        assertEquals("cible-smart", other.getTag());
        assertEquals(HOME, shadowOf(other.getNotification().contentIntent).getSavedIntent().getDataString());
        Intent tap = shadowOf(first.getNotification().contentIntent).getSavedIntent();
        // The path "/parties/7" is joined onto HOME without a doubled slash, and delivering that
        // tap intent to the running activity makes the WebView load it.
        assertEquals(HOME + "parties/7", tap.getDataString());
        c.newIntent(tap);
        assertEquals(HOME + "parties/7", shadowOf(c.get().web).getLastLoadedUrl());
    }

    @Test
    public void withdrawnEndpointCancelsTheJob() throws Exception {
        MainActivity act = App.launch(null).get();
        // Once the site withdraws the endpoint, the next run of the job cancels job 4501.
        SiteStub.withdraw("native:android:" + bridge(act).token());
        assertNotNull(jobs().getPendingJob(4501));
        runJob();
        assertNull(jobs().getPendingJob(4501));
    }

    @Test
    public void withoutPermissionMessagesAreDropped() throws Exception {
        MainActivity act = App.launch(null).get();
        String endpoint = "native:android:" + bridge(act).token();
        // The first run, without permission, shows nothing, and after granting a second run still
        // shows nothing, so the message was not kept for later.
        SiteStub.queue(endpoint, message("Alerte", "a", "/"));
        runJob();
        assertEquals(0, notifications().getActiveNotifications().length);
        grant();
        runJob();
        assertEquals(0, notifications().getActiveNotifications().length);
    }
}
