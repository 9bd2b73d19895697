/*
 * Stand-in for the phone's media store (content authority "media"). Robolectric's own fake has one
 * flat files table, so this replaces it with the older audio shape the app queries: songs, albums
 * (with their album_art path), artists, playlists, genres and the album-art table at
 * content://media/external/audio/albumart[/album id]. Backed by an in-memory SQLite database;
 * a song inserted with an album and an artist name gets the ids of that album and artist,
 * created on first use, as the media store gives them.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {
	/** Path under content://media/ : the view to read, the table to write, its id column. */
	static final Map<String, String[]> TABLES = new HashMap<String, String[]>();
	static {
		TABLES.put("external/audio/media", new String[] {"audio_view", "audio", "_id"});
		TABLES.put("external/audio/albums", new String[] {"album_info", "albums", "_id"});
		TABLES.put("external/audio/artists", new String[] {"artists", "artists", "_id"});
		TABLES.put("external/audio/playlists", new String[] {"playlists", "playlists", "_id"});
		TABLES.put("external/audio/genres", new String[] {"genres", "genres", "_id"});
		TABLES.put("external/audio/albumart", new String[] {"album_art", "album_art", "album_id"});
	}
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, album_id INTEGER, artist_id INTEGER)");
		db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE VIEW audio_view AS SELECT audio._id AS _id, title, _data, album_id, album, artist_id, artist"
				+ " FROM audio LEFT JOIN albums ON albums._id = album_id LEFT JOIN artists ON artists._id = artist_id");
		db.execSQL("CREATE VIEW album_info AS SELECT albums._id AS _id, album,"
				+ " (SELECT artist FROM audio_view WHERE audio_view.album_id = albums._id LIMIT 1) AS artist,"
				+ " album_art._data AS album_art FROM albums LEFT JOIN album_art ON album_art.album_id = albums._id");
		return true;
	}

	/** The table entry for a uri, and the row id when the uri ends in one (else null). */
	static String[] resolve(Uri uri) {
		String path = uri.getPath().substring(1);
		String id = null;
		if (!TABLES.containsKey(path) && uri.getLastPathSegment().matches("\\d+")) {
			id = uri.getLastPathSegment();
			path = path.substring(0, path.lastIndexOf('/'));
		}
		String[] table = TABLES.get(path);
		if (table == null) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return new String[] {table[0], table[1], table[2], id};
	}

	static String where(String[] t, String selection) {
		if (t[3] == null) {
			return selection;
		}
		return selection == null ? t[2] + " = ?" : "(" + selection + ") AND " + t[2] + " = ?";
	}

	static String[] args(String[] t, String[] selectionArgs) {
		if (t[3] == null) {
			return selectionArgs;
		}
		String[] all = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		all[all.length - 1] = t[3];
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = resolve(uri);
		return db.query(t[0], projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
	}

	/** The id of the row of table whose column holds name, inserted when there is none. */
	long idOf(String table, String column, String name) {
		Cursor c = db.query(table, new String[] {"_id"}, column + " = ?", new String[] {name}, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(column, name);
		return db.insert(table, null, v);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = resolve(uri);
		ContentValues v = new ContentValues(values);
		if (t[1].equals("audio")) {
			v.remove("album");
			v.remove("artist");
			v.put("album_id", idOf("albums", "album", values.getAsString("album")));
			v.put("artist_id", idOf("artists", "artist", values.getAsString("artist")));
		}
		long id = db.insertWithOnConflict(t[1], null, v, SQLiteDatabase.CONFLICT_REPLACE);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = resolve(uri);
		return db.update(t[1], values, where(t, selection), args(t, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = resolve(uri);
		return db.delete(t[1], where(t, selection), args(t, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
