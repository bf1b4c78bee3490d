/*
 * Follows the manifest cycle from a boot broadcast. The broadcast starts
 * ContentSupportManifestDownloadService, which schedules a download of a signed catalogue jar
 * through the registered download manager. Tests advance the main looper's clock to reach the
 * scheduled times, finish the download with LocalAmazonDownloadManager.finish, and then check the
 * catalogue row, the notifications and any leftover files. A pre-production file on external
 * storage changes the delay and the URL, and a failed download is rescheduled.
 */
package com.amazon.providers.contentsupport;

import static com.amazon.providers.contentsupport.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.amazon.android.app.LocalAmazonDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The boot broadcast leads to periodic manifest downloads that refresh the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ContentSupportManifestDownloadServiceTest {
    /**
     * %s takes a hex segment that differs between normal and pre-production mode; the tests
     * compare it exactly as given.
     */
    private static final String MANIFEST_URL = "http://content-cdn.example/eink/%s/contentsupport.jar";
    private LocalAmazonDownloadManager downloads;
    private final File destination = new File(ContentSupportUtils.CSS_PARENT_DIR, "contentsupport.jar");

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        downloads = host.downloads;
        // Marks Oliver as installed at its current version, so a manifest with a newer version
        // turns it into an update (status 8).
        update(OLIVER, "status", 1, "available", 1, "installed_version", row(OLIVER).getAsLong("current_version"));
    }

    private void startFromBoot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run so it can start the service. Robolectric does not run started
        // services by itself, so the started intent is taken from the shadow and run by hand.
        idle(Duration.ZERO);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ContentSupportManifestDownloadService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ContentSupportManifestDownloadService.class, started).create().startCommand(0, 1);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private File manifest(String alias) throws Exception {
        // Writes a temp jar holding a catalogue with only Oliver in it, signed with the given
        // alias. "contentsupport" verifies and "foreign" does not; the status 8 in the first test
        // shows this entry is newer than the installed version.
        return Host.jar(Files.createTempFile("manifest", ".jar").toFile(), alias, "contentsupport.json",
                catalogue("2016-01-01T00:00:00Z", pack("TTS_VOICE", "en-GB", "oliver", "2016-01-01T00:00:00Z",
                        "NOT_YET_REQUESTED", "tts/en-GB/oliver.jar")));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newerManifestMarksUpdatesAndNotifies() throws Exception {
        startFromBoot();
        // Nine minutes pass with no request and the tenth brings the first one, so the first
        // download is set for ten minutes after boot.
        idle(Duration.ofMinutes(9));
        assertTrue(downloads.getRequests().isEmpty());
        idle(Duration.ofMinutes(1));
        assertEquals(String.format(MANIFEST_URL, "b85ca229c1e7826b0e5eab8be568e3d5"),
                downloads.getRequests().get(1L).getSourceUri().toString());
        assertEquals(destination.getPath(), downloads.getRequests().get(1L).getDestinationUri().getPath());

        // Completing request 1 with the signed manifest refreshes the catalogue at once.
        downloads.finish(1, manifest("contentsupport"), 8, 0);
        assertEquals(8, (int) row(OLIVER).getAsInteger("status"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Voice updates are available",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(R.drawable.ic_settings_kindle_amazon_dark, notification.getSmallIcon().getResId());
        // The downloaded jar and the json folder unpacked from it are both removed after
        // processing.
        assertFalse(destination.exists());
        assertFalse(new File(ContentSupportUtils.CSS_PARENT_DIR, "json").exists());
        // The next download comes a week later, between midnight and 3 am.
        idle(Duration.ofDays(7).plusHours(3));
        // After a week and three hours the request map holds two entries; the second is the next
        // scheduled manifest download.
        assertEquals(2, downloads.getRequests().size());
    }

    @Test
    public void testModeFileSetsTimeAndTagAndFailuresReschedule() throws Exception {
        File testFile = new File(Environment.getExternalStorageDirectory(), "ENABLE_CSS_PRE_PROD");
        testFile.getParentFile().mkdirs();
        // A first line of "2 pre-prod" moves the first download to two minutes after boot and
        // picks a different URL segment, as the assertions below show.
        Files.writeString(testFile.toPath(), "2 pre-prod\n");
        startFromBoot();
        idle(Duration.ofMinutes(1));
        assertTrue(downloads.getRequests().isEmpty());
        idle(Duration.ofMinutes(1));
        assertEquals(String.format(MANIFEST_URL, "628c7c87ccb4bf572f09cf1290f033ed"),
                downloads.getRequests().get(1L).getSourceUri().toString());

        // Failing request 1 with status 16, reason 1006 and no file leads to a new request within
        // two minutes.
        downloads.finish(1, null, 16, 1006);
        idle(Duration.ofMinutes(2));
        assertEquals(2, downloads.getRequests().size());
    }

    @Test
    public void unverifiedManifestLeavesTheCatalogue() throws Exception {
        long version = row(OLIVER).getAsLong("current_version");
        startFromBoot();
        idle(Duration.ofMinutes(10));
        // A manifest signed under the wrong alias is discarded. The row keeps status 1 and its
        // version and nothing is notified, yet the downloaded file is still deleted.
        downloads.finish(1, manifest("foreign"), 8, 0);
        assertEquals(1, (int) row(OLIVER).getAsInteger("status"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(destination.exists());
        assertEquals(version, (long) row(OLIVER).getAsLong("current_version"));
    }
}
