/*
 * Runs the account-added flow end to end. The flow goes from broadcast to receiver, then to the
 * helper service it starts, then to each delete it asks for. Each delete is run through
 * ContentSupportService, and the test checks which catalogue ids were asked for and which files
 * remain. The second test runs under an Austrian German locale.
 */
package com.amazon.providers.contentsupport;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** On the first account registration, installed voices of other languages are deleted. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryAccountAddedHelperServiceTest {
    /**
     * Files placed by setUp; the tests check which of them still exist after the deletes have run.
     */
    private File fonts, ava, oliver, lena;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Only the FONT, OLIVER and LENA rows are given status 1 and available 1; AVA's row is
        // left as the host makes it.
        update(FONT, "status", 1, "available", 1);
        update(OLIVER, "status", 1, "available", 1);
        update(LENA, "status", 1, "available", 1);
        fonts = installed("/fonts/ja/");
        ava = installed("/tts/ivona/ava/");
        oliver = installed("/tts/ivona/oliver/");
        lena = installed("/tts/ivona/lena/");
    }

    /** Sends the broadcast, runs the helper service, then each delete it asks for; returns their ids. */
    private static List<Integer> registerAccount() {
        app().sendBroadcast(new Intent(app(), PrimaryAccountAddedReceiver.class));
        // The broadcast is only delivered once the main looper idles; until then the receiver has
        // not started the helper service, and getNextStartedService would return null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent helper = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(PrimaryAccountAddedHelperService.class, helper).create().startCommand(0, 1);
        List<Integer> deleted = new ArrayList<>();
        // Drains the started-service queue until it returns null. Each entry must be a delete
        // (DELETE extra 3); its CSP_ID is recorded, and the service is run so the file is really
        // removed.
        for (Intent delete; (delete = shadowOf(app()).getNextStartedService()) != null; ) {
            assertEquals(3, delete.getIntExtra(DELETE, 0));
            deleted.add(delete.getIntExtra(CSP_ID, 0));
            Robolectric.buildService(ContentSupportService.class, delete).create().startCommand(0, 1);
        }
        return deleted;
    }

    @Test
    public void firstRegistrationDeletesOtherVoicesOnce() throws Exception {
        assertEquals(Arrays.asList(OLIVER, LENA), registerAccount());
        assertFalse(oliver.exists());
        assertFalse(lena.exists());
        assertTrue(ava.exists());
        assertTrue(fonts.exists());
        // The font pack survives, and its row still reads available 1.
        assertEquals(1, (int) row(FONT).getAsInteger("available"));

        // Lena is put back and marked available, yet the second registration asks for no delete at
        // all: the clean-up happens on the first registration only.
        installed("/tts/ivona/lena/");
        update(LENA, "status", 1, "available", 1);
        assertEquals(Arrays.asList(), registerAccount());
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void voiceOfTheLanguageIsKeptWhenNoneMatchesTheCountry() {
        // No voice matches Austria, so LENA, the German voice, is kept while AVA and OLIVER go, in
        // that order.
        assertEquals(Arrays.asList(AVA, OLIVER), registerAccount());
        assertTrue(lena.exists());
        assertFalse(oliver.exists());
    }
}
