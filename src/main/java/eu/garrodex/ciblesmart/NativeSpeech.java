/*
 * Turns speech into text with the system SpeechRecognizer and reports each phrase to the page as
 * JSON events (start, result, error, end), keyed by the id the page passed to start. Bridge calls
 * are reposted to the main looper, where the recognizer and mute state live. start leads to begin,
 * possibly after a permission round trip through onPermission, and listen then creates a
 * recognizer whose listener either relistens, emits a result or calls end. The notification and
 * system streams are muted around the service's beeps, and the muted set and previous ringer mode
 * are persisted so restoreLeftovers can undo them in a later process.
 */
package eu.garrodex.ciblesmart;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voix vers texte via le service de reconnaissance du système ({@link SpeechRecognizer}),
 * exposée à la page par un pont JavaScript ({@code window.__crqNativeSpeech}).
 *
 * Pendant l'écoute, les pistes des notifications et du système sont coupées pour
 * taire les bips du service ; leur état est enregistré pour être rétabli si le
 * processus meurt en cours d'écoute.
 *
 * Quand le moteur s'arrête sans rien avoir entendu, l'écoute est relancée, avec
 * une limite sur les échecs immédiats consécutifs. Voir {@link #relisten} et {@link #QUICK_FAIL_MS}.
 *
 * Les rappels d'une reconnaissance déjà relancée ou libérée sont ignorés ({@code gen}).
 */
public final class NativeSpeech {

    private final MainActivity act;
    private final WebView web;
    private final AudioManager audio;
    /**
     * Bridge methods post their work here, so recognizer, timer and mute state are changed on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Pistes coupées pendant l'écoute : notifications et système.
    // Leur état est retenu (voir save()) pour être rétabli après une mort du processus.
    private static final int[] STREAMS = {
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM,
    };
    /**
     * Streams this instance muted itself. Empty means nothing is muted, and mute uses that
     * emptiness to decide whether to take a fresh snapshot.
     */
    private final ArrayList<Integer> muted = new ArrayList<>();
    /**
     * Ringer mode read just before muting. -1 means none was recorded, so unmute and
     * restoreLeftovers skip restoring it.
     */
    private int ringerBefore = -1;
    /**
     * elapsedRealtime when the current mute began, compared by mute against MAX_MUTE_MS.
     */
    private long mutedAt;
    private static final String PREFS = "speech";
    /**
     * Delayed unmute that a fresh mute cancels. It is kept separate from unmuteCap so the hard cap
     * survives when a burst of mutes reschedules this one.
     */
    private final Runnable unmuteTask = this::unmute;
    // Filet de sécurité : le son ne reste pas coupé plus longtemps que cela.
    private static final long MAX_MUTE_MS = 4000;
    /**
     * Pause after a phrase ends before sound returns, also reused as START_TAIL_MS.
     */
    private static final long END_TAIL_MS = 450;
    // Sans début de parole pendant ce délai après l'annonce d'écoute, on relance l'écoute.
    private static final long IDLE_MS = 4500;
    // Un arrêt survenu moins de cette durée après le lancement compte comme un échec
    // immédiat du service : on ne relance alors qu'un nombre limité de fois de suite.
    private static final long QUICK_FAIL_MS = 900;
    // Délai avant de rendre le son une fois le micro prêt.
    private static final long START_TAIL_MS = END_TAIL_MS;
    /**
     * Consecutive onError retries that came within QUICK_FAIL_MS of startListening. It is reset by
     * begin and by any slower failure.
     */
    private int quickFails;

    /**
     * Current recognizer, or null once release has run.
     */
    private SpeechRecognizer recognizer;

    private int activeId;        // phrase en cours d'écoute ; 0 = au repos
    private String activeLang;
    private int awaitingPermission; // appel posé derrière la boîte de micro ; 0 = aucun
    private String pendingLanguage;
    private int gen;             // coupe les écouteurs d'une reconnaissance déjà relancée
    /**
     * Set by onBeginningOfSpeech. The idle timer relistens only while it is false.
     */
    private boolean heardSpeech;
    /**
     * Last id that received a start event, so relistening within the same phrase does not send
     * start again.
     */
    private int startedId;
    private long listenAt;       // moment du dernier lancement de l'écoute
    private String lastPartial;  // au cas où le moteur s'arrête sans rendre le résultat final
    /**
     * Pending IDLE_MS timer posted in onReadyForSpeech. release and onBeginningOfSpeech remove it.
     */
    private Runnable idleTask;

    // Écrite depuis le fil JS (pont), lue depuis le fil principal : volatile suffit,
    // la liste est remplacée d'un coup et jamais modifiée sur place.
    private volatile ArrayList<String> bias;

    NativeSpeech(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
        this.audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        // Runs before this instance mutes anything, so it only sees values saved by an earlier
        // instance or process.
        restoreLeftovers(); // une mort du processus peut laisser le son coupé
    }

    @JavascriptInterface
    public boolean isAvailable() {
        // Any exception from the availability check is reported as unavailable. start also calls
        // this on the main thread before listening.
        try {
            return SpeechRecognizer.isRecognitionAvailable(act);
        } catch (Exception e) {
            return false;
        }
    }

    /** Les mots que l'écoute doit favoriser, en tableau JSON. */
    @JavascriptInterface
    public void setBias(String json) {
        try {
            // A malformed string leaves the previous list in place. For example, ["triple", "",
            // 20] keeps "triple" and "20", because optString turns the number into text and the
            // empty entry is dropped.
            JSONArray a = new JSONArray(json);
            ArrayList<String> l = new ArrayList<>();
            // Au plus 100 entrées, chacune de moins de 60 caractères.
            for (int i = 0; i < a.length() && i < 100; i++) {
                String s = a.optString(i, "");
                if (!s.isEmpty() && s.length() < 60) l.add(s);
            }
            // The field gets a new list rather than an edited one, so listen never reads a
            // half-filled list.
            bias = l;
        } catch (Exception e) {
            /* une liste illisible est ignorée */
        }
    }

    /**
     * Events go out and sessions begin only while the activity is not finishing and the WebView's
     * current URL passes MainActivity.isOurs. A null URL fails.
     */
    private boolean trusted() {
        String u = web.getUrl();
        return !act.isFinishing() && u != null && MainActivity.isOurs(Uri.parse(u));
    }

    /**
     * Shorthand for an event that does not come from a recovered partial result.
     */
    private void emit(int id, String type, String error, JSONArray alternatives) {
        emit(id, type, error, alternatives, false);
    }

    private void emit(int id, String type, String error, JSONArray alternatives, boolean fromPartial) {
        // Dropped silently when trusted() fails, so the page may miss an end event after
        // navigating away.
        if (!trusted()) return;
        try {
            JSONObject o = new JSONObject().put("id", id).put("type", type);
            if (error != null) o.put("error", error);
            if (alternatives != null) o.put("alternatives", alternatives);
            if (fromPartial) o.put("fromPartial", true);
            // The object is inserted as its JSON text, which the page reads as an object literal.
            // The && guard skips the call when the callback is not defined.
            web.evaluateJavascript(
                    "window.__crqNativeSpeech&&window.__crqNativeSpeech(" + o + ")", null);
        } catch (Exception ignored) {
        }
    }

    // ---- Coupure du son pendant l'écoute ----

    private void mute() {
        main.removeCallbacks(unmuteTask);                 // une rafale ne doit pas libérer trop tôt
        if (audio == null) return;
        // Only the first mute of a session snapshots the ringer and the streams. Later calls while
        // muted only check the cap.
        if (muted.isEmpty()) {
            try {
                ringerBefore = audio.getRingerMode();
            } catch (Exception e) { ringerBefore = -1; }
            for (int s : STREAMS) {
                try {
                    // Une piste déjà muette n'est pas notée, pour ne pas la rétablir ensuite.
                    if (!audio.isStreamMute(s)) {
                        audio.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0);
                        muted.add(s);
                    }
                } catch (Exception ignored) { }
            }
            mutedAt = SystemClock.elapsedRealtime();
            // The snapshot is persisted at once, so a process death while muted can be undone by
            // restoreLeftovers.
            save();
            // unmuteCap brings sound back MAX_MUTE_MS after the first mute even if no callback
            // arrives. Removing it first keeps a single pending cap.
            main.removeCallbacks(unmuteCap);
            main.postDelayed(unmuteCap, MAX_MUTE_MS);
        } else if (SystemClock.elapsedRealtime() - mutedAt > MAX_MUTE_MS) {
            // Coupé depuis trop longtemps : on rend le son.
            unmute();
        }
    }

    /** Rend le son après un délai, sauf si une nouvelle coupure l'annule. */
    private void unmuteLater(long delayMs) {
        // Replacing the pending task means only the latest delay counts. For example, sound
        // returns END_TAIL_MS (450 ms) after the last end, not after the first.
        main.removeCallbacks(unmuteTask);
        main.postDelayed(unmuteTask, delayMs);
    }

    /**
     * Hard cap posted by the first mute. Unlike unmuteTask, later mutes do not cancel it, so one
     * snapshot lasts at most MAX_MUTE_MS (4000 ms).
     */
    private final Runnable unmuteCap = this::unmute;

    private void unmute() {
        // Both timers are cancelled first, so an explicit unmute also clears the cap. With nothing
        // recorded, it returns before touching the ringer.
        main.removeCallbacks(unmuteTask);
        main.removeCallbacks(unmuteCap);
        if (audio == null || muted.isEmpty()) return;
        for (int s : muted) {
            try {
                audio.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ignored) { }
        }
        muted.clear();
        // Remet le mode de sonnerie tel qu'il était avant la coupure.
        try {
            // The ringer is set back only when a snapshot exists and the current mode differs from
            // it.
            if (ringerBefore >= 0 && audio.getRingerMode() != ringerBefore)
                audio.setRingerMode(ringerBefore);
        } catch (Exception ignored) { }
        ringerBefore = -1;
        // Saving the now-empty list clears the stored leftovers.
        save();
    }

    /**
     * Called by NativeTts.speak; it unmutes immediately and cancels both timers.
     */
    void releaseAudio() {
        unmute();
    }

    /** Les pistes coupées et le mode de sonnerie d'avant, pour le rétablissement après une mort du processus. */
    private void save() {
        try {
            StringBuilder ids = new StringBuilder();
            // Stream constants are joined by commas with no trailing comma. An empty list stores
            // an empty string.
            for (int s : muted) ids.append(ids.length() > 0 ? "," : "").append(s);
            act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("muted", ids.toString())
                    .putInt("ringer", ringerBefore).apply();
        } catch (Exception ignored) { }
    }

    /** Défaire ce qu'un processus mort a laissé coupé. */
    private void restoreLeftovers() {
        try {
            SharedPreferences sp =
                    act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String ids = sp.getString("muted", "");
            // An empty string means the last session ended unmuted, so nothing is touched and
            // nothing is logged.
            if (ids.isEmpty() || audio == null) return;
            // Each stored value is parsed on its own, so one bad entry does not stop the others
            // from being restored.
            for (String s : ids.split(",")) {
                try { audio.adjustStreamVolume(Integer.parseInt(s),
                        AudioManager.ADJUST_UNMUTE, 0); } catch (Exception ignored) { }
            }
            int r = sp.getInt("ringer", -1);
            if (r >= 0) {
                try { if (audio.getRingerMode() != r) audio.setRingerMode(r); }
                catch (Exception ignored) { }
            }
            // The stored state is cleared after the attempt, so this restoration runs once.
            sp.edit().putString("muted", "").putInt("ringer", -1).apply();
            AppLog.log("info", "voix", "son rétabli après un arrêt pendant l'écoute", "", "");
        } catch (Exception ignored) { }
    }

    private void release() {
        // Incrementing gen makes every listener of the recognizer being torn down ignore late
        // callbacks. The idle timer is removed so it cannot relisten afterwards, and cancel and
        // destroy are guarded separately so a failing cancel still destroys.
        gen++;
        if (idleTask != null) {
            main.removeCallbacks(idleTask);
            idleTask = null;
        }
        final SpeechRecognizer r = recognizer;
        recognizer = null;
        if (r == null) return;
        try {
            r.cancel();
        } catch (Exception ignored) { }
        try {
            r.destroy();
        } catch (Exception ignored) { }
    }

    /** Clôt la phrase : libère le micro, rend le son plus tard, signale la fin à la page. */
    private void end(int id, String error) {
        // Only the active phrase is closed. A repeated or stale id does nothing, so error and end
        // go out at most once per activation.
        if (activeId != id) return;
        activeId = 0;
        release();
        // Sound returns END_TAIL_MS later rather than now, leaving the service's closing beep
        // muted.
        unmuteLater(END_TAIL_MS);
        if (error != null) emit(id, "error", error, null);
        emit(id, "end", null, null);
    }

    @JavascriptInterface
    public void start(int id, String lang) {
        main.post(() -> {
            // Rejections below emit error then end without changing state, so the page gets a
            // closing event for every id it started. The exceptions are a non-positive id or a
            // failing trusted(), where nothing is sent.
            if (id <= 0 || !trusted()) return;
            if (!act.visible()) {
                emit(id, "error", "aborted", null);
                emit(id, "end", null, null);
                return;
            }
            if (activeId != 0 || awaitingPermission != 0) {
                // Une écoute est déjà en cours ou attend la permission.
                emit(id, "error", "audio-capture", null);
                emit(id, "end", null, null);
                return;
            }
            if (!isAvailable()) {
                emit(id, "error", "service-not-allowed", null);
                emit(id, "end", null, null);
                return;
            }
            String locale = L.speechLang(lang);
            if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // L'écoute reprendra dans onPermission, une fois la réponse connue.
                awaitingPermission = id;
                pendingLanguage = locale;
                act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.REQ_SPEECH);
                return;
            }
            begin(id, locale);
        });
    }

    /** Résultat de la boîte de micro. */
    void onPermission() {
        // The pending call is consumed before anything is checked, so a second permission result
        // does nothing.
        int id = awaitingPermission;
        String locale = pendingLanguage;
        awaitingPermission = 0;
        pendingLanguage = null;
        if (id == 0 || !trusted()) return;   // appel déjà annulé
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            begin(id, locale);
        } else {
            emit(id, "error", "not-allowed", null);
            emit(id, "end", null, null);
        }
    }

    private void begin(int id, String locale) {
        if (!trusted()) return;
        activeId = id;
        activeLang = locale;
        // The quick-failure count restarts for a new phrase. relisten calls listen directly, so
        // the count carries across retries of the same phrase.
        quickFails = 0;
        listen(id);
    }

    /**
     * Relance l'écoute en gardant le son coupé. Le court délai laisse au
     * reconnaisseur précédent le temps de rendre le micro.
     */
    private void relisten(int id) {
        if (activeId != id) return;
        // Mutes before releasing, so the next start beep stays silent, then waits 60 ms. The
        // activeId check in the delayed task stops a retry if abort or end came in between.
        mute();
        release();
        main.postDelayed(() -> {
            if (activeId == id) listen(id);
        }, 60);
    }

    /** Au plus cinq lectures, avec leur confiance (0 si inconnue). */
    private JSONArray alternatives(ArrayList<String> words, float[] confidences) {
        // For example, words ["a", "b"] with confidences [0.9, -1] give confidences 0.9 and 0. A
        // missing or shorter confidence array also gives 0.
        JSONArray alternatives = new JSONArray();
        if (words == null) return alternatives;
        for (int i = 0; i < words.size() && i < 5; i++) {
            try {
                JSONObject o = new JSONObject().put("transcript", words.get(i));
                alternatives.put(o.put("confidence", confidences != null && i < confidences.length
                        && confidences[i] >= 0 ? confidences[i] : 0d));
            } catch (Exception ignored) { }
        }
        return alternatives;
    }

    private void listen(final int id) {
        if (activeId != id || !trusted()) return;
        heardSpeech = false;
        lastPartial = null;
        // Each attempt installs a new recognizer and listener tagged with g. Every callback
        // compares gen with g, so only the latest recognizer can act.
        final int g = ++gen;
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(act);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle p) {
                    if (activeId != id || gen != g) return;
                    // Once the mic is ready, sound comes back START_TAIL_MS later, after the start
                    // beep.
                    unmuteLater(START_TAIL_MS);
                    if (startedId != id) {
                        startedId = id;
                        emit(id, "start", null, null);
                    }
                    if (idleTask != null) main.removeCallbacks(idleTask);
                    // If no speech begins within IDLE_MS (4500 ms) of readiness, the attempt
                    // restarts. The task clears its own field first, so release does not remove a
                    // task that has already run.
                    idleTask = () -> {
                        idleTask = null;
                        if (activeId == id && !heardSpeech) relisten(id);
                    };
                    main.postDelayed(idleTask, IDLE_MS);
                }
                @Override public void onBeginningOfSpeech() {
                    // Only gen is checked here. end bumps gen through release, so callbacks after
                    // end are filtered anyway.
                    if (gen != g) return;
                    heardSpeech = true;
                    if (idleTask != null) {
                        main.removeCallbacks(idleTask);
                        idleTask = null;
                    }
                }
                @Override public void onRmsChanged(float rmsdB) { }
                @Override public void onBufferReceived(byte[] buffer) { }
                @Override public void onEndOfSpeech() {
                    // Mutes as speech ends to cover the end beep. The closing end then schedules
                    // the unmute.
                    if (activeId == id && gen == g) mute();
                }
                @Override public void onPartialResults(Bundle partial) {
                    if (gen != g) return;
                    ArrayList<String> words = partial == null ? null
                            : partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Keeps the latest non-blank top hypothesis as a fallback for when no final
                    // result arrives.
                    if (words != null && !words.isEmpty() && words.get(0) != null
                            && !words.get(0).trim().isEmpty()) {
                        lastPartial = words.get(0);
                    }
                }
                @Override public void onError(int error) {
                    if (activeId != id || gen != g) return;
                    // A failure counts as quick when it comes within QUICK_FAIL_MS (900 ms) of
                    // startListening.
                    boolean quick = SystemClock.elapsedRealtime() - listenAt < QUICK_FAIL_MS;
                    boolean retry = error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                    if (retry && lastPartial != null) {
                        // Le moteur s'est arrêté sans résultat final : on rend le dernier
                        // résultat partiel, marqué comme tel.
                        try {
                            JSONArray recovered = new JSONArray()
                                    .put(new JSONObject().put("transcript", lastPartial).put("confidence", 0d));
                            emit(id, "result", null, recovered, true);
                        } catch (Exception ignored) { }
                        end(id, null);
                        return;
                    }
                    // With quick failures, quickFails goes to 1, then 2, and both times the
                    // attempt retries. It then reaches 3 and falls through to a no-speech error. A
                    // slow failure skips the increment, resets the count to 0 and retries.
                    if (retry && (!quick || ++quickFails < 3)) {
                        // Rien entendu : on relance l'écoute, sauf après trop d'échecs
                        // immédiats consécutifs.
                        if (!quick) quickFails = 0;
                        relisten(id);
                        return;
                    }
                    String code;
                    // Recognizer codes are mapped to the strings the page receives. No-match and
                    // timeout that are no longer retried become no-speech, and anything unlisted
                    // becomes aborted.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) code = "not-allowed";
                    else if (error == SpeechRecognizer.ERROR_AUDIO) code = "audio-capture";
                    else if (error == SpeechRecognizer.ERROR_NETWORK
                            || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) code = "network";
                    else code = retry ? "no-speech" : "aborted";
                    end(id, code);
                }
                @Override public void onResults(Bundle results) {
                    if (activeId != id || gen != g) return;
                    ArrayList<String> words = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    float[] confidences = results == null ? null
                            : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                    JSONArray alternatives = alternatives(words, confidences);
                    // If the final bundle yields nothing, the last partial is sent instead,
                    // flagged fromPartial. end always follows, even with nothing to report.
                    if (alternatives.length() > 0) {
                        emit(id, "result", null, alternatives);
                    } else if (lastPartial != null) {
                        try {
                            JSONArray recovered = new JSONArray()
                                    .put(new JSONObject().put("transcript", lastPartial).put("confidence", 0d));
                            emit(id, "result", null, recovered, true);
                        } catch (Exception ignored) { }
                    }
                    end(id, null);
                }
                @Override public void onEvent(int eventType, Bundle params) { }
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, activeLang);
            // Asks for up to five hypotheses plus partial results, which feed lastPartial.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
            // Asks the service to treat 1200 ms of silence as a complete phrase and 900 ms as
            // possibly complete.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 900L);
            // Les mots à favoriser, pris en compte à partir d'Android 13.
            ArrayList<String> bl = bias;
            if (bl != null && !bl.isEmpty() && Build.VERSION.SDK_INT >= 33) {
                intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, bl);
            }
            // Coupe le son avant le bip de départ du service.
            mute();
            // Taken just before startListening, so onError measures quick failures from here.
            listenAt = SystemClock.elapsedRealtime();
            recognizer.startListening(intent);
        } catch (Exception e) {
            // Any failure creating or starting the recognizer ends the phrase with
            // service-not-allowed. end also releases the recognizer.
            end(id, "service-not-allowed");
        }
    }

    @JavascriptInterface
    public void abort(int id) {
        // Unlike end, abort sends no event to the page and unmutes at once. With a different or
        // already ended id it still restores sound.
        main.post(() -> {
            // Un appel annulé avant la réponse de la boîte ne doit pas ouvrir le micro ensuite.
            if (awaitingPermission == id) {
                awaitingPermission = 0;
                pendingLanguage = null;
            }
            if (activeId != id) { unmute(); return; }
            activeId = 0;
            release();   // cancel(), jamais stopListening()
            unmute();
        });
    }

    /** Arrête tout, sans rien signaler à la page. */
    void close() {
        // Clearing the pending request makes a later onPermission find id 0 and do nothing.
        awaitingPermission = 0;
        pendingLanguage = null;
        activeId = 0;
        release();
        unmute();
    }

    /** Interrompt l'écoute en cours en signalant « aborted » à la page, puis rend le son. */
    void suspend() {
        int id = activeId;
        if (id != 0) end(id, "aborted");
        // Runs after end, so the delayed unmute that end scheduled is replaced by immediate
        // restoration.
        unmute();
    }
}
