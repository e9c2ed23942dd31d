/*
 * Stand-in for android-gif-drawable's GifDrawable. The served library decodes through native
 * libraries built for Android devices only, which Robolectric cannot load. This one shows the
 * picture's first frame and keeps the play state that the callers toggle.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Decodes the bytes once into a single still Bitmap; start and stop only flip a flag and redraw,
 * whereas the library's GifDrawable advances frames.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
	private boolean running;

	public GifDrawable(byte[] bytes) throws IOException {
		super(decode(bytes));
	}

	public GifDrawable(String filePath) throws IOException {
		this(read(filePath));
	}

	private static byte[] read(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new FileNotFoundException(filePath);
		}
		return Files.readAllBytes(file.toPath());
	}

	private static Bitmap decode(byte[] bytes) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			throw new IOException("not a picture");
		}
		return bitmap;
	}

	@Override
	public void start() {
		running = true;
		invalidateSelf();
	}

	@Override
	public void stop() {
		running = false;
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/** Only the first frame is shown, so there is no frame to go back or forward to. */
	public void reset() {
	}

	/**
	 * Ignores the position, whereas the library seeks playback there.
	 */
	public void seekTo(int milliseconds) {
	}
}
