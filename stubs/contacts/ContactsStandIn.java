// Stand-in for the phone's contacts provider, which is part of the device and absent under
// Robolectric. A run registers it for ContactsContract.AUTHORITY. It keeps one in-memory SQLite
// table for each URI that ListContactFragment reads, named by the URI's first path segment:
// raw_contacts, contacts and data (for data/phones). Only query and insert do work.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (contact_id INTEGER, display_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE data (contact_id INTEGER, data1 TEXT, photo_thumb_uri TEXT)");
		return true;
	}

	private String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
