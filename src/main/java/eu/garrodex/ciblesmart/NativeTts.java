/*
 * Speaks text with the device TextToSpeech engine and reports end or error events for each
 * utterance back to the page, keyed by the numeric id passed to speak. The engine initialises
 * asynchronously: ready stays false until onInit succeeds, and isAvailable, speak and silence do
 * nothing before that. speak runs on the main looper, first restoring sound NativeSpeech may have
 * muted, and passes the id as the utterance id so the progress callbacks can route it back through
 * emit.
 */
package eu.garrodex.ciblesmart;

import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Synthèse vocale via le moteur installé sur le téléphone, exposée à la page
 * par un pont JavaScript ({@code window.__crqNativeTts}).
 */
public final class NativeTts implements TextToSpeech.OnInitListener {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MainActivity act;
    private final WebView web;
    /**
     * Written by onInit and close and read from bridge threads; volatile makes each change visible
     * across them.
     */
    private volatile boolean ready;
    private TextToSpeech tts;

    NativeTts(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
        // Created with the application context. Setup finishes later in onInit.
        tts = new TextToSpeech(act.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        // Indisponible → ready reste false.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            AppLog.log("warn", "voix", "synthèse du téléphone indisponible ("
                    + status + ")", "", "");
            return;
        }
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { emit(id, "end"); }
            // A stopped or flushed utterance also reports end, so the page closes it either way.
            @Override public void onStop(String id, boolean interrupted) { emit(id, "end"); }
            @Override public void onError(String id) { emit(id, "error"); }
            @Override public void onError(String id, int code) { emit(id, "error"); }
        });
        ready = true;
    }

    /** BCP 47 (« fr », « en-US ») à la Locale Java que le moteur attend. */
    private static Locale locale(String lang) {
        return L.speechLocale(lang);
    }

    private void emit(String id, String type) {
        // Utterance ids come from String.valueOf in speak, so parseInt rebuilds the number. A
        // non-numeric id is dropped, and type is always one of this class's constant strings.
        main.post(() -> {
            if (!trusted()) return;
            try {
                web.evaluateJavascript("window.__crqNativeTts&&window.__crqNativeTts({id:"
                        + Integer.parseInt(id) + ",type:'" + type + "'})", null);
            } catch (NumberFormatException ignored) { }
        });
    }

    private boolean trusted() {
        String u = web.getUrl();
        return !act.isFinishing() && u != null && MainActivity.isOurs(Uri.parse(u));
    }

    @JavascriptInterface
    public boolean isAvailable(String lang) {
        if (!ready) return false;
        try {
            // Any result at or above LANG_AVAILABLE counts as available, including country or
            // variant matches. Missing data and unsupported languages return negative values.
            return tts.isLanguageAvailable(locale(lang)) >= TextToSpeech.LANG_AVAILABLE;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void speak(final int id, final String text, final String lang,
                      final float rate, final float pitch, final boolean flush) {
        main.post(() -> {
            if (!ready || text == null || !trusted()) return;
            // Rend le son éventuellement coupé par la reconnaissance vocale.
            if (act.speech != null) act.speech.releaseAudio();
            tts.setLanguage(locale(lang));
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            // Text longer than 1000 characters is cut to its first 1000.
            String t = text.length() > 1000 ? text.substring(0, 1000) : text;
            int r = tts.speak(t, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, String.valueOf(id));
            // A failed enqueue is reported as an error right away, through the same emit path as
            // engine errors.
            if (r != TextToSpeech.SUCCESS) emit(String.valueOf(id), "error");
        });
    }

    @JavascriptInterface
    public void stop() {
        main.post(this::silence);
    }

    void silence() {
        if (ready) tts.stop();
    }

    void close() {
        // ready is cleared first, so bridge calls stop using the engine. Setting tts to null also
        // makes a late onInit return early.
        ready = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
