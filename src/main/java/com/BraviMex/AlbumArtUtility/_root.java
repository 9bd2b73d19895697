/*
 * Holds app-wide static state for thumbnail work: pixel sizes derived from the screen, shared
 * BitmapFactory decode options, and the album art files found through MediaStore. setcachethumbpx
 * fills the sizes and options, and it must run before FileUtils instances are made, since their
 * corner radius reads thumbsizepx. setinoutpaths rebuilds albumartinpath from the album table and
 * deletes cached album thumbs that are older than their source art.
 */
package com.BraviMex.AlbumArtUtility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;

public class _root
{
	public static int thumbsizepx = 0, cachethumbpx = 0, gridsizepx = 0;
	public static ContentResolver localContentResolver;
	public static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	public static BitmapFactory.Options bitmapOptionsScaled = new BitmapFactory.Options();
	public static boolean reducethumbsize = false;

	/**
	 * Example: a 720-pixel short side gives 512, or 256 with reducethumbsize; any side under 256
	 * gives 128 whatever the flag, because that check comes last.
	 */
	public static void setthumbsizepx(int shortsidepx) {
		
		if(shortsidepx < 640) thumbsizepx = 256;
		else thumbsizepx = 512;
		
		if(reducethumbsize) thumbsizepx /= 2;
		if(shortsidepx <256) thumbsizepx = 128;
	}
	
	
	/**
	 * Works from the screen's shorter side: a 1080x1920 display gives cachethumbpx 216, gridsizepx
	 * 540 and thumbsizepx 512. The full-size metrics call is used only from API 13 on, and the
	 * plain metrics serve as fallback when it is skipped or returns null.
	 */
	public static void setcachethumbpx(Context ctx, Activity ac) {
		DisplayUtils displayutils = new DisplayUtils();
		DisplayMetrics dm1 = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			dm1 = displayutils.getDisplayMetricsMaxSize(ctx, ac, true);
		}
		if(dm1 == null)	 dm1 = displayutils.getDisplayMetrics(ctx, ac);
		
		if(dm1.widthPixels > dm1.heightPixels) {
			cachethumbpx = dm1.heightPixels / 5;
			gridsizepx = dm1.heightPixels/2;
			setthumbsizepx(dm1.heightPixels);
		}
		else {
			cachethumbpx = dm1.widthPixels / 5;
			gridsizepx = dm1.widthPixels/2;
			setthumbsizepx(dm1.widthPixels);
		}
		
		// bitmapOptions decodes at the stored pixel size, while bitmapOptionsScaled lets
		// BitmapFactory scale for screen density.
		bitmapOptions.inDither=true;
		bitmapOptions.inScaled = false;
		bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		bitmapOptions.inPurgeable=false;
		
		bitmapOptionsScaled.inDither=true;
		bitmapOptionsScaled.inScaled = true;
		bitmapOptionsScaled.inPreferredConfig=Bitmap.Config.ARGB_8888;
		
	}
	
	public static void setinoutpaths(Context context) {
		albumartinpath.clear();	
		
		String[] requestedColumns = new String[3];
		requestedColumns[0] = "_id";
		requestedColumns[1] = "album";
		requestedColumns[2] = "album_art";
		
		if (_root.localContentResolver == null) {
			try {
				_root.localContentResolver = context.getContentResolver();
			}
			catch (Exception e) {
			}
		}
		
		// Only albums with an album_art value are returned, ordered by album id.
		Cursor cur = _root.localContentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, requestedColumns, "album_art not null", null, "_id");
		if (cur != null) {
			int count = cur.getCount();
			if (count > 0) {
				cur.moveToFirst();
			}
			
			int albumidindex = cur.getColumnIndex("_id");
			int albumindex = cur.getColumnIndex("album");
			int artindex = cur.getColumnIndex("album_art");
			// Every path through the loop calls moveToNext before continuing; without it the same
			// row would be read again.
			for (int j = 0; j < count; j++) {
				String infilepath =  cur.getString(artindex);
				File tempinfile = new File(infilepath);
				// Rows whose art file is missing or empty are left out of the list.
				if(tempinfile.exists()) {
					if(tempinfile.length() == 0)	{
						cur.moveToNext();
						continue;
					}
				}
				else {
					cur.moveToNext();
					continue;
				}
				String albumname = cur.getString(albumindex);
				// drop the cached thumb if the source album art is newer
				File sdAlbumArt = new File(FileUtils.albumpath + FileUtils.modifyFileName(albumname));
				if(sdAlbumArt.exists()) {
					if(sdAlbumArt.lastModified() < tempinfile.lastModified()) {
						sdAlbumArt.delete();
					}
				}
				// The path and id are appended together so that both lists keep the same index for
				// an album.
				_root.albumartinpath.add(infilepath, cur.getInt(albumidindex));
				cur.moveToNext();	
			}
			cur.close();
		}
		
	}
	
	/**
	 * Two parallel static lists; add and clear always touch both, so an index in list and in
	 * albumIds refers to the same album.
	 */
	public static class albumartinpath {
		
		public static ArrayList <String> list = new ArrayList <String>();
		public static ArrayList <Integer> albumIds = new ArrayList<Integer>();
		
		public static void add(String path, int albumId){
			list.add(path);
			albumIds.add(Integer.valueOf(albumId));
		}
		public static void clear() {
			list.clear();
			albumIds.clear();
		}
	}
	
}
