/*
 * Drives the TTS engine-switch flow. A broadcast carries a map of unused voice paths by locale and
 * a map of used voices' feature bundles by locale; it goes through TTSEngineSwitchReceiver to the
 * TTSHelperService it starts. The tests then check which paths were deleted, how the catalogue
 * rows changed and which broadcasts followed. setUp builds the OLIVER row first, so it exists
 * before any voice file is placed.
 */
package com.amazon.providers.contentsupport;

import static com.amazon.providers.contentsupport.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/** A TTS engine switch deletes unused voices and records the used ones. */
@RunWith(RobolectricTestRunner.class)
public class TTSHelperServiceTest {

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        // The catalogue is made before the voices are put on disk.
        row(OLIVER);
    }

    /**
     * Builds the feature bundle the engine sends for a used voice: its version, whether it is the
     * language's default, and whether it is a lite voice.
     */
    private static Bundle voice(long version, boolean isDefault, boolean isLite) {
        Bundle features = new Bundle();
        features.putLong("version", version);
        features.putBoolean("is_default_for_lang", isDefault);
        features.putBoolean("is_lite", isLite);
        return features;
    }

    /** The engine's broadcast, through the receiver, to the service the host starts. */
    private static void switchEngine(HashMap<Locale, ArrayList<String>> unused, HashMap<Locale, Bundle> used) {
        Intent broadcast = new Intent(app(), TTSEngineSwitchReceiver.class);
        broadcast.putExtra("unused_voices", unused);
        broadcast.putExtra("used_voices", used);
        // This broadcast is itself recorded, so it sits at index 0 of getBroadcastIntents; any
        // broadcast the helper sends comes after it.
        app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(TTSHelperService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void engineSwitchDeletesUnusedAndRecordsUsedVoices() throws Exception {
        File old = installed("/tts/ivona/lena_2");
        installed("/tts/ivona/oliver_7");
        HashMap<Locale, ArrayList<String>> unused = new HashMap<>();
        unused.put(Locale.GERMANY, new ArrayList<>(Arrays.asList(old.getPath())));
        HashMap<Locale, Bundle> used = new HashMap<>();
        // The locale's variant carries the voice name: en, GB and "oliver" come back below as
        // csp_language "en-GB" and csp_name "oliver".
        used.put(new Locale("en", "GB", "oliver"), voice(7, true, false));
        switchEngine(unused, used);

        assertFalse(old.exists());
        ContentValues oliver = row(OLIVER);
        // The row takes version 7 from the bundle and the folder "/tts/ivona/oliver_7", which
        // holds that version on disk.
        assertEquals(7, (long) oliver.getAsLong("installed_version"));
        assertEquals(1, (int) oliver.getAsInteger("available"));
        assertEquals("/tts/ivona/oliver_7", oliver.getAsString("install_location"));
        // Index 1 is the first broadcast after the engine switch: the whitelist notice for the
        // recorded voice, with csp_type 2.
        Intent whitelist = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals("com.amazon.kindle.WHITELIST_CONTENT_SUPPORT", whitelist.getAction());
        assertEquals(2, whitelist.getIntExtra("csp_type", 0));
        assertEquals("en-GB", whitelist.getStringExtra("csp_language"));
        assertEquals("oliver", whitelist.getStringExtra("csp_name"));
    }

    @Test
    public void outsidePathsLiteAndMissingVoicesAreLeftAlone() throws Exception {
        File outside = new File(ContentSupportUtils.CSS_PARENT_DIR, "elsewhere");
        outside.mkdirs();
        File lena = installed("/tts/ivona/lena_5");
        HashMap<Locale, ArrayList<String>> unused = new HashMap<>();
        // Neither path is deleted. The first climbs out of CSS_DIRECTORY through "..", and the
        // second is CSS_DIRECTORY itself.
        unused.put(Locale.GERMANY, new ArrayList<>(Arrays.asList(ContentSupportUtils.CSS_DIRECTORY + "/../elsewhere",
                ContentSupportUtils.CSS_DIRECTORY.getPath())));
        HashMap<Locale, Bundle> used = new HashMap<>();
        // Lena is on disk at version 5 but is a lite voice; Oliver is a full voice whose folder
        // was never placed.
        used.put(new Locale("de", "DE", "lena"), voice(5, true, true));
        used.put(new Locale("en", "GB", "oliver"), voice(7, true, false));
        switchEngine(unused, used);

        assertTrue(outside.exists());
        assertTrue(lena.exists());
        // Neither voice row is marked available.
        assertEquals(0, (int) row(LENA).getAsInteger("available"));
        assertEquals(0, (int) row(OLIVER).getAsInteger("available"));
        // Only the engine-switch broadcast was sent, so no voice was whitelisted.
        assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
    }
}
