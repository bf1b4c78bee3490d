/*
 * Drives the download manager's completion and status callbacks on the service and checks what
 * they leave behind: the extracted files, Oliver's catalogue row and the broadcasts. Each install
 * test builds a jar with Host.jar. complete() then reports that jar as finished, runs the
 * installer work held on the paused background executor, and lets the main looper deliver what
 * that work posts. The last test calls the installer directly to get its refusal codes.
 */
package com.amazon.providers.contentsupport;

import static com.amazon.android.app.LocalAmazonDownloadManager.status;
import static com.amazon.providers.contentsupport.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;

/** The download manager's callbacks install a downloaded pack. */
@RunWith(RobolectricTestRunner.class)
public class AmzCallbackServiceTest {
    /**
     * Holds AsyncTask work until runAll is called, so each test decides when the install runs
     * instead of it running on its own thread.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private AmzCallbackService service;
    private File download;
    private File voiceDir;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // This must come before the service is built, so that any task the service starts lands on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        service = Robolectric.buildService(AmzCallbackService.class).create().get();
        download = new File(ContentSupportUtils.CSS_DIRECTORY, "downloads/oliver.jar");
        // The expected install folder is read from Oliver's row rather than written out here, so
        // it follows whatever versioned path the catalogue holds.
        voiceDir = new File(ContentSupportUtils.CSS_DIRECTORY, row(OLIVER).getAsString("install_location_with_version"));
    }

    /**
     * Reports download 1, tagged "3" (Oliver's row id) as the app download id, as finished at the
     * jar's file URI with the given status and reason. The order matters: runAll executes the
     * queued install, and only then does idling the main looper deliver anything that work posted
     * to the main thread.
     */
    private void complete(int translatedStatus, int reason) {
        service.onDownloadComplete(1, "3", status(translatedStatus, reason), "file://" + download.getPath(), 0);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedPackIsInstalled() throws Exception {
        // The jar is signed with the key alias the installer accepts and holds two entries, given
        // as pairs of name and text.
        Host.jar(download, "contentsupport", "voice.dat", "oliver", "lexicon/en.dat", "words");
        complete(8, 0);
        assertEquals("words", Files.readString(new File(voiceDir, "lexicon/en.dat").toPath()));
        // The signature folder that the signer writes is not copied into the install.
        assertFalse(new File(voiceDir, "META-INF").exists());
        assertFalse(download.exists());
        assertEquals(1, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(1, (int) row(OLIVER).getAsInteger("available"));
        assertEquals(row(OLIVER).getAsLong("current_version"), row(OLIVER).getAsLong("installed_version"));
        // download_id returns to 0 once the pack is installed.
        assertEquals(0, (int) row(OLIVER).getAsInteger("download_id"));
        Intent installed = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.amazon.kindle.CONTENT_SUPPORT_INSTALLED", installed.getAction());
        assertEquals(OLIVER, installed.getIntExtra("csp_id", 0));
        assertEquals(2, installed.getIntExtra("csp_type", 0));
        assertEquals("en-GB", installed.getStringExtra("csp_language"));
        assertEquals("oliver", installed.getStringExtra("csp_name"));
    }

    @Test
    public void foreignPackIsRefused() throws Exception {
        // The same content is signed under a different alias, so its certificate does not match
        // the one the app expects.
        Host.jar(download, "foreign", "voice.dat", "oliver");
        complete(8, 0);
        assertFalse(voiceDir.exists());
        assertEquals(6, (int) row(OLIVER).getAsInteger("status"));
        // 2005 is also the code the installer returns for an unsigned jar in the last test.
        assertEquals(2005, (int) row(OLIVER).getAsInteger("failure_reason"));
        Intent failed = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.amazon.kindle.CONTENT_SUPPORT_INSTALL_FAILED", failed.getAction());
        assertEquals(2005, failed.getIntExtra("failure_reason", 0));
    }

    @Test
    public void failedDownloadKeepsItsReason() {
        // No jar exists here; the reason 1006, handed in with status 16, is copied unchanged to
        // the row and to the broadcast.
        complete(16, 1006);
        assertEquals(6, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(1006, (int) row(OLIVER).getAsInteger("failure_reason"));
        assertEquals(1006, shadowOf(app()).getBroadcastIntents().get(0).getIntExtra("failure_reason", 0));
    }

    @Test
    public void statusUpdatesTrackTheDownload() {
        // Each pair is a download manager status and the row status it should produce: 1 gives 4,
        // 2 gives 3, and 4 gives 4. Oliver is reset to 2 between the two calls, so the second
        // assertion shows that onDownloadComplete, given these statuses, sets the row just as
        // onStatusUpdate does.
        int[][] statusToRow = {{1, 4}, {2, 3}, {4, 4}};
        for (int[] expected : statusToRow) {
            service.onStatusUpdate(1, "3", status(expected[0], 0), null, 0);
            assertEquals(expected[1], (int) row(OLIVER).getAsInteger("status"));
            update(OLIVER, "status", 2);
            service.onDownloadComplete(1, "3", status(expected[0], 0), null, 0);
            assertEquals(expected[1], (int) row(OLIVER).getAsInteger("status"));
        }
    }

    @Test
    public void installerRefusesUnsignedMissingAndEscapingJars() throws Exception {
        Certificate cert;
        try (InputStream in = app().getAssets().open("amz.rsa")) {
            // The certificate that packs must be signed with, read from the app's amz.rsa asset.
            cert = ContentSupportPackInstaller.getFirstCertificate(in);
        }
        File dest = new File(ContentSupportUtils.CSS_DIRECTORY, "pack");
        File unsigned = Host.jar(new File(dest.getParentFile(), "unsigned.jar"), null, "a.txt", "a");
        assertEquals(2005, ContentSupportPackInstaller.install(unsigned.getPath(), dest.getPath(), cert, null));
        // dest plus ".jar" is never created, so this is the missing-file case, which gives 2003.
        assertEquals(2003, ContentSupportPackInstaller.install(dest.getPath() + ".jar", dest.getPath(), cert, null));
        File escaping = Host.jar(new File(dest.getParentFile(), "escaping.jar"), "contentsupport", "../escaped.txt", "x");
        // An entry named ../escaped.txt would land beside dest; the installer returns 2004, and
        // the check below confirms nothing was written there.
        assertEquals(2004, ContentSupportPackInstaller.install(escaping.getPath(), dest.getPath(), cert, null));
        assertFalse(new File(dest.getParentFile(), "escaped.txt").exists());
    }
}
