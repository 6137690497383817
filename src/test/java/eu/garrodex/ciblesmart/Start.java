package eu.garrodex.ciblesmart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: `mvn -q test -Dtest=Start [-Durl=https://…]`.
 * Starts the site's stand-in, launches MainActivity (with the given address as the launch
 * intent's data), lets the main looper run a few seconds, then prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        MainActivity act = App.launch(url == null || url.isEmpty() ? null
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        WebView web = act.web;
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        for (String name : new String[] {"CrqNativeBle", "CrqNativeSpeech", "CrqNativeTts",
                "CrqNativeApp", "CrqNativeCam", "CrqNativePush"})
            System.out.println("Bridge " + name + ": "
                    + shadowOf(web).getJavascriptInterface(name).getClass().getSimpleName());
        File live = new File(act.getFilesDir(), "pack-live.json");
        System.out.println("Pack manifest fetched: " + live.exists());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("Update offered: " + (dialog != null && dialog.isShowing()));
        System.out.println("Journal:");
        for (String line : App.journal(act).split("\n")) System.out.println("  " + line);
    }
}
