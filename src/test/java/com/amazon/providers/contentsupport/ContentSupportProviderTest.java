/*
 * Exercises the content support provider and DatabaseHelper: the catalogue built from the shipped
 * contentsupport.json, how a newer catalogue file is merged into it, writes and their limits,
 * display names, and id lookup by language. Rows are read and set with Host.row and Host.update,
 * which go through the same provider. Each test therefore sees the provider's own view, starting
 * from the storage the Host rule has reset.
 */
package com.amazon.providers.contentsupport;

import static com.amazon.providers.contentsupport.Host.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The catalogue, its writes and display names through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentSupportProviderTest {
    private ContentResolver resolver;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        resolver = app().getContentResolver();
    }

    @Test
    public void catalogueIsCreatedFromTheShippedFile() {
        // Rows are sorted by _ROWID_ and ids start at 1, so Oliver, with id 3, sits at cursor
        // position 2.
        try (Cursor all = resolver.query(PACKS, new String[] {"name"}, null, null, "_ROWID_")) {
            assertEquals(5, all.getCount());
            all.moveToPosition(OLIVER - 1);
            assertEquals("oliver", all.getString(0));
        }
        ContentValues oliver = row(OLIVER);
        assertEquals("en-GB", oliver.getAsString("language"));
        // The shipped rows start with Oliver at status 2 and not available, while Ava is
        // available; other tests rely on both.
        assertEquals(2, (int) oliver.getAsInteger("status"));
        assertEquals(0, (int) oliver.getAsInteger("available"));
        assertEquals(1, (int) row(AVA).getAsInteger("available"));
        // The database file sits in the content support directory, so Host.clear wipes it between
        // tests.
        assertTrue(new File(ContentSupportUtils.CSS_DIRECTORY, "contentsupport.db").exists());
        assertEquals("vnd.android.cursor.dir/vnd.amazon.contentsupport.content_support_packs", resolver.getType(PACKS));
        assertEquals("vnd.android.cursor.item/vnd.amazon.contentsupport.content_support_packs",
                resolver.getType(ContentUris.withAppendedId(PACKS, 1)));
    }

    @Test
    public void reopeningWithTheSameMasterVersionKeepsTheRows() {
        // These are local changes that a rebuild from the shipped file would lose; after
        // updateDbFromJson(null) reports DATABASE_NOT_UPDATED they are still there.
        update(OLIVER, "use_count", 3, "status", 6);
        DatabaseHelper helper = DatabaseHelper.getInstance(app());
        assertEquals(DatabaseHelper.DATABASE_STATE.DATABASE_NOT_UPDATED, helper.updateDbFromJson(null));
        assertEquals(3, (int) row(OLIVER).getAsInteger("use_count"));
        assertEquals(6, (int) row(OLIVER).getAsInteger("status"));
    }

    @Test
    public void newerCatalogueUpdatesRowsAndMarksInstalledPacks() throws Exception {
        long oliverVersion = row(OLIVER).getAsLong("current_version");
        // Oliver is marked installed at its current version, so the newer entry below gives it
        // status 8.
        update(OLIVER, "status", 1, "installed_version", oliverVersion, "available", 1);
        // lena is installed at a version newer than the file's: her entry is skipped.
        update(LENA, "installed_version", Long.MAX_VALUE);
        // updateDbFromJson reads contentsupport.json from the folder it is given. The
        // DATABASE_UPDATE_AVAILABLE result shows this file's masterVersion counts as newer than
        // the shipped one.
        File dir = Files.createTempDirectory("json").toFile();
        Files.writeString(new File(dir, "contentsupport.json").toPath(), catalogue("2016-01-01T00:00:00Z",
                pack("TTS_VOICE", "en-GB", "oliver", "2016-01-01T00:00:00Z", "NOT_YET_REQUESTED", "o.jar"),
                pack("TTS_VOICE", "de-DE", "lena", "2016-01-01T00:00:00Z", "NOT_YET_REQUESTED", "l.jar"),
                pack("TTS_VOICE", "it-IT", "carla", "2016-01-01T00:00:00Z", "NOT_YET_REQUESTED", "c.jar")));

        DatabaseHelper helper = DatabaseHelper.getInstance(app());
        assertEquals(DatabaseHelper.DATABASE_STATE.DATABASE_UPDATE_AVAILABLE, helper.updateDbFromJson(dir.getPath()));
        ContentValues oliver = row(OLIVER);
        assertEquals(8, (int) oliver.getAsInteger("status"));
        assertTrue(oliver.getAsLong("current_version") > oliverVersion);
        assertEquals("/tts/ivona/oliver/", oliver.getAsString("install_location"));
        // The file gives lena the display name "lena", but the row still says "Lena"; this is how
        // the skipped entry shows.
        assertEquals("Lena", row(LENA).getAsString("display_name"));
        // carla is not in the shipped catalogue, so she is added as row 6, after the five shipped
        // rows.
        assertEquals("carla", row(6).getAsString("name"));
        // The same file again changes nothing.
        assertEquals(DatabaseHelper.DATABASE_STATE.DATABASE_NOT_UPDATED, helper.updateDbFromJson(dir.getPath()));
    }

    @Test
    public void writesGoThroughTheProvider() {
        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("language", "es");
        // Inserting into the collection returns the new row's URI, and with five shipped rows the
        // new id is 6. Inserting into an item URI returns null instead.
        assertEquals(ContentUris.withAppendedId(PACKS, 6), resolver.insert(PACKS, values));
        assertNull(resolver.insert(ContentUris.withAppendedId(PACKS, 6), values));

        ContentValues status = new ContentValues();
        status.put("status", 5);
        Uri oliver = ContentUris.withAppendedId(PACKS, OLIVER);
        // The caller's selection is ANDed with the row.
        assertEquals(0, resolver.update(oliver, status, "status=?", new String[] {"1"}));
        assertEquals(1, resolver.update(oliver, status, "status=?", new String[] {"2"}));
        assertEquals(5, (int) row(OLIVER).getAsInteger("status"));
        assertEquals(2, (int) row(LENA).getAsInteger("status"));
        // Three rows have type 2, so an update on the collection with that selection changes three
        // rows.
        assertEquals(3, resolver.update(PACKS, status, "type=2", null));
    }

    @Test
    public void unsupportedCallsThrow() {
        // Deletion is refused on both the collection URI and the item URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(PACKS, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.delete(ContentUris.withAppendedId(PACKS, 1), null, null));
        Uri unknown = Uri.parse("content://contentsupport/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
        // getType answers null for an unknown URI rather than throwing as the other calls do.
        assertNull(resolver.getType(unknown));
        // getDisplayName throws when the extras have no cspID, and any other method name throws as
        // well.
        assertThrows(IllegalArgumentException.class, () -> resolver.call(PACKS, "getDisplayName", null, new Bundle()));
        assertThrows(IllegalArgumentException.class, () -> resolver.call(PACKS, "other", null, new Bundle()));
    }

    @Test
    public void displayNamesFollowThePackType() {
        // The font pack's name is built from its language, translated into displayLanguage when
        // one is given.
        assertEquals("Japanese font pack", displayName(FONT, null, false));
        assertEquals("Japanisch font pack", displayName(FONT, "de-DE", false));
        // A voice's long form adds its language in brackets, translated by displayLanguage, while
        // shortForm keeps just the name; the dictionary row gets the fallback text.
        assertEquals("Oliver (English (United Kingdom))", displayName(OLIVER, null, false));
        assertEquals("Oliver (Englisch (Vereinigtes Königreich))", displayName(OLIVER, "de", false));
        assertEquals("Oliver", displayName(OLIVER, null, true));
        assertEquals("Unknown content support pack", displayName(DICTIONARY, null, false));
    }

    /**
     * Builds the cspID, displayLanguage and shortForm extras that getDisplayName reads, and
     * returns displayName from the reply; a null language is passed on as a null extra.
     */
    private String displayName(int id, String language, boolean shortForm) {
        Bundle extras = new Bundle();
        extras.putInt("cspID", id);
        extras.putString("displayLanguage", language);
        extras.putBoolean("shortForm", shortForm);
        return resolver.call(PACKS, "getDisplayName", null, extras).getString("displayName");
    }

    @Test
    public void languageFallsBackToShorterTags() {
        SQLiteDatabase db = DatabaseHelper.getInstance(app()).getReadableDatabase();
        // getID(db, type, language, name) finds the row. en-AU still finds Oliver, whose language
        // is en-GB, and the type 1 font pack is found for ja-JP with any name. No Spanish voice
        // exists, so that lookup gives -1.
        assertEquals(OLIVER, ContentSupportUtils.getID(db, 2, "en-GB", "oliver"));
        assertEquals(OLIVER, ContentSupportUtils.getID(db, 2, "en-AU", "oliver"));
        assertEquals(FONT, ContentSupportUtils.getID(db, 1, "ja-JP", "any"));
        assertEquals(-1, ContentSupportUtils.getID(db, 2, "es-ES", "oliver"));
        // The resolver form of getID matches Ava for a tag with a private-use suffix, and it
        // answers 0 rather than -1 when nothing matches.
        assertEquals(AVA, ContentSupportUtils.getID(resolver, 2, "en-US-x-one", "ava"));
        assertEquals(0, ContentSupportUtils.getID(resolver, 2, "en-AU", "ava"));
    }

    @Test
    public void enumStringsMapToCodes() {
        assertEquals(2, ContentSupportUtils.stringToType("TTS_VOICE"));
        assertEquals(6, ContentSupportUtils.stringToStatus("DOWNLOAD_FAILED"));
        // Numeric strings count as codes when they are in range. 9 is out of range and gives 0, as
        // do partly numeric strings and unknown names, and statusToString(9) gives "??".
        assertEquals(3, ContentSupportUtils.stringToStatus("3"));
        assertEquals(0, ContentSupportUtils.stringToStatus("9"));
        assertEquals(0, ContentSupportUtils.stringToStatus("3x"));
        assertEquals(0, ContentSupportUtils.stringToStatus("installed"));
        assertEquals("??", ContentSupportUtils.statusToString(9));
    }
}
