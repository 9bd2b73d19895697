package com.BraviMex.AlbumArtUtility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Fills the media-store stand-in and drives the app's views as a user would. */
final class Harness {
	static final int ALBUMS = 0, ARTISTS = 1, FOLDERS = 2, PLAYLISTS = 3, GENRES = 4, SONGS = 5;

	/** Clears what an earlier test left in the app's statics and folders, then sets up the host. */
	static void reset() {
		_root.localContentResolver = null;
		AlbumArtUtility.thumbnailset = false;
		deleteTree(new File(FileUtils.folderpath));
		Start.host();
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static void song(String title, String data, String album, String artist) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("_data", data);
		values.put("album", album);
		values.put("artist", artist);
		resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	static void named(Uri uri, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		resolver().insert(uri, values);
	}

	/** Four songs in three folders, four albums, three artists, two playlists, two genres. */
	static void fill() {
		song("song b", "/music/Rock/b.mp3", "beta", "Zed");
		song("Song a", "/other/Rock/a.mp3", "Alpha", "Yan");
		song("song c", "/music/jazz/c.mp3", "Gamma", "Zed");
		song("Track", "/music/Blues/d.mp3", "album", "artist");
		named(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "road");
		named(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "Chill");
		named(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "rock");
		named(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "Ambient");
	}

	/** A column of an album's row in the media store's albums view. */
	static String albumColumn(String album, String column) {
		Cursor cur = resolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] {column}, "album = ?", new String[] {album}, null);
		cur.moveToFirst();
		String value = cur.getString(0);
		cur.close();
		return value;
	}

	static int albumId(String album) {
		return Integer.parseInt(albumColumn(album, "_id"));
	}

	/** The album-art table's file for an album, or null when it has no row. */
	static String storedArt(String album) {
		return albumColumn(album, "album_art");
	}

	static void installCompanion() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.BraviMex.iSenseMusic";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** A solid PNG of the given size and colour. */
	static File image(File file, int width, int height, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down then up on the view, as the app's touch listeners expect. */
	static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	static void openCategory(AlbumArtUtility activity, int category) {
		idle();
		touch(activity.maingrid.getChildAt(category));
	}

	static LinearLayout row(AlbumArtUtility activity, int position) {
		idle();
		return (LinearLayout) activity.list.getChildAt(position);
	}

	static Bitmap rowArt(AlbumArtUtility activity, int position) {
		return ((BitmapDrawable) ((ImageView) row(activity, position).getChildAt(0)).getDrawable()).getBitmap();
	}

	static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a row, then the given item of its options dialog. */
	static void option(AlbumArtUtility activity, int position, int which) {
		touch(row(activity, position));
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	/** Picks Gallery on a row and plays the picker: a square image in .tempphoto, then RESULT_OK. */
	static Intent pickFromGallery(AlbumArtUtility activity, int position, int color) throws Exception {
		option(activity, position, AlbumArtUtility.optionGallery);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		image(new File(FileUtils.folderpath + ".tempphoto"), 300, 300, color);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		return pick;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
