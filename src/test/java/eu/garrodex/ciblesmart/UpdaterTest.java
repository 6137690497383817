/*
 * Tests the in-app update: the check at launch offers a newer version from the site's version.json
 * in an "Update available" dialog; accepting asks once for the unknown-sources permission, then
 * creates a PackageInstaller session whose status comes back as an ACTION_INSTALL intent. Failing
 * downloads, from another host, with another SHA-256 or on an HTTP error, must show the FAILED
 * toast, write to the journal, create no session, and be offered again on the next forced check.
 * Dialogs are found by polling for the newest shown one with a given title.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import eu.garrodex.ciblesmart.stubs.SiteStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule public TemporaryFolder site = new TemporaryFolder();

    /** Waits for a shown dialog with this title, other than the one given. */
    static AlertDialog awaitDialog(String title, AlertDialog... not) throws Exception {
        // Polls until the newest alert dialog is showing, has this title and is not the excluded
        // one, then returns the newest dialog.
        assertTrue(App.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The excluded dialog lets a test prove a re-offer is a new dialog, not the one
            // already seen.
            return d != null && d.isShowing() && (not.length == 0 || d != not[0])
                    && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static final String OFFER = "Update available";

    static void click(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        // Used as a settle step after the click, before the test checks its effects.
        App.await(() -> true);
    }

    static final String FAILED = "Update failed, it will be offered again.";

    /** Serves a version.json whose url and sha256 are given, beside the real package file. */
    void serveVersion(String url, String sha) throws Exception {
        // Copies the real package file beside a version.json for versionCode 2, version 1.1, with
        // the given url and sha256, then serves this folder.
        File app = site.newFolder("app");
        Files.copy(new File("stubs/site/app/cible-smart-1.1.apk").toPath(), new File(app, "cible-smart-1.1.apk").toPath());
        Files.write(new File(app, "version.json").toPath(), ("{\"versionCode\":2,\"version\":\"1.1\",\"url\":\""
                + url + "\",\"sha256\":\"" + sha + "\"}").getBytes("UTF-8"));
        SiteStub.serve(site.getRoot());
    }

    @Test
    public void newerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        MainActivity act = c.get();
        AlertDialog offer = awaitDialog(OFFER);
        String text = shadowOf(offer).getMessage().toString();
        // The message starts with name, version and size in MB, a blank line, then the release
        // notes.
        assertTrue(text.startsWith("Cible Smart 1.1 (0.1 MB)\n\nFixes and new boards."));
        click(offer, DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = awaitDialog("One-time permission");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        // Install permission is granted, then the return from the settings screen is delivered
        // with REQ_UNKNOWN_SOURCES to resume the update.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        act.onActivityResult(Updater.REQ_UNKNOWN_SOURCES, Activity.RESULT_OK, null);
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        // One session exists; marking it successful makes the installer report back.
        assertEquals(1, installer.getAllSessions().size());
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        App.await(() -> true);
        Intent status = shadowOf(act).getNextStartedActivity();
        assertEquals(Updater.ACTION_INSTALL, status.getAction());
        // Delivering the status intent with STATUS_SUCCESS to the running activity logs "mise à
        // jour installée".
        c.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(App.journal(act).contains("mise à jour installée"));
    }

    @Test
    public void laterOffersItAgainAtTheNextCheck() throws Exception {
        MainActivity act = App.launch(null).get();
        AlertDialog offer = awaitDialog(OFFER);
        // After "Later", a non-forced check 300 ms on shows nothing new, while a forced check
        // shows a fresh offer.
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        act.updater.check(false);
        Thread.sleep(300);
        App.await(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offer);
        act.updater.check(true);
        assertNotSame(offer, awaitDialog(OFFER, offer));
    }

    void downloadFails(String url, String sha) throws Exception {
        MainActivity act = App.launch(null).get();
        // The launch offer is dismissed first, so the offer awaited next comes from the
        // version.json served below.
        click(awaitDialog(OFFER), DialogInterface.BUTTON_NEGATIVE);
        serveVersion(url, sha);
        act.updater.check(true);
        AlertDialog offer = awaitDialog(OFFER);
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(App.journal(act).contains("téléchargement de la mise à jour"));
        assertEquals(0, act.getPackageManager().getPackageInstaller().getAllSessions().size());
        act.updater.check(true);
        assertNotSame(offer, awaitDialog(OFFER, offer));
    }

    @Test
    public void downloadFromAForeignHostIsRefused() throws Exception {
        // A host other than the one the other failure cases use, which the updater refuses to
        // download from.
        downloadFails("https://www.site-officiel.example/app/cible-smart-1.1.apk", "");
    }

    @Test
    public void packageWithAnotherSha256IsRefused() throws Exception {
        // "00" cannot match the real file's SHA-256.
        downloadFails("https://www.club-target.example/app/cible-smart-1.1.apk", "00");
    }

    @Test
    public void downloadHttpErrorIsAFailure() throws Exception {
        // No such file is served, so the download gets an HTTP error.
        downloadFails("https://www.club-target.example/app/absent.apk", "");
    }

    @Test
    public void installStatusFailureIsLoggedAndUserActionShowsAndroidsScreen() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        // On STATUS_PENDING_USER_ACTION the app starts the intent passed in EXTRA_INTENT,
        // Android's confirm screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        c.newIntent(new Intent(Updater.ACTION_INSTALL)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
        // STATUS_FAILURE_CONFLICT, whose value 5 shows in the journal line with the message, gives
        // the "Update not installed." toast and does not make the WebView load the install intent.
        c.newIntent(new Intent(Updater.ACTION_INSTALL)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures"));
        assertEquals("Update not installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(App.journal(c.get()).contains("installation refusée (statut 5) : signatures"));
        assertFalse(shadowOf(c.get().web).getLastLoadedUrl().contains("INSTALL"));
    }
}
