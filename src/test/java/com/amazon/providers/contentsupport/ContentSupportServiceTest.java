/*
 * Drives ContentSupportService in two ways, by start intents carrying a pack id and an optional
 * delete flag and by Messenger requests. It then checks the requests queued on the Host's download
 * manager, the pack rows and any replies. Replies arrive on a Handler on the main looper and are
 * copied into replies, so send() idles that looper before reading them. Message codes used here: 1
 * requests a download, 3 deletes, and 4 and 5 raise and lower the use count. Code 2 gets no
 * immediate reply, but progress and state messages follow when download 1 finishes.
 */
package com.amazon.providers.contentsupport;

import static com.amazon.providers.contentsupport.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.app.LocalAmazonDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Requesting, deleting and counting packs through ContentSupportService. */
@RunWith(RobolectricTestRunner.class)
public class ContentSupportServiceTest {
    private LocalAmazonDownloadManager downloads;
    /**
     * Filled by the requester's handler and cleared by each send().
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger requester = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // A copy is kept because the Looper recycles the delivered Message after handleMessage
            // returns.
            replies.add(Message.obtain(m));
        }
    });

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        downloads = host.downloads;
    }

    private void start(int cspId, int deleteFlag) {
        // CSP_ID carries the row id; DELETE is added only when a nonzero flag is asked for, so
        // plain starts carry no delete extra.
        Intent intent = new Intent(app(), ContentSupportService.class).putExtra(CSP_ID, cspId);
        if (deleteFlag != 0) {
            intent.putExtra(DELETE, deleteFlag);
        }
        Robolectric.buildService(ContentSupportService.class, intent).create().startCommand(0, 1);
    }

    /** Sends a request to the service's Messenger and returns the reply, if any. */
    private Message send(int what, int cspId) throws Exception {
        // A fresh service instance is created and bound for each call, and its binder is wrapped
        // in a Messenger for sending.
        Messenger service = new Messenger(Robolectric.buildService(ContentSupportService.class).create().get()
                .onBind(new Intent()));
        // The pack id goes in arg1, and replyTo points at requester so that replies land in
        // replies.
        Message request = Message.obtain(null, what, cspId, 0);
        request.replyTo = requester;
        replies.clear();
        service.send(request);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.get(0);
    }

