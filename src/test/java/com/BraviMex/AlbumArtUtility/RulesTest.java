/*
 * Checks the rules the jobs rest on, mostly by calling static members of _root, FileUtils and
 * BitmapDecodeUtils directly. Only the .tsize test launches AlbumArtUtility, and the orientation
 * test builds a plain Activity for screen-dependent sizes. setUp resets and fills the store as the
 * other tests do and also clears reducethumbsize, a static flag that reset leaves unchanged.
 */
package com.BraviMex.AlbumArtUtility;

import static com.BraviMex.AlbumArtUtility.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: thumbnail sizes, album-art paths, decoding and bitmap shapes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	@Before
	public void setUp() {
		reset();
		fill();
		// Cleared here because the thumb-size test sets it to true and reset leaves it unchanged.
		_root.reducethumbsize = false;
	}

	@Test
	public void thumbSizeStepsAtSixFortyIsHalvedAndFloorsAtOneTwentyEight() {
		// Widths below 640 give 256, and 640 or more gives 512.
		_root.setthumbsizepx(639);
		assertEquals(256, _root.thumbsizepx);
		_root.setthumbsizepx(640);
		assertEquals(512, _root.thumbsizepx);
		_root.reducethumbsize = true;
		// The reduce flag halves the result: 512 becomes 256.
		_root.setthumbsizepx(640);
		assertEquals(256, _root.thumbsizepx);
		_root.setthumbsizepx(255);
		// 255 gives 256 before halving, and the halved result is 128, the floor.
		assertEquals(128, _root.thumbsizepx);
	}

	@Test
	public void tsizeFileHalvesThumbnailsAndDefaultartReplacesDefaultImage() throws Exception {
		new File(FileUtils.folderpath).mkdirs();
		// An empty .tsize file in folderpath is enough to make launch halve the size; the default
		// screen gives 256, as the orientation test shows, so the result is 128.
		new File(FileUtils.folderpath + ".tsize").createNewFile();
		image(new File(FileUtils.folderpath + "defaultart"), 30, 30, Color.MAGENTA);
		AlbumArtUtility activity = Start.launch().get();
		assertEquals(128, _root.thumbsizepx);
		assertEquals(Color.MAGENTA, centre(activity.thumbnonebmp));
		// The default art is scaled to cachethumbpx wide.
		assertEquals(_root.cachethumbpx, activity.thumbnonebmp.getWidth());
	}

	@Test
	public void cacheSizesComeFromTheShorterSideInBothOrientations() {
		for (String qualifiers : new String[] {"port", "land"}) {
			// The plus sign changes only the orientation, so port and land give the same screen
			// with its width and height swapped.
			RuntimeEnvironment.setQualifiers("+" + qualifiers);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			_root.setcachethumbpx(activity, activity);
			// The same three values in both orientations show that the sizes come from the shorter
			// side.
			assertEquals(qualifiers, 64, _root.cachethumbpx);
			assertEquals(qualifiers, 160, _root.gridsizepx);
			assertEquals(qualifiers, 256, _root.thumbsizepx);
		}
	}

	@Test
	public void albumArtPathsSkipMissingAndEmptyFilesAndDropOutOfDateThumbs() throws Exception {
		File good = image(new File(FileUtils.folderpath + "store/good"), 20, 20, Color.RED);
		File empty = new File(FileUtils.folderpath + "store/empty");
		empty.createNewFile();
		// Three album-art rows: one points to a real image, one to an empty file and one to a path
		// with no file.
		String[][] rows = {{"album", good.getPath()}, {"beta", empty.getPath()}, {"Gamma", FileUtils.folderpath + "none"}};
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("album_id", albumId(row[0]));
			values.put("_data", row[1]);
			resolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
		}
		File cached = image(new File(FileUtils.albumpath + FileUtils.modifyFileName("album")), 20, 20, Color.RED);
		// The cached thumbnail is 10 s older than its store file, so it is out of date.
		cached.setLastModified(good.lastModified() - 10000);

		_root.setinoutpaths(RuntimeEnvironment.getApplication());
		// Only the real image survives; the empty file and the missing path are left out. The list
		// and albumIds stay in step.
		assertEquals(Arrays.asList(good.getPath()), _root.albumartinpath.list);
		assertEquals(Arrays.asList(albumId("album")), _root.albumartinpath.albumIds);
		assertFalse(cached.exists());
	}

	@Test
	public void decodeSampleSizeFloorsTheRatioAndRejectsNonImages() throws Exception {
		File big = image(new File(FileUtils.folderpath + "big.png"), 1000, 800, Color.RED);
		BitmapDecodeUtils decode = new BitmapDecodeUtils(big.getPath(), 300, 300);
		assertTrue(decode.isDecodable);
		// 1000/300 is about 3.33 and 800/300 about 2.67. The expected 2 is the floor of the
		// smaller ratio.
		assertEquals(2, decode.optionsToDecode.inSampleSize);
		File text = new File(FileUtils.folderpath + "text");
		Files.write(text.toPath(), "no image".getBytes());
		assertFalse(new BitmapDecodeUtils(text.getPath(), 300, 300).isDecodable);
	}

	@Test
	public void fileNamesAreHashDigitsWithMinusAsS() {
		// These values match String.hashCode: abc hashes to 96354, and polygenelubricants hashes
		// to Integer.MIN_VALUE, whose minus sign becomes S. A null name gives 0.
		assertEquals("96354", FileUtils.modifyFileName("abc"));
		assertEquals("S2147483648", FileUtils.modifyFileName("polygenelubricants"));
		assertEquals("0", FileUtils.modifyFileName(null));
	}

	@Test
	public void cropAndScaleGiveTheExpectedSizes() {
		Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Bitmap square = FileUtils.CropSquareArtBitmap(wide, true);
		// A 300 by 200 bitmap crops to a 200 by 200 square on its shorter side.
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		// A 10 by 10 bitmap gives null instead of a crop.
		assertNull(FileUtils.CropSquareArtBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), true));
		Bitmap scaled = FileUtils.CreateScaledBitmapNew(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888),
				0, 100, false, true, true);
		assertEquals(150, scaled.getWidth());
		// A height of 100 with the 3:2 ratio kept gives a width of 150.
		assertEquals(100, scaled.getHeight());
	}
}
