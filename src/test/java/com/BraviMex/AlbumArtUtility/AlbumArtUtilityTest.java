package com.BraviMex.AlbumArtUtility;

import static com.BraviMex.AlbumArtUtility.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen's jobs, each driven from the launched activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtUtilityTest {

	/**
	 * Runs before each test so that no static, file or store row carries over from an earlier
	 * test.
	 */
	@Before
	public void setUp() {
		reset();
		// The songs must go in after reset, because Start.host inside reset registers the provider
		// they are written to.
		fill();
	}

	@Test
	public void startShowsSixCategoriesAndMakesThumbnailFolders() {
		AlbumArtUtility activity = Start.launch().get();
		// Lets posted main-thread work finish before the grid's children are read.
		idle();
		String[] labels = new String[6];
		for (int i = 0; i < 6; i++) {
			labels[i] = ((TextView) activity.maingrid.getChildAt(i)).getText().toString();
		}
		// The grid order matches the Harness constants, ALBUMS = 0 through SONGS = 5, which later
		// tests use as child indexes.
		assertArrayEquals(new String[] {"Albums", "Artists", "Folders", "Playlists", "Genres", "Songs"}, labels);
		// The folders already exist right after launch, before any category is opened.
		for (String path : new String[] {FileUtils.albumpath, FileUtils.artistpath, FileUtils.folderthumbspath,
				FileUtils.playlistpath, FileUtils.genrepath, FileUtils.songpath}) {
			assertTrue(path, new File(path).isDirectory());
		}
		assertTrue(new File(FileUtils.folderpath + ".nomedia").isFile());
	}

	@Test
	public void storageNotMountedToastsAndCloses() {
		// This is set before launch because the storage check runs during startup, and there it
		// toasts and finishes the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AlbumArtUtility activity = Start.launch().get();
		assertEquals("External storage is not mounted.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void albumsListSortedWithOwnStoreOrDefaultArt() throws Exception {
		// Gives Alpha its own thumbnail, named through modifyFileName under albumpath.
		image(new File(FileUtils.albumpath + FileUtils.modifyFileName("Alpha")), 40, 40, Color.RED);
		// Gives beta store art instead: a file outside the thumbnail folders plus an album-art row
		// that points to it.
		File storeArt = image(new File(FileUtils.folderpath + "store/beta.png"), 40, 40, Color.GREEN);
		ContentValues values = new ContentValues();
		values.put("album_id", albumId("beta"));
		values.put("_data", storeArt.getPath());
		resolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
		AlbumArtUtility activity = Start.launch().get();

		openCategory(activity, ALBUMS);
		assertEquals(View.VISIBLE, activity.listout.getVisibility());
		// The order is alphabetical without regard to case, so the rows are album = 0, Alpha = 1,
		// beta = 2, Gamma = 3.
		assertEquals(Arrays.asList("album", "Alpha", "beta", "Gamma"), activity.listnames);
		assertEquals(Color.RED, centre(rowArt(activity, 1)));
		assertEquals(Color.GREEN, centre(rowArt(activity, 2)));
		// Gamma has neither its own file nor a store row, so it gets the shared default bitmap
		// itself rather than a copy.
		assertSame(activity.thumbnonebmp, rowArt(activity, 3));
	}

	@Test
	public void otherListsOpenWithTheCompanionInstalled() {
		// Without this package only the album list opens, as the alert test below shows.
		installCompanion();
		AlbumArtUtility activity = Start.launch().get();
		// The folder names come from the songs' parent directories, so the two Rock songs yield a
		// single entry. Each row is indexed by category - 1 because the loop starts at ARTISTS =
		// 1.
		String[][] expected = {
				{"artist", "Yan", "Zed"}, {"Blues", "jazz", "Rock"}, {"Chill", "road"}, {"Ambient", "rock"},
				{"Song a", "song b", "song c", "Track"}};
		for (int category = ARTISTS; category <= SONGS; category++) {
			// After the first pass, this closes the list that the previous pass opened.
			activity.onBackPressed();
			openCategory(activity, category);
			assertArrayEquals(expected[category - 1], activity.listnames.toArray());
			// In a row, child 0 is the art (see rowArt) and child 1 is the name.
			assertEquals(expected[category - 1][0], ((TextView) row(activity, 0).getChildAt(1)).getText().toString());
		}
	}

	@Test
	public void otherListWithoutCompanionShowsAlertAndOpensStore() {
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, GENRES);
		// The list overlay never opens; an alert takes its place.
		assertEquals(View.GONE, activity.listout.getVisibility());
		AlertDialog alert = dialog();
		assertEquals("Music player not installed", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The positive button opens a view intent whose address names the companion package.
		assertTrue(store.getDataString().endsWith("?id=com.BraviMex.iSenseMusic"));
	}

	@Test
	public void rowTapOffersTheFourOptions() {
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, ALBUMS);
		// Row 2 is beta; the tap records its name and album id in statics for the chosen option to
		// use.
		touch(row(activity, 2));
		assertEquals("beta", AlbumArtUtility.selectedtext);
		assertEquals(albumId("beta"), AlbumArtUtility.selectedalbumid);
		assertArrayEquals(new String[] {"From gallery", "Download", "Choose existing", "Clear art"},
				shadowOf(dialog()).getItems());
	}

	@Test
	public void galleryPickStoresAlbumJpegAndArtistPng() throws Exception {
		installCompanion();
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, ALBUMS);
		// Row 3 is Gamma. Harness writes a 300 by 300 image into .tempphoto and returns RESULT_OK,
		// as a picker would.
		Intent pick = pickFromGallery(activity, 3, Color.BLUE);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("true", pick.getStringExtra("crop"));
		assertEquals(1, pick.getIntExtra("aspectX", 0));
		assertEquals(1, pick.getIntExtra("aspectY", 0));
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picker is asked to write its square crop to .tempphoto under folderpath.
		assertEquals(FileUtils.folderpath + ".tempphoto", output.getPath());
		byte[] jpeg = Files.readAllBytes(new File(storedArt("Gamma")).toPath());
		// The bytes FF D8 open every JPEG file, so album art reached through the album-art table
		// is stored as JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertNotSame(activity.thumbnonebmp, rowArt(activity, 3));

		activity.onBackPressed();
		openCategory(activity, ARTISTS);
		pickFromGallery(activity, 1, Color.BLUE);
		byte[] png = Files.readAllBytes(new File(FileUtils.artistpath + FileUtils.modifyFileName("Yan")).toPath());
		// Bytes 1 to 3 of the PNG signature spell PNG, so artist art is stored as PNG under
		// artistpath.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		assertEquals(Color.BLUE, centre(rowArt(activity, 1)));
	}

	@Test
	public void existingOverlayListsAllThumbsAndStoresTheTappedOne() throws Exception {
		installCompanion();
		// Gives the genre folder an entry directly, so the existing-art overlay has thumbnails
		// from two categories to list.
		File genreArt = image(new File(FileUtils.genrepath + "g"), 40, 40, Color.YELLOW);
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, ALBUMS);
		// Row 0 is the album named album, which gives it a store entry for the overlay to list.
		pickFromGallery(activity, 0, Color.BLUE);
		activity.onBackPressed();

		openCategory(activity, SONGS);
		option(activity, 0, AlbumArtUtility.optionExisting);
		assertEquals(View.VISIBLE, activity.allthumbsout.getVisibility());
		// The list holds the album's store file first and the genre file second.
		assertEquals(Arrays.asList(storedArt("album"), genreArt.getAbsolutePath()), activity.allthumbspath);
		idle();
		// Entry 1 is the genre file. Its child 1 is the view that takes the tap.
		touch(((ViewGroup) activity.allthumbsgrid.getChildAt(1)).getChildAt(1));
		assertEquals(View.GONE, activity.allthumbsout.getVisibility());
		// The chosen image is copied to the song's own thumbnail file and shown on its row.
		assertTrue(new File(FileUtils.songpath + FileUtils.modifyFileName("Song a")).isFile());
		assertEquals(Color.YELLOW, centre(rowArt(activity, 0)));
	}

	@Test
	public void clearRemovesStoreRowFileAndOwnFile() throws Exception {
		image(new File(FileUtils.albumpath + FileUtils.modifyFileName("beta")), 40, 40, Color.RED);
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, ALBUMS);
		// Row 2 is beta; the gallery pick gives it an album-art row and a stored file.
		pickFromGallery(activity, 2, Color.BLUE);
		File stored = new File(storedArt("beta"));
		// The own thumbnail is written again after the pick, so Clear has both a store entry and
		// an own file to remove.
		image(new File(FileUtils.albumpath + FileUtils.modifyFileName("beta")), 40, 40, Color.RED);

		option(activity, 2, AlbumArtUtility.optionClear);
		// A null storedArt means the album-art row for beta is gone.
		assertNull(storedArt("beta"));
		assertFalse(stored.exists());
		assertFalse(new File(FileUtils.albumpath + FileUtils.modifyFileName("beta")).exists());
		assertSame(activity.thumbnonebmp, rowArt(activity, 2));
	}

	@Test
	public void menuOpensDisclaimer() {
		AlbumArtUtility activity = Start.launch().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Disclaimer", menu.getItem(0).getTitle().toString());
		// The menu item is selected directly because Robolectric shows no menu to tap.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Disclaimer", shadowOf(dialog()).getTitle().toString());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void backClosesOverlayThenListThenApp() {
		AlbumArtUtility activity = Start.launch().get();
		openCategory(activity, ALBUMS);
		// Row 0 with the Existing option opens the thumbnail overlay on top of the list.
		option(activity, 0, AlbumArtUtility.optionExisting);
		activity.onBackPressed();
		assertEquals(View.GONE, activity.allthumbsout.getVisibility());
		assertEquals(View.VISIBLE, activity.listout.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, activity.listout.getVisibility());
		// With only the list open, back closes the list but keeps the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
