package com.BraviMex.AlbumArtUtility;

import static com.BraviMex.AlbumArtUtility.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import imagesearch.ImageSearchStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Download (J8): from a list row to the image-search stand-in and back with the saved art. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadArtTest {
	/**
	 * A new server on a free port for each test; tearDown stops it.
	 */
	ImageSearchStub search;
	ActivityController<AlbumArtUtility> main;

	@Before
	public void setUp() throws Exception {
		reset();
		fill();
		installCompanion();
		File folder = new File(FileUtils.sdpath + "search");
		// A query of album artist matches files 1 to 3 but not other.png. File 1 is 300 by 200
		// red, file 2 is no image and is reported with w = h = 0, and file 3 is 200 by 200 blue.
		image(new File(folder, "album artist 1.png"), 300, 200, Color.RED);
		Files.write(new File(folder, "album artist 2.png").toPath(), "not an image".getBytes());
		image(new File(folder, "album artist 3.png"), 200, 200, Color.BLUE);
		image(new File(folder, "other.png"), 200, 200, Color.BLUE);
		search = new ImageSearchStub(folder);
		// This must be set before launch, since DownloadArt finds the stub through this property.
		System.setProperty("searchurl", search.searchUrl());
		main = Start.launch();
	}

	@After
	public void tearDown() {
		// Stopping at once frees the port and the server's thread before the next test starts its
		// own stub.
		search.stop();
	}

	/** Opens a category, taps a row, picks Download and starts the screen it asks for. */
	DownloadArt download(int category, int position) {
		openCategory(main.get(), category);
		option(main.get(), position, AlbumArtUtility.optionDownload);
		// Robolectric records the started activity without running it, so the test checks its
		// target and then builds that activity itself from the same intent.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DownloadArt.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadArt.class, intent).setup().get();
	}

	/**
	 * Waits until the counter reads the expected number, the loader thread has ended, and the
	 * centre pixel of the shown bitmap has the expected colour.
	 */
	static void waitShown(DownloadArt screen, String number, int color) throws Exception {
		waitFor(() -> {
			// A cleared ImageView keeps a drawable that holds no bitmap.
			BitmapDrawable shown = (BitmapDrawable) screen.centerimg.getDrawable();
			// The drawable is null before the first image loads.
			Bitmap bitmap = shown == null ? null : shown.getBitmap();
			return number.equals(screen.textno.getText().toString()) && !screen.loadthread.isAlive()
					&& bitmap != null && centre(bitmap) == color;
		});
	}

	@Test
	public void searchStepsSkipsBrokenWrapsAndSavesAlbumArt() throws Exception {
		DownloadArt screen = download(ALBUMS, 0);
		// The search text joins the row's album name and its artist, album and artist.
		assertEquals("album artist", screen.textbox.getText().toString());
		waitShown(screen, "1/3", Color.RED);
		screen.btnnext.performClick();
		// Next from 1/3 lands on 3/3 because result 2 fails to decode and is passed over.
		waitShown(screen, "3/3", Color.BLUE);
		screen.btnnext.performClick();
		// Next from the last result wraps to the first, and previous from the first wraps to the
		// last.
		waitShown(screen, "1/3", Color.RED);
		screen.btnprev.performClick();
		waitShown(screen, "3/3", Color.BLUE);

		screen.btnsave.performClick();
		assertTrue(screen.isFinishing());
		Bitmap stored = BitmapFactory.decodeFile(storedArt("album"));
		// The test checks channel ranges rather than an exact colour, because stored album art is
		// JPEG, which is lossy.
		assertTrue(Color.blue(centre(stored)) > 200 && Color.red(centre(stored)) < 50);
		// Pausing and resuming the main screen makes its row show the newly saved art.
		main.pause().resume();
		int shown = centre(rowArt(main.get(), 0));
		assertTrue(Color.blue(shown) > 200 && Color.red(shown) < 50);
	}

	@Test
	public void savingForArtistWritesRoundedPng() throws Exception {
		DownloadArt screen = download(ARTISTS, 0);
		assertEquals("artist", screen.textbox.getText().toString());
		// Result 1 is the 300 by 200 red image, cropped to a square when saved.
		waitShown(screen, "1/3", Color.RED);
		screen.btnsave.performClick();
		assertTrue(screen.isFinishing());
		Bitmap png = BitmapFactory.decodeFile(FileUtils.artistpath + FileUtils.modifyFileName("artist"));
		assertEquals(Color.RED, centre(png));
		// The corner pixel is fully transparent, so the saved artist PNG has rounded corners.
		assertEquals(0, Color.alpha(png.getPixel(0, 0)));
	}

	@Test
	public void noMatchSaysErrorThenSearchUsesEditedTextAndCancelCloses() throws Exception {
		DownloadArt screen = download(ALBUMS, 0);
		waitShown(screen, "1/3", Color.RED);
		// No file name holds both nothing and here, so the stub returns no links.
		screen.textbox.setText("nothing here");
		screen.btnsearch.performClick();
		waitFor(() -> "Error in Search".equals(screen.textno.getText().toString()));
		// Only file 3 holds both words, which gives a single result of 1/1.
		screen.textbox.setText("artist 3");
		screen.btnsearch.performClick();
		waitShown(screen, "1/1", Color.BLUE);
		screen.btncancel.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void resultsThatAllFailToLoadAreSkippedOnceEach() throws Exception {
		DownloadArt screen = download(ALBUMS, 0);
		waitShown(screen, "1/3", Color.RED);
		int toasts = ShadowToast.shownToastCount();
		// Only the non-image file matches, so every result of this search fails to load.
		screen.textbox.setText("artist 2");
		screen.btnsearch.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// Keeps the looper turning for about 500 ms after the first toast, to catch any repeated
		// failure.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			idle();
		}
		// Exactly one toast must appear, so a failing result is skipped once and never retried.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Null Image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWhileAnImageLoadsWaitsForThatLoad() throws Exception {
		DownloadArt screen = download(ALBUMS, 0);
		waitShown(screen, "1/3", Color.RED);
		CountDownLatch slowImage = new CountDownLatch(1);
		// Stands in a loader that blocks on the latch, so the search below starts while an image
		// load is still running.
		screen.loadthread = screen.new loadImageThread() {
			@Override
			public void run() {
				try {
					slowImage.await();
				} catch (InterruptedException e) {
				}
			}
		};
		screen.loadthread.start();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any background thread so the test can fail on them; the
		// previous handler is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			screen.btnnext.performClick();
			screen.textbox.setText("nothing here");
			screen.btnsearch.performClick();
			// Gives the search time to reach the still-running load before the latch releases it.
			Thread.sleep(500);
			slowImage.countDown();
			// Stops early on the first crash; otherwise it waits for the error message and for
			// both threads to end.
			waitFor(() -> !crashes.isEmpty() || "Error in Search".equals(screen.textno.getText().toString())
					&& !screen.startthread.isAlive() && !screen.loadthread.isAlive());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void stringtolistKeepsEmptyPiecesAndDropsTrailingOne() {
		// stringtolist is called on a bare instance without starting the activity.
		DownloadArt screen = new DownloadArt();
		// Empty pieces between separators are kept and the trailing empty piece is dropped. The
		// second case shows the separator can be longer than one character.
		assertEquals(Arrays.asList("a", "", "b"), screen.stringtolist("a&&b&", "&"));
		assertEquals(Arrays.asList("w", "h=1"), screen.stringtolist("w::h=1", "::"));
	}
}
