/*
 * Supplies the device pieces the tests need and resets them around each test as a JUnit rule.
 * before() empties the content support storage, registers a fresh LocalAmazonDownloadManager under
 * "amazon_download" and sets the free space; after() empties the storage again. Static helpers
 * read and write pack rows through the app's provider, create install folders, build catalogue
 * JSON text and write jars. A jar is signed with a key from the test resources when an alias is
 * given.
 */
package com.amazon.providers.contentsupport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.amazon.android.app.ContentSupportPacks;
import com.amazon.android.app.LocalAmazonDownloadManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/** The host's part in the tests: the device's storage, download manager and data. */
final class Host extends ExternalResource {
    /** Row ids of the shipped contentsupport.json's packs. */
    static final int FONT = 1, AVA = 2, OLIVER = 3, LENA = 4, DICTIONARY = 5;
    /**
     * The provider's collection URI; item URIs are built from it with ContentUris.withAppendedId.
     */
    static final Uri PACKS = ContentSupportPacks.CONTENT_SUPPORT_URI;
    /**
     * Intent extra keys that ContentSupportService reads for the pack id and the delete flag.
     */
    static final String CSP_ID = "com.amazon.providers.contentsupport.CSP_ID";
    static final String DELETE = "com.amazon.providers.contentsupport.DELETE_SUPPORT_PACK";
    /**
     * Password for the PKCS12 store and for the key entries inside it.
     */
    private static final char[] STORE_PASSWORD = "contentsupport".toCharArray();

    /** The device's download manager, registered for each test. */
    LocalAmazonDownloadManager downloads;

    /** Empties the secured storage, registers the download manager and gives the disk 2 GiB. */
    @Override
    protected void before() throws IOException {
        // Clearing first also removes the catalogue database, so each test starts from rows built
        // from the shipped file, as ContentSupportProviderTest expects.
        clear();
        downloads = new LocalAmazonDownloadManager();
        shadowOf(app()).setSystemService("amazon_download", downloads);
        // 1<<19 free blocks of 4096 bytes is 2 GiB, well above the space the download checks in
        // these tests ask for.
        space(1 << 19);
    }

    /** Leaves the secured storage empty for the next test or the app's own start. */
    @Override
    protected void after() {
        try {
            clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void clear() throws IOException {
        try (Stream<Path> files = Files.walk(ContentSupportUtils.CSS_PARENT_DIR.toPath())) {
            // Reverse path order visits children before their folder, so each folder is already
            // empty when its turn comes; the top folder itself is kept.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile)
                    .filter(f -> !f.equals(ContentSupportUtils.CSS_PARENT_DIR)).forEach(File::delete);
        }
    }

    static void space(int freeBlocks) {
        // Total blocks stay at 1<<20; only the free and available counts change, and both are set
        // to freeBlocks.
        ShadowStatFs.registerStats(ContentSupportUtils.CSS_PARENT_DIR, 1 << 20, freeBlocks, freeBlocks);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ContentValues row(int id) {
        try (Cursor c = app().getContentResolver().query(ContentUris.withAppendedId(PACKS, id), null, null,
                null, null)) {
            // Assumes the row exists: for a missing id moveToFirst fails, and copying from the
            // empty cursor throws.
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /** Sets the columns and values given in turn on pack id. */
    static void update(int id, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Each value is stored as its string form, so Long.MAX_VALUE is sent as
            // "9223372036854775807"; an argument list of odd length throws on the missing last
            // value.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        app().getContentResolver().update(ContentUris.withAppendedId(PACKS, id), values, null, null);
    }

    /** A folder inside the content support directory, holding one file. */
    static File installed(String path) throws IOException {
        File dir = new File(ContentSupportUtils.CSS_DIRECTORY, path);
        dir.mkdirs();
        // The one-byte file makes the folder non-empty, so a delete has contents to remove.
        Files.write(new File(dir, "data.bin").toPath(), new byte[] {1});
        return dir;
    }

    static String pack(String type, String language, String name, String currentVersion, String status,
                       String sourceUrl) {
        // Every entry has an empty installed_version, size 1024, a display_name equal to name, and
        // the install_location /tts/ivona/<name>/.
        return "{\"type\":\"" + type + "\",\"language\":\"" + language + "\",\"name\":\"" + name
                + "\",\"display_name\":\"" + name + "\",\"installed_version\":\"\",\"current_version\":\""
                + currentVersion + "\",\"status\":\"" + status + "\",\"size\":1024,\"source_url\":\""
                + sourceUrl + "\",\"install_location\":\"/tts/ivona/" + name + "/\"}";
    }

    static String catalogue(String masterVersion, String... packs) {
        // dtdVersion is fixed; only masterVersion and the list of packs vary.
        return "{\"dtdVersion\":\"2015-01-01T00:00:00Z\",\"masterVersion\":\"" + masterVersion
                + "\",\"supportPacks\":[" + String.join(",", packs) + "]}";
    }

    /** Writes a jar of the given entry names and texts, signed with the key alias unless null. */
    static File jar(File file, String alias, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        // Unsigned jars are written straight to file. Signed ones go to a temp file first, because
        // the signer reads one zip and writes another.
        File unsigned = alias == null ? file : File.createTempFile("unsigned", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned))) {
            // The arguments alternate name and text, and each entry's text is written as UTF-8.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new JarEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        if (alias != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Host.class.getResourceAsStream("/signing.p12")) {
                store.load(in, STORE_PASSWORD);
            }
            // The alias picks the signing key, so "contentsupport" and "foreign" give different
            // certificates from the one store.
            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) store.getEntry(alias,
                    new KeyStore.PasswordProtection(STORE_PASSWORD));
            try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(file)) {
                new JarSigner.Builder(key).build().sign(zip, out);
            }
            // Only the temp copy is deleted; file now holds the signed jar.
            unsigned.delete();
        }
        return file;
    }
}
