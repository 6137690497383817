/*
 * Fetches pending push messages from the site on a periodic JobScheduler job and shows each one as
 * a system notification, so messages still arrive while the app is closed. schedule registers a
 * persisted 15-minute job that needs any network, and cancel removes it by the same id. onStartJob
 * runs poll on a worker thread and reports the end with jobFinished. poll posts this device's
 * endpoint, cancels the job on a 404 and ignores any other non-200 answer. Each returned message
 * then goes to show, but only once notification permission is granted and the channel exists.
 */
package eu.garrodex.ciblesmart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications quand l'app est fermée, sans service Google : ce job relève périodiquement
 * (toutes les 15 min) les messages en attente sur le serveur et les affiche.
 */
public final class PushJob extends android.app.job.JobService {

    private static final String API = "https://www.site-officiel.example/api_push.php";
    private static final int JOB_ID = 4501;
    static final String CHANNEL = "cible-smart";

    static void schedule(Context ctx) {
        var js = ctx.getSystemService(android.app.job.JobScheduler.class);
        // Returning early when a job with this id is already pending keeps repeated calls from
        // replacing the running schedule.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new android.app.job.JobInfo.Builder(JOB_ID, new android.content.ComponentName(ctx, PushJob.class))
            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }

    static void cancel(Context ctx) {
        var js = ctx.getSystemService(android.app.job.JobScheduler.class);
        if (js != null) js.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        // The network call blocks, so it runs on its own thread; returning true below tells the
        // scheduler the job is still working until jobFinished is called.
        new Thread(() -> {
            try {
                poll(this);
            } catch (Exception ignored) { // réseau absent, maintenance : la prochaine fenêtre réessaie
            }
            // jobFinished is reached after both success and a caught failure, so the scheduler is
            // never left waiting.
            jobFinished(params, false);
        }, "crq-push").start();
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return true; // le job sera reprogrammé
    }

    static void poll(Context ctx) throws Exception {
        String endpoint = "native:android:" + NativePush.token(ctx);
        String body = new JSONObject().put("action", "poll").put("endpoint", endpoint).toString();
        HttpURLConnection http = (HttpURLConnection) new URL(API).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(15000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Origin", "https://www.site-officiel.example");
        http.setRequestProperty("User-Agent", "CibleSmartApp/" + Updater.versionName(ctx));
        try (var out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = http.getResponseCode();
        // Cancelling on a 404 stops all later polling until schedule is called again.
        if (code == 404) { // retiré du serveur : plus rien à relever
            http.disconnect();
            cancel(ctx);
            return;
        }
        if (code != 200) {
            http.disconnect();
            return;
        }
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (var in = http.getInputStream()) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0 && sink.size() < 65536) sink.write(buf, 0, len);
        }
        http.disconnect();
        JSONObject reply = new JSONObject(sink.toString("UTF-8"));
        JSONArray arr = reply.optJSONArray("messages");
        if (arr == null || arr.length() == 0) return;
        // Without notification permission the reply is dropped and nothing is shown.
        if (!NativePush.granted(ctx)) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Channels exist from Android 8 onward, and this one is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Cible Smart", NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (int i = 0; i < arr.length(); i++) show(ctx, nm, arr.getJSONObject(i));
    }

    private static void show(Context ctx, NotificationManager nm, JSONObject m) {
        String title = clip(m.optString("title", "Cible Smart"), 120);
        String body = clip(m.optString("body", ""), 300);
        String tag = m.optString("tag", "cible-smart");
        // A tag that is not 1 to 32 lowercase letters, digits or hyphens falls back to the
        // default, so "News!" becomes "cible-smart".
        if (!tag.matches("[a-z0-9-]{1,32}")) tag = "cible-smart";
        // Seul un chemin relatif du site est ouvert ; tout autre lien ouvre l'accueil.
        Uri site = Uri.parse(MainActivity.HOME);
        String url = m.optString("url", "/");
        Uri dest = url.startsWith("/") && !url.startsWith("//") ? Uri.parse(MainActivity.HOME + url.substring(1)) : site;
        Intent open = new Intent(Intent.ACTION_VIEW, dest, ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag's hash is the request code, which separates the pending intents of different
        // tags; FLAG_UPDATE_CURRENT refreshes an intent that already matches.
        PendingIntent pi = PendingIntent.getActivity(ctx, tag.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.notif)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setColor(0xFFE53935);
        // With a fixed id of 1, a new message with the same tag replaces the earlier notification
        // instead of adding another.
        nm.notify(tag, 1, b.build());
    }

    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }
}
