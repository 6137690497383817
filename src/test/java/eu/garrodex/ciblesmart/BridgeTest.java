/*
 * Robolectric tests call the app and speech bridges that the page reaches as CrqNativeApp and
 * CrqNativeTts. They check their effects on intents, the clipboard, window flags, toasts and the
 * speech engine, and the callback scripts sent back to the page. Both bridges act only while our
 * own page is loaded: after the WebView loads a foreign address, sharing, copying and speaking
 * have no effect.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    static final String HOME = MainActivity.HOME;

    @Test
    public void appBridgeSharesCopiesKeepsTheScreenOnAndChecksForUpdates() throws Exception {
        MainActivity act = App.launch(null).get();
        NativeApp app = (NativeApp) shadowOf(act.web).getJavascriptInterface("CrqNativeApp");
        // Sharing opens a chooser around a send intent whose text is the message, a newline, then
        // the address.
        app.share("Partie", "Rejoins-moi", HOME + "parties/7");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rejoins-moi\n" + HOME + "parties/7", send.getStringExtra(Intent.EXTRA_TEXT));
        app.copy("code 1234");
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 1234", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // keepScreen sets and clears the window's keep-screen-on flag.
        app.keepScreen(true);
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.keepScreen(false);
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("1.0", app.appVersion());
        // checkUpdate eventually shows a toast, whose text is not checked.
        app.checkUpdate();
        assertTrue(App.await(() -> ShadowToast.getTextOfLatestToast() != null));
    }

    @Test
    public void appBridgeDoesNothingOnAForeignPage() throws Exception {
        MainActivity act = App.launch(null).get();
        NativeApp app = (NativeApp) shadowOf(act.web).getJavascriptInterface("CrqNativeApp");
        // On a foreign page, neither sharing nor copying reaches Android.
        act.web.loadUrl("https://evil.example/");
        app.share("t", "x", "https://evil.example/");
        app.copy("volé");
        assertNull(shadowOf(act).getNextStartedActivity());
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(cb.hasPrimaryClip());
    }

    static NativeTts voice(MainActivity act) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes the engine's initialisation with SUCCESS before the bridge is used.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return (NativeTts) shadowOf(act.web).getJavascriptInterface("CrqNativeTts");
    }

    @Test
    public void ttsSpeaksReportsEndAndErrorAndStops() throws Exception {
        MainActivity act = App.launch(null).get();
        NativeTts tts = voice(act);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only French is made available, so "fr-FR" is reported as available and "xx" is not.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        assertTrue(tts.isAvailable("fr-FR"));
        assertFalse(tts.isAvailable("xx"));
        // Both utterances are spoken in order, and the engine's language is set to France from
        // "fr-FR".
        tts.speak(7, "Triple vingt", "fr-FR", 1f, 1f, true);
        tts.speak(8, "Bravo", "fr-FR", 1f, 1f, false);
        App.js(act.web);
        assertEquals(Arrays.asList("Triple vingt", "Bravo"), shadowOf(engine).getSpokenTextList());
        assertEquals(Locale.FRANCE, shadowOf(engine).getCurrentLanguage());
        // Utterance IDs are the page's callback ids as strings. Each end or error comes back as
        // one script naming that id.
        shadowOf(engine).getUtteranceProgressListener().onDone("7");
        shadowOf(engine).getUtteranceProgressListener().onError("8", TextToSpeech.ERROR_SYNTHESIS);
        assertEquals(Arrays.asList("window.__crqNativeTts&&window.__crqNativeTts({id:7,type:'end'})",
                "window.__crqNativeTts&&window.__crqNativeTts({id:8,type:'error'})"), App.js(act.web));
        tts.stop();
        App.js(act.web);
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void ttsIsSilencedWhenTheAppStopsAndMuteOnAForeignPage() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        MainActivity act = c.get();
        NativeTts tts = voice(act);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        tts.speak(1, "Bonjour", "fr", 1f, 1f, true);
        App.js(act.web);
        // Pausing and stopping the activity stops the speech engine.
        c.pause().stop();
        assertTrue(shadowOf(engine).isStopped());
        // On a foreign page, speak says nothing.
        act.web.loadUrl("https://evil.example/");
        shadowOf(engine).clearLastSpokenText();
        tts.speak(2, "Secret", "fr", 1f, 1f, true);
        App.js(act.web);
        assertNull(shadowOf(engine).getLastSpokenText());
    }
}
