/*
 * Stand-in for android-gif-drawable's GifImageView (see GifDrawable for why): an ImageView that,
 * like the library's, shows a picture URI as a GifDrawable when it can.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the URI's bytes and shows them as a GifDrawable, falling back to ImageView when decoding
 * fails.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageURI(Uri uri) {
		try {
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			setImageDrawable(new GifDrawable(out.toByteArray()));
		} catch (IOException e) {
			super.setImageURI(uri);
		}
	}
}
