/*
 * Checks a plain start of MainActivity: the WebView loads MainActivity.HOME, each of the six
 * JavaScript bridges is registered under its CrqNative name with the expected class, and the
 * journal holds an entry whose category is "demarrage". The background work begun at launch is
 * then awaited, since it finishes asynchronously: the pack manifest must appear as pack-live.json
 * in the files dir, and the update check must show a dialog.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Home loaded, six bridges, start entry, pack manifest refreshed, update check run. */
    @Test
    public void startLoadsHomeRegistersBridgesAndRunsBackgroundWork() throws Exception {
        MainActivity act = App.launch(null).get();
        WebView web = act.web;
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativeBle") instanceof BleBridge);
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativeSpeech") instanceof NativeSpeech);
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativeTts") instanceof NativeTts);
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativeApp") instanceof NativeApp);
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativeCam") instanceof CamHttp);
        assertTrue(shadowOf(web).getJavascriptInterface("CrqNativePush") instanceof NativePush);
        assertTrue(App.journal(act).contains("\"cat\":\"demarrage\""));
        assertTrue(App.await(() -> new File(act.getFilesDir(), "pack-live.json").exists()));
        assertTrue(App.await(() -> ShadowDialog.getLatestDialog() != null));
    }
}
