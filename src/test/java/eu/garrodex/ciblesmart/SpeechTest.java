/*
 * Tests the CrqNativeSpeech bridge: starting recognition for a request id and language, asking for
 * the microphone, passing bias words, muting notification sound while listening, and the events
 * sent back to the page as JavaScript calls. Robolectric's ShadowSpeechRecognizer stands in for
 * the engine; tests fire its callbacks, then read through events the JSON the app passed to
 * window.__crqNativeSpeech. shown registers a recognition service so isAvailable finds one. Each
 * test checks the sequence of start, result, error and end events for one id, and the last checks
 * that sound left muted by an earlier process is restored at launch.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Every evaluated script is expected to begin with this guard and call and end with ")", which
     * events strips to keep only the JSON argument.
     */
    static final String EVENT = "window.__crqNativeSpeech&&window.__crqNativeSpeech(";

    /** The app launched, shown and focused, with a recognition service on the phone. */
    static ActivityController<MainActivity> shown() throws Exception {
        ActivityController<MainActivity> c = App.launch(null).windowFocusChanged(true);
        // A service answering RecognitionService.SERVICE_INTERFACE is added to the package
        // manager, so the app finds a recognizer on the device.
        ComponentName service = new ComponentName("com.example.voix", "com.example.voix.Service");
        shadowOf(c.get().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(c.get().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return c;
    }

    static NativeSpeech speech(MainActivity act) {
        return (NativeSpeech) shadowOf(act.web).getJavascriptInterface("CrqNativeSpeech");
    }

    static ShadowSpeechRecognizer recognizer() {
        // Always the newest recognizer, which changes each time the app starts listening again.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static List<String> events(MainActivity act) {
        List<String> out = new ArrayList<>();
        // App.js is also called on its own to discard output, so this relies on it returning only
        // the scripts evaluated since the previous call.
        for (String js : App.js(act.web)) out.add(js.substring(EVENT.length(), js.length() - 1));
        return out;
    }

    static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static AudioManager audio(MainActivity act) {
        return (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void startAsksForTheMicrophoneListensAndReportsAlternatives() throws Exception {
        MainActivity act = shown().get();
        NativeSpeech speech = speech(act);
        assertTrue(speech.isAvailable());
        // The empty string is dropped and the number 20 becomes "20", as the biasing extra checked
        // below shows.
        speech.setBias("[\"triple\", \"\", 20]");
        speech.start(3, "fr-FR");
        // Discards whatever was evaluated before the permission answer.
        App.js(act.web);
        assertEquals(MainActivity.REQ_SPEECH, shadowOf(act).getLastRequestedPermission().requestCode);
        grantMicrophone();
        act.onRequestPermissionsResult(MainActivity.REQ_SPEECH, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("fr-FR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(Arrays.asList("triple", "20"),
                recognizer().getLastRecognizerIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        // While listening, the notification stream is muted.
        assertTrue(audio(act).isStreamMute(AudioManager.STREAM_NOTIFICATION));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("vingt", "vin")));
        // A confidence of -1 is reported as 0 while 0.5 is kept, as the expected result event
        // shows.
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.5f, -1f});
        recognizer().triggerOnResults(results);
        assertEquals(Arrays.asList("{\"id\":3,\"type\":\"start\"}",
                "{\"id\":3,\"type\":\"result\",\"alternatives\":[{\"transcript\":\"vingt\",\"confidence\":0.5},"
                        + "{\"transcript\":\"vin\",\"confidence\":0}]}",
                "{\"id\":3,\"type\":\"end\"}"), events(act));
        // A second after the session ends, the notification stream is unmuted again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(audio(act).isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void refusedMicrophoneEndsWithNotAllowed() throws Exception {
        MainActivity act = shown().get();
        // An empty language still asks for the microphone; a refusal ends the session with
        // "not-allowed" then "end".
        speech(act).start(4, "");
        App.js(act.web);
        act.onRequestPermissionsResult(MainActivity.REQ_SPEECH, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("{\"id\":4,\"type\":\"error\",\"error\":\"not-allowed\"}",
                "{\"id\":4,\"type\":\"end\"}"), events(act));
    }

    @Test
    public void silenceRelistensButThreeQuickFailuresEndWithNoSpeech() throws Exception {
        MainActivity act = shown().get();
        grantMicrophone();
        speech(act).start(5, "fr");
        App.js(act.web);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        events(act);
        // Five seconds after ready with no speech, the app starts listening again with a new
        // recognizer and sends no event.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(first != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Two quick no-match errors are absorbed by relistening, 100 ms apart, with no event; the
        // third quick failure, a timeout, ends the session with "no-speech".
        for (int i = 0; i < 2; i++) {
            recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(new ArrayList<String>(), events(act));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals(Arrays.asList("{\"id\":5,\"type\":\"error\",\"error\":\"no-speech\"}",
                "{\"id\":5,\"type\":\"end\"}"), events(act));
    }

    @Test
    public void pageChangeAbortsAndAStoppedEngineGivesTheLastPartial() throws Exception {
        MainActivity act = shown().get();
        grantMicrophone();
        NativeSpeech speech = speech(act);
        speech.start(6, "fr");
        App.js(act.web);
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("double")));
        // The partial "double" is remembered; when the engine later ends with no match, it is sent
        // as the final result with fromPartial true, then "end", with no error.
        recognizer().triggerOnPartialResults(partial);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("{\"id\":6,\"type\":\"result\",\"alternatives\":[{\"transcript\":\"double\","
                + "\"confidence\":0}],\"fromPartial\":true}", "{\"id\":6,\"type\":\"end\"}"), events(act));
        speech.start(7, "fr");
        App.js(act.web);
        // A new page starting while id 7 listens aborts that session with "aborted" then "end",
        // and sound is unmuted.
        shadowOf(act.web).getWebViewClient().onPageStarted(act.web, MainActivity.HOME + "regles", null);
        assertEquals(Arrays.asList("{\"id\":7,\"type\":\"error\",\"error\":\"aborted\"}",
                "{\"id\":7,\"type\":\"end\"}"), events(act));
        assertFalse(audio(act).isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void streamsLeftMutedByADeadProcessAreRestored() throws Exception {
        // Leaves the state a process killed mid-listen would: "muted" holds comma-joined stream
        // ids and "ringer" the mode to return to.
        RuntimeEnvironment.getApplication().getSharedPreferences("speech", Context.MODE_PRIVATE).edit()
                .putString("muted", AudioManager.STREAM_NOTIFICATION + "," + AudioManager.STREAM_SYSTEM)
                .putInt("ringer", AudioManager.RINGER_MODE_NORMAL).apply();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The device is put in that state: both streams muted and the ringer silent.
        audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
        audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity act = App.launch(null).get();
        // Launching restores both streams and the ringer, clears "muted" to "" and writes "son
        // rétabli" to the journal.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("", act.getSharedPreferences("speech", Context.MODE_PRIVATE).getString("muted", null));
        assertTrue(App.journal(act).contains("son rétabli"));
    }
}
