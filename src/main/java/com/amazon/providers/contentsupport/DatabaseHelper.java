/*
 * Keeps a SQLite database of content support packs in a shared directory and fills it from a JSON
 * descriptor. getInstance wraps the context so that the database file lives under
 * ContentSupportUtils.CSS_PARENT_DIR. On first creation the file is shared and given permissions,
 * and it is deleted and reopened when opening fails or corruption is reported. The schema is built
 * one step at a time: onCreate runs onUpgrade from 0, and upgradeTo applies a single version per
 * call. Every open first removes one specific pack row and then runs updateDbFromJson. That method
 * compares the JSON's dtdVersion and masterVersion with single-row version tables, inserts or
 * updates pack rows, and returns a DATABASE_STATE.
 */
package com.amazon.providers.contentsupport;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.FileUtils;
import android.util.JsonReader;
import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The constructor is private, so getInstance is the only way in, and it is the only place that
 * supplies the custom database path and open logic.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "ContentSupport-DbHelper";
    private static final String DB_NAME = "contentsupport.db";
    /**
     * upgradeTo has a case for each version from 1 through 4, so raising this value needs a
     * matching new case, or onUpgrade reaches the IllegalStateException.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Looked up first in the directory passed to updateDbFromJson (default /system/etc/), then in
     * the app's bundled assets.
     */
    private static final String CONTENTSUPPORT_FILE_NAME = "contentsupport.json";

    private static final String TABLE_CONTENT_SUPPORT_PACKS = "content_support_packs";
    /**
     * TABLE_DB_VERSION and DB_VERSION are the same string, used for the table and its only column;
     * the DTD table and column names are paired the same way.
     */
    private static final String TABLE_DB_VERSION = "db_version";
    private static final String TABLE_DTD_VERSION = "dtd_version";
    private static final String DB_VERSION = "db_version";
    private static final String DTD_VERSION = "dtd_version";

    // Top level keys in contentsupport.json
    private static final String TABLE_KEY_DTD_VERSION = "dtdVersion";
    private static final String TABLE_KEY_MASTER_VERSION = "masterVersion";
    private static final String TABLE_KEY_CONTENT_SUPPORT_PACKS = "supportPacks";

    /**
     * Declared as INTEGER PRIMARY KEY AUTOINCREMENT in createTables, so it is the row id used in
     * the update and delete WHERE clauses.
     */
    private static final String _ROWID_ = "_ROWID_";
    private static final String TYPE = "type";
    private static final String LANGUAGE = "language";
    private static final String NAME = "name";
    private static final String DISPLAY_NAME = "display_name";
    private static final String INSTALLED_VERSION = "installed_version";
    private static final String CURRENT_VERSION = "current_version";
    private static final String STATUS = "status";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String DOWNLOAD_ID = "download_id";
    private static final String SIZE = "size";
    private static final String SOURCE_URL = "source_url";
    private static final String INSTALL_LOCATION = "install_location";
    private static final String USE_COUNT = "use_count";
    private static final String INSTALL_LOCATION_WITH_VERSION = "install_location_with_version";
    private static final String AVAILABLE = "available";

    /**
     * These are compared with values produced by ContentSupportUtils.stringToType and
     * stringToStatus, so the TTS and installed branches below only match if those methods return
     * the same codes.
     */
    private static final int TYPE_TTS = 2;
    private static final int STATUS_INSTALLED = 1;
    private static final int STATUS_AVAILABLE_FOR_UPDATE = 8;

    /**
     * The wrapping ContextWrapper built in getInstance; updateDbFromJson uses it to open the
     * bundled asset when no file is found on disk.
     */
    private Context context;

    /**
     * Each call builds a new helper around an anonymous ContextWrapper; synchronized only
     * serializes that construction, and callers must keep the returned instance themselves if they
     * want to share it.
     */
    static synchronized DatabaseHelper getInstance(Context context) {
        // Keeps the database in the shared content support directory instead of the
        // application's own database directory
        return new DatabaseHelper(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                // The directory is prepared only when it is missing: it is created, shared through
                // SharedAssetStorage, then made executable with ownerOnly false. Any failed step
                // throws a RuntimeException, so the open is aborted rather than continuing with a
                // partly set up directory.
                File dbDir = new File(ContentSupportUtils.CSS_PARENT_DIR, "com.amazon.providers.contentsupport");
                if (!dbDir.exists()) {
                    boolean dirCreationSucceeded = dbDir.mkdir();
                    if (!dirCreationSucceeded) {
                        throw new RuntimeException("Failed to create database directory " + dbDir);
                    }
                    boolean shareStatus = SharedAssetStorage.shareFileOrDirectory(dbDir.toString(), true, true, true);
                    if (!shareStatus) {
                        throw new RuntimeException("SharedAssetStorage.shareFileOrDirectory() failed for " + dbDir);
                    }
                    boolean setExecutableStatus = dbDir.setExecutable(true, false);
                    if (!setExecutableStatus) {
                        throw new RuntimeException("dbDir.setExecutable() failed for " + dbDir);
                    }
                }
                return new File(dbDir, name);
            }

            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                                       DatabaseErrorHandler errorHandler) {
                // populate records whether the file was absent, so permissions and sharing below
                // are applied only to a freshly created file.
                File f = getDatabasePath(name);
                boolean populate = false;
                if (!f.exists()) {
                    populate = true;
                }

                SQLiteDatabase db = null;
                // CREATE_IF_NECESSARY creates a missing file; write-ahead logging here matches the
                // call in onConfigure.
                int flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
                try {
                    // The ErrorHandler is attached at open time, so corruption detected later
                    // deletes the files and the next open starts from an empty database.
                    db = SQLiteDatabase.openDatabase(f.getPath(), factory, flags,
                            new ErrorHandler());
                } catch (Exception e) {
                    // Any open failure removes every file whose name starts with the database
                    // name, such as the -wal and -shm companions, and the retry is then treated as
                    // a new file.
                    Log.e(TAG, "Open database failed " + f.getPath(), e);
                    deleteDatabase();
                    populate = true;
                }

                if (db == null) {
                    Log.e(TAG, "Trying to open database again");
                    // The second attempt is not wrapped in a try, so if it also fails, the
                    // exception propagates to whoever asked for the database.
                    db = SQLiteDatabase.openDatabase(f.getPath(), factory, flags,
                            new ErrorHandler());
                }

                if (populate) {
                    // Owner and group always get read and write; the "other" bits are added only
                    // when the requested mode asks for world-readable or world-writeable access.
                    int perms = FileUtils.S_IRUSR | FileUtils.S_IWUSR |
                            FileUtils.S_IRGRP | FileUtils.S_IWGRP;
                    if ((mode & Context.MODE_WORLD_READABLE) != 0) {
                        perms |= FileUtils.S_IROTH;
                    }
                    if ((mode & Context.MODE_WORLD_WRITEABLE) != 0) {
                        perms |= FileUtils.S_IWOTH;
                    }
                    FileUtils.setPermissions(f.getPath(), perms, -1, -1);
                    boolean shareStatus = SharedAssetStorage.shareFileOrDirectory(f.getPath(), true, true,
                            false);
                    if (!shareStatus) {
                        throw new RuntimeException("shareFileOrDirectory() failed for " + f.getPath());
                    }
                }
                return db;
            }

            // Lists the shared directory and deletes each entry whose name begins with DB_NAME,
            // which covers the main file and its journal or WAL files.
            private void deleteDatabase() {
                File database = new File(ContentSupportUtils.CSS_PARENT_DIR, "com.amazon.providers.contentsupport");
                File[] files = database.listFiles();
                for (File file : files) {
                    String filename = file.getName();
                    if (filename.startsWith(DB_NAME)) {
                        Log.e(TAG, "deleting " + filename);
                        file.delete();
                    }
                }
            }

            // Only the SQLiteDatabase opened above uses this handler; it deletes the files instead
            // of letting the framework handle the corruption.
            final class ErrorHandler implements DatabaseErrorHandler {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    Log.e(TAG, "Database is corrupted");
                    deleteDatabase();
                }
            }
        });
    }

    private DatabaseHelper(Context ctx) {
        // Passing the wrapping context makes the helper use the overridden path and open logic
        // instead of the app's own database directory.
        super(ctx, DB_NAME, null /*factory*/, DATABASE_VERSION);
        context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Running onUpgrade from 0 applies every upgradeTo step in order, so a new database ends
        // up with the same schema as an upgraded one. createDtdTable has already seeded
        // dtd_version, and populateNewDatabase seeds db_version. The file is then shared again,
        // and a sharing failure throws.
        onUpgrade(db, 0, DATABASE_VERSION);
        populateNewDatabase(db);
        boolean shareStatus = SharedAssetStorage.shareFileOrDirectory(db.getPath(), true, true,
                false);
        if (!shareStatus) {
            throw new RuntimeException("SharedAssetStorage.shareFileOrDirectory() failed for " +
                    db.getPath());
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Write-ahead logging is requested here as well as through the open flags used in
        // openOrCreateDatabase.
        db.enableWriteAheadLogging();
        super.onConfigure(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This runs on every open, so opening the database always re-syncs it from /system/etc/ or
        // the assets. db is passed in because calling getWritableDatabase from inside onOpen is
        // not allowed while the helper is still initializing.
        deleteDupeRow(db);
        updateDbFromJson(db, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Clamps the range: newV is never above DATABASE_VERSION, and oldV stays within 0..newV.
        // For example, 2 to 4 runs upgradeTo(3) and then upgradeTo(4); 5 to 4 clamps oldV to 4 and
        // runs nothing; -1 to 4 starts at version 1.
        newV = Math.min(newV, DATABASE_VERSION);
        oldV = Math.min(Math.max(0, oldV), newV);
        for (int version = oldV + 1; version <= newV; version++) {
            upgradeTo(db, version);
        }
    }

    private void deleteDupeRow(SQLiteDatabase db) {

        // Looks up the pack row with type TTS, language de-DE and this exact name; getID returns
        // -1 when there is none, and in that case nothing is deleted.
        long dupeId = ContentSupportUtils.getID(db, TYPE_TTS, "de-DE", "soho----hans");
        if (dupeId != -1) {
            if (db.delete(TABLE_CONTENT_SUPPORT_PACKS, "_ROWID_ = " + dupeId, null) < 0) {
                Log.e(TAG, "Couldn't delete row from downloads database");
            }
        }
    }

    /**
     * Upgrade database from (version - 1) to version.
     */
    private void upgradeTo(SQLiteDatabase db, int version) {
        // Each case assumes the earlier ones have run: cases 2 and 4 alter the table created in
        // case 1. Case 3 drops and recreates dtd_version, which case 1 already created, resetting
        // the stored DTD version to 0.
        switch (version) {
            case 1:
                createTables(db);
                break;
            case 2:
                addColumn(db, TABLE_CONTENT_SUPPORT_PACKS, DISPLAY_NAME, "TEXT");
                break;
            case 3:
                createDtdTable(db);
                break;
            case 4:
                addColumn(db, TABLE_CONTENT_SUPPORT_PACKS, INSTALL_LOCATION_WITH_VERSION, "TEXT");
                addColumn(db, TABLE_CONTENT_SUPPORT_PACKS, AVAILABLE, "INTEGER");
                break;
            default:
                throw new IllegalStateException("Don't know how to upgrade to " + version);
        }
    }

    private void addColumn(SQLiteDatabase db, String dbTable, String columnName,
                           String columnDefinition) {
        // Names and the definition are pasted directly into the SQL, so only the constant column
        // names above are passed in.
        db.execSQL("ALTER TABLE " + dbTable + " ADD COLUMN " + columnName + " " + columnDefinition);
    }

    private void createTables(SQLiteDatabase db) {
        // Both tables are dropped before being created, so calling this on a populated database
        // discards every pack row. The exception is logged and rethrown so that the surrounding
        // onCreate or onUpgrade fails instead of leaving a partial schema.
        try {
            // This creates the version 1 schema.
            // It is brought up to the current version using onUpgrade.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT_SUPPORT_PACKS);
            // This is the version 1 layout, without display_name, install_location_with_version or
            // available; upgradeTo adds those columns in cases 2 and 4.
            db.execSQL("CREATE TABLE " + TABLE_CONTENT_SUPPORT_PACKS + "(" +
                    "_ROWID_ INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TYPE + " INTEGER," +
                    LANGUAGE + " TEXT," +
                    NAME + " TEXT," +
                    INSTALLED_VERSION + " INTEGER," +
                    CURRENT_VERSION + " INTEGER," +
                    STATUS + " INTEGER," +
                    FAILURE_REASON + " INTEGER," +
                    DOWNLOAD_ID + " INTEGER," +
                    SIZE + " INTEGER," +
                    SOURCE_URL + " TEXT," +
                    INSTALL_LOCATION + " TEXT," +
                    USE_COUNT + " INTEGER" +
                    ");");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DB_VERSION);
            db.execSQL("CREATE TABLE " + TABLE_DB_VERSION + " ( " + DB_VERSION + " INTEGER );");
            createDtdTable(db);
        } catch (SQLException ex) {
            Log.e(TAG, "couldn't create table in downloads database");
            throw ex;
        }
    }

    private void createDtdTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DTD_VERSION);
            db.execSQL("CREATE TABLE " + TABLE_DTD_VERSION + " ( " + DTD_VERSION + " INTEGER );");
            // The table is seeded with exactly one row holding 0. updateDbFromJson updates it with
            // no WHERE clause, relying on that single row, and the value 0 makes its
            // currDTDVersion <= 0 check run the schema upgrade.
            ContentValues values = new ContentValues();
            values.put(DTD_VERSION, 0);
            if (db.insert(TABLE_DTD_VERSION, null, values) < 0) {
                throw new RuntimeException("db.insert() failed");
            }
        } catch (SQLException ex) {
            Log.e(TAG, "couldn't create table in downloads database");
            throw ex;
        }
    }

    private void populateNewDatabase(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // Seeding 0 means that on the first sync any parsed masterVersion greater than 0 counts as
        // newer, so the packs get imported.
        values.put(DB_VERSION, 0);
        if (db.insert(TABLE_DB_VERSION, null, values) < 0) {
            throw new RuntimeException("db.insert() failed");
        }

    }

    /**
     * DATABASE_UPDATED means the JSON was applied. DATABASE_NOT_UPDATED means neither version was
     * newer. DATABASE_UPDATE_AVAILABLE means at least one installed pack with a source URL has a
     * newer current version in the JSON.
     */
    enum DATABASE_STATE {
        DATABASE_UPDATED, DATABASE_NOT_UPDATED, DATABASE_UPDATE_AVAILABLE;
    }

    /**
     * Entry point for callers outside the open path; a null path means /system/etc/. If the
     * database is not open yet, getWritableDatabase first triggers onOpen, which runs a sync from
     * the default path before this one.
     */
    DATABASE_STATE updateDbFromJson(String path) {
        return updateDbFromJson(null, path);
    }

    /**
     * Parse contentsupport.json and update the database
     */
    private DATABASE_STATE updateDbFromJson(SQLiteDatabase db, String path) {

        if (null == db) {
            db = getWritableDatabase();
        }
        // getDBVersion reads the single stored DTD value; a value of 0 or below means no JSON has
        // set a DTD version yet.
        long currDTDVersion = ContentSupportUtils.getDBVersion(db, TABLE_DTD_VERSION);

        // Without a valid DTD version the schema may be outdated, so upgrade it first.
        if (currDTDVersion <= 0) {
            // db.getVersion is SQLite's stored schema version; only the missing steps run, so
            // version 3 runs just upgradeTo(4).
            int dbVersion = db.getVersion();
            Log.d(TAG, "Database version - " + dbVersion);
            if (dbVersion < DATABASE_VERSION) {
                onUpgrade(db, dbVersion, DATABASE_VERSION);
            }
        }

        InputStream inputStream;
        try {
            if (path == null) {
                path = "/system/etc/";
            }

            File assetFile = new File(path, CONTENTSUPPORT_FILE_NAME);

            // A file in path takes priority over the asset copy. If neither can be opened, the
            // IOException becomes a RuntimeException, so a missing descriptor fails the whole
            // open.
            if (assetFile.exists()) {
                inputStream = new FileInputStream(assetFile);
            } else {
                Log.e(TAG, "Device specific content support database file not found in system " +
                        "directory, falling back to default database file.");
                inputStream = context.getAssets().open(CONTENTSUPPORT_FILE_NAME);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Default result; it is replaced by DATABASE_NOT_UPDATED on the early return, or by
        // DATABASE_UPDATE_AVAILABLE when some pack qualifies.
        DATABASE_STATE databaseState = DATABASE_STATE.DATABASE_UPDATED;
        try {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "utf8"));
            jsonReader.beginObject();
            boolean dtdVersionUpdated = false;
            // Keys are handled in file order, and the logic depends on that order. dtdVersion must
            // come before masterVersion for dtdVersionUpdated to prevent the early return.
            // masterVersion must come before supportPacks for that early return to skip the packs.
            while (jsonReader.hasNext()) {
                String nameString = jsonReader.nextName();
                if (nameString.equals(TABLE_KEY_DTD_VERSION)) {
                    long json_DTDversion = ContentSupportUtils.parseDateString(jsonReader.nextString());

                    // A newer DTD value overwrites the single dtd_version row; it also sets
                    // dtdVersionUpdated, which later forces pack processing and relaxes the
                    // older-version skip.
                    if (currDTDVersion < json_DTDversion) {
                        Log.d(TAG, "New dtd version update of contentsupport.json available ");
                        dtdVersionUpdated = true;
                        ContentValues cv = new ContentValues();
                        cv.put(DTD_VERSION, json_DTDversion);
                        long ret = db.update(TABLE_DTD_VERSION, cv, null, null);
                        if (ret < 0) {
                            throw new RuntimeException("db.update() failed");
                        }
                    }
                } else if (nameString.equals(TABLE_KEY_MASTER_VERSION)) {
                    long json_version = ContentSupportUtils.parseDateString(jsonReader.nextString());
                    long db_version = ContentSupportUtils.getDBVersion(db, TABLE_DB_VERSION);
                    Log.d(TAG, "contentsupport.json version, " + json_version +
                            ", database " + db_version);
                    // An equal or older master version ends the sync unless the DTD just changed.
                    // With a changed DTD, the same master version is written back and the packs
                    // are processed anyway.
                    if (json_version <= db_version) {
                        Log.i(TAG, "contentsupport.json has same version, not updating " +
                                "the database ");
                        if (!dtdVersionUpdated) {
                            jsonReader.close();
                            databaseState = DATABASE_STATE.DATABASE_NOT_UPDATED;
                            return databaseState;
                        }
                    }
                    ContentValues cv = new ContentValues();
                    cv.put(DB_VERSION, json_version);
                    // The update has no WHERE clause, so it rewrites the single row seeded by
                    // populateNewDatabase.
                    long ret = db.update(TABLE_DB_VERSION, cv, null, null);
                    if (ret < 0) {
                        throw new RuntimeException("db.update() failed");
                    }
                } else if (nameString.equals(TABLE_KEY_CONTENT_SUPPORT_PACKS)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        ContentValues values = parseContentValues(jsonReader);

                        // Type, language and name together identify an existing row through getID;
                        // a type missing from the JSON entry would leave nothing to unbox here.
                        final int type = values.getAsInteger(TYPE);
                        final String language = values.getAsString(LANGUAGE);
                        final String name = values.getAsString(NAME);
                        long id = ContentSupportUtils.getID(db, type, language, name);

                        // -1 covers both "no matching row" and "getSingleInteger reported -1"; in
                        // either case the JSON entry is inserted as a new row, and otherwise the
                        // existing row is updated.
                        long dbInstalledVersion = -1;
                        if (id >= 0) {
                            dbInstalledVersion = ContentSupportUtils.getSingleInteger(db, id, INSTALLED_VERSION);
                        }
                        if (dbInstalledVersion == -1) {
                            long ret = db.insert(TABLE_CONTENT_SUPPORT_PACKS, null, values);
                            if (ret < 0) {
                                throw new RuntimeException("db.insert() failed");
                            }
                        } else {
                            long currentVersion = values.getAsLong(CURRENT_VERSION);
                            // An entry older than the installed version is skipped unless the DTD
                            // changed or parseContentValues found its file. For example, with
                            // installed 5, JSON current 4, available 0 and an unchanged DTD, the
                            // row is left as it is.
                            if (currentVersion < dbInstalledVersion && !dtdVersionUpdated && !values.getAsBoolean(AVAILABLE)) {
                                Log.w(TAG, "updateDbFromJson() found incorrect version " +
                                        "for CSP - " + values.getAsString(TYPE) + ", " + values.getAsString(NAME));
                                continue;
                            }

                            // By default the stored status is written back, so the status from the
                            // JSON does not overwrite the state recorded in the database.
                            int dbStatus = (int) ContentSupportUtils.getSingleInteger(db, id, STATUS);

                            // Mark installed packs with a newer version as available for update
                            String sourceUrl = values.getAsString(SOURCE_URL);
                            // A pack is flagged only when the source URL is not the empty string,
                            // its stored status is installed, and the JSON version is newer. For
                            // example, installed 3, current 4 and status 1 give status 8 and a
                            // result of DATABASE_UPDATE_AVAILABLE.
                            if (!"".equals(sourceUrl)
                                    && dbStatus == STATUS_INSTALLED
                                    && currentVersion > dbInstalledVersion) {
                                Log.d(TAG, "Update available for " + values.getAsString(TYPE) + ", " + values.getAsString(NAME));
                                values.put(STATUS, STATUS_AVAILABLE_FOR_UPDATE);
                                databaseState = DATABASE_STATE.DATABASE_UPDATE_AVAILABLE;
                            } else {
                                values.put(STATUS, dbStatus);
                            }


                            // Every column present in values is overwritten, including
                            // failure_reason, download_id and use_count, which parseContentValues
                            // always sets to 0.
                            long ret = db.update(TABLE_CONTENT_SUPPORT_PACKS, values, _ROWID_ +
                                    " = " + id, null);
                            if (ret < 0) {
                                throw new RuntimeException("db.insert() failed");
                            }
                        }
                    }
                    jsonReader.endArray();
                } else {
                    Log.e(TAG, "Unknown table name " + nameString);
                }
            }
            jsonReader.endObject();
            jsonReader.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException reading contentsupport.json: " + e);
        } finally {
            try {
                // The finally block closes the stream on every exit, including the early
                // DATABASE_NOT_UPDATED return.
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception when closing import stream ", e);
            }
        }

        return databaseState;
    }


    /**
     * Parse a Json object into ContentValues
     */
    private static ContentValues parseContentValues(JsonReader jsonReader)
            throws IOException {
        // Only the listed keys are stored. Any other key is logged and skipped with nextString, so
        // its value must be a string or a number for that call to consume it.
        ContentValues values = new ContentValues();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nameString = jsonReader.nextName();
            if (nameString.equals(TYPE)) {
                // The type name in the JSON is converted to the integer code stored in the type
                // column.
                values.put(TYPE, ContentSupportUtils.stringToType(jsonReader.nextString()));
            } else if (nameString.equals(LANGUAGE)) {
                values.put(LANGUAGE, jsonReader.nextString());
            } else if (nameString.equals(NAME)) {
                values.put(NAME, jsonReader.nextString());
            } else if (nameString.equals(DISPLAY_NAME)) {
                values.put(DISPLAY_NAME, jsonReader.nextString());
            } else if (nameString.equals(INSTALLED_VERSION)) {
                // Both version fields are strings in the JSON, turned into comparable longs by
                // parseDateString.
                values.put(INSTALLED_VERSION, ContentSupportUtils.parseDateString(jsonReader.nextString()));

            } else if (nameString.equals(CURRENT_VERSION)) {
                values.put(CURRENT_VERSION, ContentSupportUtils.parseDateString(jsonReader.nextString()));

            } else if (nameString.equals(STATUS)) {
                int status = ContentSupportUtils.stringToStatus(jsonReader.nextString());
                values.put(STATUS, status);
            } else if (nameString.equals(SIZE)) {
                values.put(SIZE, jsonReader.nextLong());
            } else if (nameString.equals(SOURCE_URL)) {
                values.put(SOURCE_URL, jsonReader.nextString());
            } else if (nameString.equals(INSTALL_LOCATION)) {
                values.put(INSTALL_LOCATION, jsonReader.nextString());
            } else {
                Log.e(TAG, "Unknown property name " + nameString);
                jsonReader.nextString();
            }
        }
        jsonReader.endObject();
        // These three also aren't present in the file, add them
        values.put(FAILURE_REASON, 0);
        values.put(DOWNLOAD_ID, 0);
        values.put(USE_COUNT, 0);


        values.put(AVAILABLE, 0);
        // STATUS here is the value parsed from the JSON, not the one stored in the database.
        if (TYPE_TTS == values.getAsInteger(TYPE) && values.getAsInteger(STATUS) == STATUS_INSTALLED) {

            // Installed TTS entries use the install location as is, no file lookup is needed.
            values.put(INSTALL_LOCATION_WITH_VERSION, values.getAsString(INSTALL_LOCATION));
            values.put(AVAILABLE, 1);

        } else {
            // Other packs look for an existing file for the current version under
            // install_location. A match marks the pack installed and available, and a positive
            // version parsed from the file's name replaces installed_version.
            String finalFilePath = ContentSupportUtils.findExistingFile(values.getAsString(INSTALL_LOCATION),
                    values.getAsLong(CURRENT_VERSION));
            // Check whether the current-version file is installed
            if (finalFilePath != null) {
                Log.i(TAG, "Whitelisted file found " + finalFilePath + ", for - " +
                        values.getAsString(NAME));
                values.put(STATUS, STATUS_INSTALLED);
                values.put(AVAILABLE, 1);

                long ver = ContentSupportUtils.parseVersionFromName(finalFilePath);
                if (ver > 0) {
                    values.put(INSTALLED_VERSION, ver);
                }
            } else {
                // Without a file, the expected path is built by replacing the last character of
                // install_location with '_' plus the current version. For example, "/x/voice/"
                // with version 20 gives "/x/voice_20", so install_location must not be empty.
                StringBuilder sb = new StringBuilder(values.getAsString(INSTALL_LOCATION));
                sb.deleteCharAt(sb.length() - 1);
                sb.append('_');
                sb.append(values.getAsLong(CURRENT_VERSION));
                finalFilePath = sb.toString();
                Log.i(TAG, "File not found " + finalFilePath);
            }

            // Stored in both branches, so install_location_with_version always holds either the
            // found file or the expected versioned path.
            values.put(INSTALL_LOCATION_WITH_VERSION, finalFilePath);

        }

        return values;
    }

}
