package com.amazon.providers.contentsupport;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.amazon.android.app.ContentSupportPacks;
import com.amazon.android.os.AmazonEnvironment;
import com.amazon.ebook.util.text.LanguageTag;
import com.amazon.ebook.util.text.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

class ContentSupportUtils {

    public static String TAG = ContentSupportUtils.class.getSimpleName();

    /** Secured storage directory holding the content support directory. */
    static final File CSS_PARENT_DIR = AmazonEnvironment.getSecuredStorageDirectory();
    static final File CSS_DIRECTORY = new File(CSS_PARENT_DIR, "com.amazon.providers.contentsupport");

    /** tts voice dir */
    static final String TTS_FILE_INSTALL_PATH = CSS_DIRECTORY.getAbsolutePath() + "/tts/ivona/";

    private static final String[] TYPE_STRINGS = { "??", "FONT_PACK", "TTS_VOICE", "DICTIONARY" };
    private static final String[] STATUS_STRINGS = { "??", "INSTALLED", "NOT_YET_REQUESTED",
            "DOWNLOAD_IN_PROGRESS", "DOWNLOAD_SUSPENDED", "NOT_ENOUGH_SPACE", "DOWNLOAD_FAILED", "DOES_NOT_EXIST" };

    /**
     * Converts a given type string into integer.
     */
    public static int stringToType(String type) {
        return stringToEnum(type, TYPE_STRINGS);
    }

    /**
     * Converts a given status string into integer.
     */
    public static int stringToStatus(String status) {
        return stringToEnum(status, STATUS_STRINGS);
    }

    /**
     * Converts constant value for status code to a string.
     */
    public static String statusToString(int status) {
        return enumToString(status, STATUS_STRINGS);
    }

