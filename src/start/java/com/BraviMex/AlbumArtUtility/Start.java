/*
 * Starts the app in its host, Robolectric, which plays the phone: registers the media-store
 * stand-in (stubs/mediastore) for authority "media", marks external storage mounted, launches the
 * launcher activity AlbumArtUtility and writes a PNG of its window to target/start.png.
 * Run: mvn test -Dtest=Start
 */
package com.BraviMex.AlbumArtUtility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import mediastore.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Registers the media-store stand-in and marks external storage mounted. */
	public static void host() {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches AlbumArtUtility as the launcher does. */
	public static ActivityController<AlbumArtUtility> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AlbumArtUtility.class);
		return Robolectric.buildActivity(AlbumArtUtility.class, launcher).setup();
	}

	/** Draws the activity's whole window, action bar included, into a PNG file. */
	public static void screenshot(Activity activity, String path) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		host();
		screenshot(launch().get(), "target/start.png");
	}
}
