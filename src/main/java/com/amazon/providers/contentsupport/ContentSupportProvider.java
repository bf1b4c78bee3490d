/*
 * Exposes the content_support_packs table through a content provider. A UriMatcher maps the
 * collection path and the collection-plus-numeric-id path to two codes, and each data method
 * switches on that code. Queries and updates on the id path are narrowed to that row by _ROWID_.
 * Inserts accept only the collection path, and deletes are refused on both paths. The call() entry
 * point returns a localized display name for a pack id.
 */
package com.amazon.providers.contentsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.ebook.util.text.LanguageTag;

import java.util.Locale;

/**
 * Content Provider for the Content Support Service (CSS). Uses the CSS database helper to handle calls.
 */
public final class ContentSupportProvider extends ContentProvider {

	/*
	 * URI match codes
	 */
	private static final int CONTENT_SUPPORT_PACKS = 1;
	private static final int CONTENT_SUPPORT_PACKS_ID = 2;

	/**
	 * The URI matcher used by this provider.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI("contentsupport", "content_support_packs", CONTENT_SUPPORT_PACKS);
		// The # wildcard matches only a numeric segment, so content_support_packs/7 yields the id
		// code while content_support_packs/abc yields NO_MATCH.
		sURIMatcher.addURI("contentsupport", "content_support_packs/#", CONTENT_SUPPORT_PACKS_ID);
	}

	/**
	 * SQLite helper.
	 */
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		return init();
	}

	/**
	 * Performs initialization needs that are normally done in onCreate() for ContentProviders.
	 * 
	 * @return true if the provider was successfully loaded, false otherwise.
	 */
	private boolean init() {
		// Every data method dereferences mOpenHelper, so they all rely on this having produced a
		// helper during onCreate.
		mOpenHelper = DatabaseHelper.getInstance(getContext());
		return mOpenHelper != null;
	}

	@Override
	public String getType(Uri uri) {
		final int uriType = sURIMatcher.match(uri);
		String type = null;
		switch (uriType) {
		case CONTENT_SUPPORT_PACKS:
			type = "vnd.android.cursor.dir/vnd.amazon.contentsupport.content_support_packs";
			break;
		case CONTENT_SUPPORT_PACKS_ID:
			type = "vnd.android.cursor.item/vnd.amazon.contentsupport.content_support_packs";
			break;
		}
		// Unmatched URIs get a null type rather than an exception.
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rc = null;
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case CONTENT_SUPPORT_PACKS:
			SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
			long newID = sqlDB.insert("content_support_packs", null, values);
			rc = ContentUris.withAppendedId(uri, newID);
			getContext().getContentResolver().notifyChange(rc, null);
			break;
		default:
			// The id path and unknown URIs return null instead of throwing, unlike query and
			// update.
			rc = null;
			break;
		}
		return rc;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = sURIMatcher.match(uri);
		SQLiteQueryBuilder queryBuilder;
		switch (uriType) {
		case CONTENT_SUPPORT_PACKS:
		case CONTENT_SUPPORT_PACKS_ID:
			queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("content_support_packs");
			if (uriType == CONTENT_SUPPORT_PACKS_ID) {
				// The builder ANDs this restriction with the caller's selection, e.g. .../5 adds
				// _ROWID_=5.
				queryBuilder.appendWhere("_ROWID_" + "=" + ContentUris.parseId(uri));
			}
			break;
		default:
			throw new IllegalArgumentException("Can't handle URI: " + uri.toString());
		}
		// Reads go through the writable database as well.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		String where = selection;
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case CONTENT_SUPPORT_PACKS_ID:
			StringBuilder modifiedSelection = new StringBuilder();
			// Example: selection "state=?" on .../3 builds "state=? AND (_ROWID_=3)", while a null
			// or empty selection builds just "_ROWID_=3". The id is written as a literal, so
			// selectionArgs still line up with the caller's placeholders.
			if (selection != null && !selection.isEmpty()) {
				modifiedSelection.append(selection);
				modifiedSelection.append(" AND (");
			}
			modifiedSelection.append("_ROWID_");
			modifiedSelection.append("=");
			modifiedSelection.append(ContentUris.parseId(uri));
			if (selection != null && !selection.isEmpty()) {
				modifiedSelection.append(")");
			}
			where = modifiedSelection.toString();
			// fall through to run the update with the row restriction
		case CONTENT_SUPPORT_PACKS:
			SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
			int rowsUpdated = sqlDB.update("content_support_packs", values, where, selectionArgs);
			// Observers are notified of the request URI, not of each changed row.
			getContext().getContentResolver().notifyChange(uri, null);
			return rowsUpdated;
		default:
			throw new IllegalArgumentException("Can't handle URI: " + uri.toString());
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsDeleted = 0;
		switch (uriType) {
		case CONTENT_SUPPORT_PACKS:
		case CONTENT_SUPPORT_PACKS_ID:
			// Both known paths reject deletion; unknown URIs fall through and report 0 rows
			// deleted.
			throw new IllegalArgumentException("Can't call delete() on URI: " + uri.toString());
		default:
			break;
		}
		return rowsDeleted;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!method.equals("getDisplayName")) {
			throw new IllegalArgumentException("Unknown method selector " + method);
		} else {
			if (!extras.containsKey("cspID")) {
				throw new IllegalArgumentException("cspID not specified for GET_DISPLAY_NAME");
			}
			int cspID = extras.getInt("cspID");
			String lang = extras.getString("displayLanguage");
			boolean isShortForm = extras.getBoolean("shortForm", false);
			Locale locale;
			// With no displayLanguage the device default locale is used; otherwise the tag is
			// converted through LanguageTag.
			if (lang == null) {
				locale = Locale.getDefault();
			} else {
				locale = LanguageTag.toLocale(lang);
			}
			// shortForm defaults to false when absent, and the result is returned under the
			// displayName key.
			String res = ContentSupportUtils.getDisplayName(this.getContext(), cspID, locale, isShortForm);
			Bundle b = new Bundle();
			b.putString("displayName", res);
			return b;
		}
	}
}