    /**
     * Converts enum string to corresponding integer. *
     */
    private static int stringToEnum(String enumString, String[] strings) {
        // First, assume enumString is a string value
        for (int i = 1; i < strings.length; i++) {
            // Names match case-sensitively. Index 0 ("??") is never matched by name, so it only
            // serves as the "unknown" result. enumString must be non-null and non-empty.
            if (enumString.equals(strings[i]))
                return i;
        }
        // then assume it might be the digit.
        if (Character.isDigit(enumString.charAt(0))) {
            try {
                int i = Integer.parseInt(enumString);
                // A numeric string maps to itself only within 1..length-1. For example, "3" gives
                // 3 for statuses, while "0", "9" or "3x" give 0.
                if (0 < i && i < strings.length)
                    return i;
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }
        // if all fails, then return default value
        return 0;
    }

    /**
     * Converts enum int code to the corresponding string. *
     */
    private static String enumToString(int enumInt, String[] strings) {
        // A code at or beyond the table length maps to "??".
        return (enumInt < strings.length) ? strings[enumInt] : strings[0];
    }

    public static long parseDateString(String value) {

        long dateInMs = 0;
        // Returns 0 for null, empty or unparseable input, so callers cannot tell a failed parse
        // from time 0.
        if (TextUtils.isEmpty(value)) {
            return dateInMs;
        }

        Time t = new Time();
        try { // try RFC3339 format. YYYY-MM-DDTHH:MM:SSZ
            // RFC 3339 is tried first, and Time.parse is used only when that throws.
            t.parse3339(value);
            dateInMs = t.toMillis(true);
        } catch (TimeFormatException ex) { // fall back to Time.parse()
            Log.e(TAG, "TimeFormatException exception while parsing: " + value, ex);
            try {
                t.parse(value);
                dateInMs = t.toMillis(true);
            } catch (TimeFormatException ex2) {
                Log.e(TAG, "TimeFormatException while parsing: " + value, ex2);
            }
        }
        return dateInMs;
    }

    public final static long copyStream(InputStream is, OutputStream os, int bufferSize, boolean flush)
            throws IOException {
        long total;
        byte[] bytes;
        int count;
        total = 0L;
        // Any non-negative size is used as given, and a negative size falls back to 16384. With
        // size 0, read(bytes) returns 0 every time, so copying goes one byte at a time through the
        // single-byte path.
        bytes = new byte[bufferSize >= 0 ? bufferSize : 16384];
        do {
            count = is.read(bytes);
            if (count == -1) {
                return total;
            } else {
                // A read of zero bytes does not end the loop. One blocking single-byte read is
                // made instead, and the copy ends only when a read returns -1.
                if (count == 0) {// nothing read into the buffer; fall back
                                 // to reading a single byte
                    count = is.read();
                    if (count < 0) {
                        break;
                    } else {
                        os.write(count);
                        // With flush true, the output is flushed after every write, not just once
                        // at the end.
                        if (flush) {
                            os.flush();
                        }
                        total++;
                        continue;// the do block
                    }
                }// count==0
            }// count!=-1
            os.write(bytes, 0, count);
            if (flush) {
                os.flush();
            }
            total += count;
        } while (true);
        return total;
    }

    public final static long copyStream(InputStream is, OutputStream os) throws IOException {
        return copyStream(is, os, 16384, true);
    }

    /**
     * A failed close is logged and not rethrown, and the remaining items are still closed. A null
     * array or null elements are skipped.
     */
    public static void close(String LOG_TAG, Closeable... closeable) {
        if (closeable == null) {
            return;
        }
        for (Closeable c : closeable) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Error closing closeable. Message: " + (ex == null ? "<none>" : ex.getMessage()));
                }
            }
        }
    }

    public static void close(String LOG_TAG, ZipFile... closeable) {
        if (closeable == null) {
            return;
        }
        for (ZipFile c : closeable) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Error closing zip file. Message: " + (ex == null ? "<none>" : ex.getMessage()));
                }
            }
        }
    }

    static boolean delDirs(File dir) {
        boolean status = false;

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                if (f.isDirectory()) {
                    status = delDirs(f);
                } else {
                    Log.d(TAG, "   deleting file" + f.getAbsolutePath());
                    status = f.delete();
                }
                if (!status) {
                    Log.e(TAG, "Failed deletion of: " + f.getAbsolutePath());
                }
            }
        } else {
            // When given a plain file, the method deletes just that file.
            Log.i(TAG, "   ==> File passed instead of dir for deletion ");
            Log.i(TAG, "   Deleting ==> " + dir.getAbsolutePath());
        }
        Log.d(TAG, "Delete Directory: " + dir.getAbsolutePath());
        // The returned status reflects only this final delete. Failures on children are logged but
        // do not change the result. A directory still holding an undeleted child cannot be
        // removed, so that case also returns false here.
        status = dir.delete();
        if (!status) {
            Log.e(TAG, "Failed deletion of: " + dir.getAbsolutePath());
        }
        return status;
    }

    public static long getSingleInteger(ContentResolver cr, int cspID, String colName) {
        // Throws ClassCastException if the column holds a string.
        return (Long) getSingleValue(cr, cspID, colName);
    }

    public static String getSingleString(ContentResolver cr, int cspID, String colName) {
        return (String) getSingleValue(cr, cspID, colName);
    }

    public static Object getSingleValue(ContentResolver cr, int cspID, String colName) {
        Cursor c = getSingleRecord(cr, cspID, new String[] { colName });
        try {
            // Only integer and string columns are supported. NULL, float and blob values throw,
            // and the cursor is closed in every case.
            if (c.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                return new Long(c.getLong(0));
            } else if (c.getType(0) == Cursor.FIELD_TYPE_STRING) {
                return c.getString(0);
            } else {
                throw new RuntimeException("getSingleValue(): Unexpected type for " + colName + ": " + c.getType(0));
            }
        } finally {
            c.close();
        }
    }

    public static ContentValues getMultipleValues(ContentResolver cr, int cspID, String[] columnNames) {
        Cursor c = getSingleRecord(cr, cspID, columnNames);
        ContentValues result;
        try {
            result = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    result.put(columnNames[i], c.getLong(i));
                } else if (c.getType(i) == Cursor.FIELD_TYPE_STRING) {
                    result.put(columnNames[i], c.getString(i));
                } else {
                    throw new RuntimeException("getMultipleValues(): Unexpected type for " + columnNames[i] + ": "
                            + c.getType(i));
                }
            }

        } finally {
            c.close();
        }
        return result;

    }

    /**
     * Returns null rather than an empty array when the query yields no cursor or no rows. Columns
     * that are not integer or string, such as NULL values, are left out of that row's
     * ContentValues.
     */
    static ContentValues[] getAllRecords(ContentResolver cr, String whereClause, String[] projection) {

        Cursor cursor = cr
                .query(ContentSupportPacks.CONTENT_SUPPORT_URI, projection, whereClause, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                int[] columnIndexes = new int[projection.length];
                for (int i = 0; i < columnIndexes.length; i++) {
                    columnIndexes[i] = cursor.getColumnIndex(projection[i]);
                }

                ContentValues[] contentValuesList = new ContentValues[count];
                try {
                    for (int i = 0; i < count; i++) {
                        contentValuesList[i] = new ContentValues();
                        for (int j = 0; j < columnIndexes.length; j++) {

                            if (cursor.getType(columnIndexes[j]) == Cursor.FIELD_TYPE_INTEGER) {
                                contentValuesList[i].put(projection[j], cursor.getLong(columnIndexes[j]));
                            } else if (cursor.getType(columnIndexes[j]) == Cursor.FIELD_TYPE_STRING) {
                                contentValuesList[i].put(projection[j], cursor.getString(columnIndexes[j]));
                            } else {
                                Log.e(TAG, "Column type not supported for - " + projection[j]);
                            }
                        }
                        cursor.moveToNext();
                    }
                    return contentValuesList;
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * cr.query(), plus sanity check that we get exactly one row.
     * 
     * Caller is responsible for closing cursor. The cursor row will be set to the first (and only) result.
     */
    private static Cursor getSingleRecord(ContentResolver cr, int cspID, String[] columnNames) {
        Cursor c = cr.query(ContentUris.withAppendedId(ContentSupportPacks.CONTENT_SUPPORT_URI,
                cspID), columnNames, null /* where clause */, null /* selection Args */, null);

        // Exactly one row is required. The cursor is closed before throwing for zero or several
        // rows. On success it stays open, positioned on that row, for the caller to close.
        switch (c.getCount()) {
        case 0:
            c.close();
            throw new RuntimeException("getSingleRecord(): bad cspID: " + cspID);

        case 1:
            c.moveToFirst();
            return c;
        default:
            c.close();
            throw new RuntimeException("getSingleRecord() found two records for cspID=" + cspID);
        }
    }

    public static void updateSingleValue(ContentResolver cr, int cspID, String colName, Object value) {
        ContentValues cv = new ContentValues();
        if (value instanceof String) {
            cv.put(colName, (String) value);
        } else if (value instanceof Number) {
            // Any Number is stored as a long, so fractional parts are truncated. For example, 2.7
            // is stored as 2.
            cv.put(colName, ((Number) value).longValue());
        } else {
            throw new RuntimeException("updateSingleValue(): unexpected type for newValue");
        }
        updateMultipleValues(cr, cspID, cv);
    }

    public static void updateMultipleValues(ContentResolver cr, int cspID, ContentValues cv) {
        int result = cr.update(ContentUris.withAppendedId(
                ContentSupportPacks.CONTENT_SUPPORT_URI, cspID), cv, null /* where clause */, null /* selection Args */);
        // The update must touch exactly one row, otherwise it throws.
        if (result != 1) {
            throw new RuntimeException("updateMultipleValues() found " + result + "records for cspID=" + cspID);

        }
    }

    /**
     * Create user-visible name for CSP.
     * 
     * @param context
     * @param cspID
     * @param displayLocale
     *            Create the name in this locale. For example if this is fr-FR, and if the CSP object's language is
     *            zh-CN, the returned name will be in French, but describe a Chinese-language CSP. Pass in null to use
     *            the default locale.
     * @param shortForm
     *            If true, a TTS voice is returned by its name only.
     */
    public static String getDisplayName(Context context, int cspID, Locale displayLocale, boolean shortForm) {
        ContentValues cv = getMultipleValues(context.getContentResolver(), cspID, new String[] {
                "type", "language", "display_name" });
        return getDisplayName(context, cv.getAsInteger("type"),
            cv.getAsString("language"), cv.getAsString("display_name"),
            displayLocale, shortForm);
    }

    /**
     * Same as other getDisplayName, but avoids fetching from database if you already have the contents.
     * 
     * @param context
     * @param type
     *            CSP type.
     * @param language
     *            ISO BCP 47 language tag of the target language/dialect.
     * @param name
     *            CSP name for display.
     * @param displayLocale
     *            Create the name in this locale. For example if this is fr-FR, and if the CSP object's language is
     *            zh-CN, the returned name will be in French, but describe a Chinese-language CSP. Pass in null to use
     *            the default locale.
     * @param shortForm
     *            If true, a TTS voice is returned by its name only.
     */
    public static String getDisplayName(Context context, int type, String language, String name, Locale displayLocale,
            boolean shortForm) {
        Context localizedContext = context;

        // If the passed-in locale is null, use the default locale.
        if (displayLocale != null && !displayLocale.equals(Locale.getDefault())) {
            // Create a configuration for the new locale.
            Configuration resConfig = new Configuration(context.getResources().getConfiguration());
            resConfig.setLocale(displayLocale);
            // Create a new context from the configuration.
            localizedContext = context.createConfigurationContext(resConfig);
        }

        Locale locale = displayLocale == null ? Locale.getDefault() : displayLocale;
        Locale ivonaLocale = LanguageTag.toLocale(language);
        String languageDisplay = ivonaLocale.getDisplayName(locale);
        String fontPackDisplayPattern;
        switch (type) {
        case 1: // font pack
            fontPackDisplayPattern = localizedContext.getString(R.string.font_pack_pattern);
            // The font pack pattern receives only the language name as {0}, and the stored name is
            // replaced.
            name = MessageFormat.format(fontPackDisplayPattern, languageDisplay);
            break;
        case 2: // TTS voice
            // In short form the TTS name is returned unchanged. Otherwise the pattern gets the
            // name as {0} and the language as {1}.
            if (!shortForm) {
                String ttsDisplayPattern = localizedContext.getString(R.string.tts_voice_pattern);
                name = MessageFormat.format(ttsDisplayPattern, name, languageDisplay);
            }
            break;
        default:
            // For other types the name is ignored and a fixed string is returned.
            name = localizedContext.getString(R.string.unknown_csp_pattern);
            break;
        }
        return name;
    }

    static long getTotalDownloadingPackSize(Context context) {
        Cursor cur = null;
        long totalSize = 0;

        try {
            cur = context.getContentResolver().query(ContentSupportPacks.CONTENT_SUPPORT_URI,
                new String[] { "size" }, "status=?",
                new String[] { "3" }, null);

            if (cur == null || cur.getCount() == 0) {
                return totalSize;
            }

            cur.moveToFirst();
            do {
                totalSize += cur.getLong(0);
            } while (cur.moveToNext());

        } finally {
            ContentSupportUtils.close(TAG, cur);
        }

        return totalSize;
    }

    /*
     * Calculate an approximation of free space remaining on disk considering current in progress downloads.
     */
    static long getProjectedFreeSpace(Context context) {

        long currentRequiredSpaceEstimate = getTotalDownloadingPackSize(context);
        Log.d(TAG, "Total DOWNLOAD_IN_PROGRESS size: " + currentRequiredSpaceEstimate);

        StatFs statFs = new StatFs(CSS_DIRECTORY.getAbsolutePath());
        // Both factors are widened to long before multiplying. For example, 1,000,000 blocks of
        // 4096 bytes is 4,096,000,000, which exceeds the int range.
        long actualFreeSpace = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
        Log.d(TAG, "Actual free space on disk: " + actualFreeSpace);

        // This can be negative when pending downloads exceed the space actually available.
        long projectedFreeSpace = actualFreeSpace - currentRequiredSpaceEstimate;
        return projectedFreeSpace;
    }

    static long getDBVersion(SQLiteDatabase db, String tableName) {

        Cursor cursor = null;
        long currVer = -1;
        try {
            // The version is the first column of the first row. The result is -1 when the table is
            // missing or empty.
            cursor = db.query(tableName, null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                currVer = cursor.getLong(0);
            }
        } catch (SQLiteException ex) {
            Log.d(TAG, "Table doesn't exist: " + tableName + ", " + ex.getMessage());
            return currVer;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return currVer;
    }

    /**
     * Find the cspID for this content support pack.
     * 
     * @param db
     * @param type
     * @param language
     *            ISO BCP 47 language tag of the target language/dialect.
     * @param name
     *            CSP name; not used for font packs.
     * @return The cspID for the first record to match, or -1 if no record matches.
     */
    public static long getID(SQLiteDatabase db, int type, String language, String name) {

        String whereClause = "type=? AND language like ?";
        Cursor cursor;
        // Font packs and nameless lookups match on type and language only. The LIKE prefix lets
        // "en" match "en-US" and also "eng".
        if (type == 1 || name == null || name.isEmpty()) {
            cursor = db.query("content_support_packs", new String[] { "_ROWID_" },
                    whereClause, new String[] { Integer.toString(type), language + "%" }, null, null, null);
        } else {
            whereClause = whereClause + " AND name = ?";

            cursor = db.query("content_support_packs", new String[] { "_ROWID_" },
                    whereClause, new String[] { Integer.toString(type), language + "%", name }, null, null, null);
        }

        try {
            if (cursor.getCount() == 0) {
                // When nothing matches, subtags are dropped and the lookup repeats. It stops at
                // the first match or when the truncated tag is empty, and then returns -1.
                String truncatedLanguage = LanguageTag.truncate(language);
                if (StringUtil.isEmpty(truncatedLanguage)) {
                    Log.d(TAG, "Language not found in db " + type + ", " + language + ", " + name);
                    return -1;
                } else {
                    return getID(db, type, truncatedLanguage, name);
                }
            } else {
                // With duplicate matches, the first row returned by the query is used.
                if (cursor.getCount() > 1) {
                    Log.e(TAG, "getLongColumnValue() found more than one record for type=" + type + ",language="
                            + language + "," + "name=" + name);
                }
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Find the cspID for this content support pack.
     * 
     * @param cr
     * @param type
     * @param language
     *            ISO BCP 47 language tag of the target language/dialect.
     * @param name
     *            CSP name.
     * @return The cspID for the first record to match, or 0 if no record matches.
     */
    public static int getID(ContentResolver cr, int type, String language, String name) {

        // Unlike the database overload, this one matches language and name exactly, with no prefix
        // match. It returns 0 rather than -1 when nothing is found.
        Cursor cursor = cr.query(ContentSupportPacks.CONTENT_SUPPORT_URI, new String[] { "_ROWID_" },
                "type=? AND language=? AND name=?", new String[]{
                        Integer.toString(type), language, name }, null);
        try {
            if (cursor.getCount() == 0) {
                String truncatedLanguage = LanguageTag.truncate(language);
                // Drop the extra subtags and try again.
                Log.e(TAG, "getID() did not find any CSP for " + language + ", " + name + ".. falling back to language "
                        + truncatedLanguage);
                // The retry works like the database overload: shorter tags are tried until one
                // matches or the tag is empty.
                if (StringUtil.isEmpty(truncatedLanguage)) {
                    return 0;
                } else {
                    return getID(cr, type, truncatedLanguage, name);
                }
            } else {
                if (cursor.getCount() > 1) {
                    Log.e(TAG, "getID() found more than one record for type=" + type + ",language=" + language + ","
                            + "name=" + name);
                }
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
    }

    static long getSingleInteger(SQLiteDatabase db, long id, String columnName) {

        // The id is a long, so only a number is placed in the clause.
        String whereClause = "_ROWID_ = " + id;

        Cursor cursor = db.query("content_support_packs", new String[] { columnName },
                whereClause, null, null, null, null);

        try {
            if (cursor.getCount() == 0) {
                // Returns -1 when no row has this id. With duplicates, the first row is used.
                return -1;
            } else if (cursor.getCount() > 1) {
                Log.e(TAG, "getSingleInteger() found more than one record for " + columnName + ", id=" + id);
            }
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }

    }

    // TODO we should also pass in the type to avoid collisions with same name
    static String findExistingFile(String requestedPath, long version) {
        String basePath = CSS_DIRECTORY.getAbsolutePath();

        File versionDir = new File(basePath, requestedPath);
        if (versionDir.exists() && versionDir.isDirectory()) {
            // Yes! We have the exact path requested.
            return requestedPath;
        }


        // Now check if the same resource is installed under its versioned name
        StringBuilder sb = new StringBuilder(requestedPath);
        // Drops the last character of requestedPath, assumed to be a trailing separator, then
        // appends the version. For example, "/tts/ivona/abc/" with version 3 becomes
        // "/tts/ivona/abc_3". An empty requestedPath throws here.
        sb.deleteCharAt(sb.length()-1);
        sb.append('_');
        sb.append(version);

        File versionDirWithVersion = new File(basePath, sb.toString());
        if (versionDirWithVersion.exists() && versionDirWithVersion.isDirectory()) {
            // Yes! We have the exact version requested.
            return sb.toString();
        }

        // Check if we have any other versions of this resource
        // TODO Right now this is implemented only for tts
        File dir = new File(TTS_FILE_INSTALL_PATH);
        final String requestedPathToAccept = requestedPath;
        // Only the TTS install directory is searched, whatever requestedPath points to. A null
        // result from listFiles means the directory could not be listed, and the method then
        // returns null.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The filter keeps entries whose names start with the last path segment. Trailing
                // empty segments are dropped by split, so "/tts/ivona/abc/" yields "abc", which
                // also matches "abc_2" and "abcd".
                String[] tokens = Pattern.compile("/").split(requestedPathToAccept);
                if (tokens == null || tokens.length <= 0) {
                    return false;
                }

                return name.startsWith(tokens[tokens.length - 1]);
            }
        });

        if (files != null) {
            // The first directory in listing order wins. The order of listFiles is not defined, so
            // when several versions exist, which one is returned is not fixed.
            for (int i = 0; i < files.length; i++) {
                // The returned path is relative to CSS_DIRECTORY, in the same form as the earlier
                // results. It starts with "/tts/ivona/" to match TTS_FILE_INSTALL_PATH.
                String filePath = "/tts/ivona/" + files[i].getName();
                if (!files[i].isDirectory()) {
                    continue;
                }

                return filePath;
            }
        }


        // No installed copy found.
        return null;
    }

    static long parseVersionFromName(String resourceName) {
        // Accepts only names with exactly one underscore. "voice_12" gives 12, while "a_b_3" and
        // "voice" give -1. A non-numeric suffix such as "voice_x" throws NumberFormatException.
        String[] tokens = Pattern.compile("_").split(resourceName);
        if (tokens == null || tokens.length != 2) {
            return -1;
        } else {
            return Long.parseLong(tokens[1]);
        }
    }

}