    @Test
    public void startIntentRequestsTheDownload() {
        start(OLIVER, 0);
        IAmazonDownloadManager.ARequest request = downloads.getRequests().get(1L);
        // The request has id 1, as the first one enqueued. It downloads from the shipped
        // catalogue's URL into the downloads folder under the pack's name and is tagged with
        // Oliver's id as a string.
        assertEquals("https://content-packs.example/tts/en-GB/oliver.jar", request.getSourceUri().toString());
        assertEquals(new File(ContentSupportUtils.CSS_DIRECTORY, "downloads/oliver.jar").getPath(),
                request.getDestinationUri().getPath());
        assertEquals("3", request.getAppDownloadId());
        assertEquals("Oliver (English (United Kingdom))", request.getTitle());
        // The row moves to status 3 and records download id 1.
        assertEquals(3, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(1, (int) row(OLIVER).getAsInteger("download_id"));
    }

    @Test
    public void messageRequestRepliesWithTheDownloadId() throws Exception {
        update(LENA, "status", 6);
        // 0x10001 blank requests are enqueued first, so Lena's download gets id 0x10002, which
        // needs more than 16 bits.
        for (int i = 0; i < 0x10001; i++) {
            downloads.enqueue(downloads.createRequest(null));
        }
        Message reply = send(1, LENA);
        assertEquals(0, reply.what);
        // The reply splits the id, with the high 16 bits in arg1 and the low 16 bits in arg2:
        // 0x10002 arrives as 1 and 2.
        assertEquals(0x10002, (reply.arg1 << 16) | reply.arg2);
        assertEquals(0x10002, (long) row(LENA).getAsLong("download_id"));
    }

    @Test
    public void downloadsStartOnlyFromAllowedStates() {
        // Indexed by status, with slot 0 unused: only statuses 2, 5, 6 and 8 enqueue a new
        // request.
        int[] allowed = {0, 0, 1, 0, 0, 1, 1, 0, 1};
        for (int status = 1; status <= 8; status++) {
            update(OLIVER, "status", status);
            int before = downloads.getRequests().size();
            start(OLIVER, 0);
            assertEquals("status " + status, allowed[status], downloads.getRequests().size() - before);
        }
    }

    @Test
    public void tooLittleSpaceMarksThePack() {
        // 1000 free blocks of 4096 bytes are less than twice the pack's 2 MiB.
        Host.space(1000);
        // 1000 × 4096 is 4,096,000 bytes, below the 4,194,304 needed, so the service sets status 5
        // and queues nothing.
        start(OLIVER, 0);
        assertEquals(5, (int) row(OLIVER).getAsInteger("status"));
        assertTrue(downloads.getRequests().isEmpty());
    }

    @Test
    public void refusedEnqueueMarksTheDownloadFailed() {
        // An enqueue that answers 0 is treated as refused, and the row then records status 6 and
        // reason 2006.
        shadowOf(app()).setSystemService("amazon_download", new LocalAmazonDownloadManager() {
            @Override
            public long enqueue(ARequest request) {
                return 0;
            }
        });
        start(OLIVER, 0);
        assertEquals(6, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(2006, (int) row(OLIVER).getAsInteger("failure_reason"));
    }

    @Test
    public void requesterHearsStateAndProgress() throws Exception {
        assertNull(send(2, OLIVER));
        File jar = Files.write(Files.createTempFile("oliver", ".jar"), new byte[300]).toFile();
        // Finishing download 1 with a 300-byte file sends the requester a 102 message with 300 of
        // 300 steps, then a 101 message carrying status 8.
        downloads.finish(1, jar, 8, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, replies.get(0).what);
        assertEquals(300, ((Bundle) replies.get(0).obj).getLong("currentSteps"));
        assertEquals(300, ((Bundle) replies.get(0).obj).getLong("totalSteps"));
        assertEquals(101, replies.get(1).what);
        assertEquals(8, ((Bundle) replies.get(1).obj).getInt("status"));
    }

    @Test
    public void deleteRemovesTheInstalledPack() throws Exception {
        File dir = installed("/tts/ivona/oliver/");
        update(OLIVER, "status", 1, "available", 1, "installed_version", 7);
        // Delete flag 3 on a start intent removes the folder at the row's install_location and
        // returns the row to the not-installed values checked below.
        start(OLIVER, 3);
        assertFalse(dir.exists());
        assertEquals(2, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(0, (int) row(OLIVER).getAsInteger("available"));
        assertEquals(0, (int) row(OLIVER).getAsInteger("installed_version"));
        Intent removed = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.amazon.kindle.CONTENT_SUPPORT_REMOVED", removed.getAction());
        assertEquals(OLIVER, removed.getIntExtra("csp_id", 0));
    }

    @Test
    public void deleteFallsBackToTheVersionedFolderAndRefusesPermanentPacks() throws Exception {
        File versioned = installed("/tts/ivona/lena_5");
        // Lena's folder exists only under install_location_with_version, and the delete still
        // finds it; arg2 of 0 reports success.
        update(LENA, "status", 1, "available", 1, "install_location_with_version", "/tts/ivona/lena_5");
        assertEquals(0, send(3, LENA).arg2);
        assertFalse(versioned.exists());

        File ava = installed("/tts/ivona/ava/");
        // Ava is already installed in the shipped catalogue; deleting her is refused with 2007,
        // and her folder and status stay as they were.
        assertEquals(2007, send(3, AVA).arg2);
        assertTrue(ava.exists());
        assertEquals(1, (int) row(AVA).getAsInteger("status"));
    }

    @Test
    public void useCountRisesAndFallsForInstalledPacksOnly() throws Exception {
        send(4, AVA);
        send(4, AVA);
        assertEquals(2, (int) row(AVA).getAsInteger("use_count"));
        send(5, AVA);
        send(5, AVA);
        send(5, AVA);
        // Three decreases after two increases stop at 0, and an increase on Oliver, who is not
        // installed, is ignored.
        assertEquals(0, (int) row(AVA).getAsInteger("use_count"));
        send(4, OLIVER);
        assertEquals(0, (int) row(OLIVER).getAsInteger("use_count"));
    }
}
