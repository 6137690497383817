/*
 * Diagnostic entries are built as one JSON line each, queued in a shared static list, and appended
 * to the app's private files directory by flushSoon. A main-thread Handler schedules that write 2
 * seconds after the latest log call. Each new entry cancels and reposts the same task, so a burst
 * of entries is written once, after it goes quiet. Before init, log only queues entries, and
 * flushSoon returns at once while file is null. crash turns a Throwable into an entry whose detail
 * is its stack trace. Every access to the queue holds the class lock.
 */
package eu.garrodex.ciblesmart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Journal de diagnostic de l'appli : chaque entrée est gardée puis écrite, une ligne JSON chacune,
 * dans le stockage de l'appli (journal.txt), peu après ; flushSoon l'écrit tout de suite.
 * Rien ne part sur le réseau.
 */
final class AppLog {

    static final String FICHIER = "journal.txt";
    private static final long DELAI_MS = 2000;
    /**
     * Entries not yet on disk, in arrival order. The list is cleared only after the write loop
     * finishes; if an exception ends the loop, every entry stays queued for the next flush.
     */
    private static final List<String> pending = new ArrayList<>();
    /**
     * A single shared instance, so that removeCallbacks in log can find and cancel the earlier
     * posting of the same task.
     */
    private static final Runnable flush = AppLog::flushSoon;
    private static File file;
    private static Handler main;

    private AppLog() {
    }

    /**
     * The Handler is bound to the main looper, so the delayed write runs on the main thread
     * whichever thread called log.
     */
    static synchronized void init(Context c) {
        file = new File(c.getApplicationContext().getFilesDir(), FICHIER);
        main = new Handler(Looper.getMainLooper());
    }

    static void log(String level, String category, String message, String detail, String url) {
        // Any exception while building or queuing an entry drops that entry without a trace. A
        // null url is stored as an empty string.
        try {
            String e = new JSONObject().put("t", System.currentTimeMillis()).put("level", level)
                    .put("cat", category).put("msg", message).put("detail", detail)
                    .put("url", url == null ? "" : url).toString();
            synchronized (AppLog.class) {
                pending.add(e);
                // Before init the entry stays queued with no write scheduled. It reaches disk at
                // the first flush after init.
                if (main == null) return;
                // Debounce: with calls at 0 ms and 1500 ms, the first posting is removed and a
                // single write runs at about 3500 ms.
                main.removeCallbacks(flush);
                main.postDelayed(flush, DELAI_MS);
            }
        } catch (Exception ignored) { }
    }

    /** Écrit tout de suite les entrées en attente. */
    static synchronized void flushSoon() {
        // A call before init, or with nothing queued, opens no file.
        if (file == null || pending.isEmpty()) return;
        // The true argument opens the file in append mode, so earlier entries are kept.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (String e : pending) out.write((e + "\n").getBytes(StandardCharsets.UTF_8));
            pending.clear();
        } catch (Exception ignored) { }
    }

    static void crash(String category, Throwable e) {
        StringWriter pile = new StringWriter();
        e.printStackTrace(new PrintWriter(pile));
        // The message is the Throwable's toString, and the full trace goes into detail.
        log("crash", category, String.valueOf(e), pile.toString(), "");
    }
}
