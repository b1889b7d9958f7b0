package cn.com.bravono.taxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Picture helpers: shrinking a picture to JPEG bytes within a size, and decoding bytes.
 */
public class ImageUtil {

	/**
	 * Reads the picture at uri, scales it to fit maxWidth x maxHeight (0 or less: no bound) and
	 * encodes it as JPEG at quality, lowering the quality and then the size until it takes at most
	 * maxBytes. Null when the picture can't be read.
	 */
	public static byte[] getResizedImageData(int maxWidth, int maxHeight, int maxBytes,
			int quality, Uri uri, Context context) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(uri, context, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			int boundW = maxWidth > 0 ? maxWidth : bounds.outWidth;
			int boundH = maxHeight > 0 ? maxHeight : bounds.outHeight;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= boundW
					|| bounds.outHeight / (options.inSampleSize * 2) >= boundH) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = decode(uri, context, options);
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min(1f, Math.min((float) boundW / bitmap.getWidth(),
					(float) boundH / bitmap.getHeight()));
			while (true) {
				Bitmap scaled = bitmap;
				if (scale < 1f) {
					scaled = Bitmap.createScaledBitmap(bitmap,
							Math.max(1, Math.round(bitmap.getWidth() * scale)),
							Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				}
				for (int q = quality; q > 0; q -= 10) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					scaled.compress(Bitmap.CompressFormat.JPEG, q, out);
					if (out.size() <= maxBytes || (scaled.getWidth() <= 1 && scaled.getHeight() <= 1)) {
						return out.toByteArray();
					}
				}
				scale *= 0.75f;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options)
			throws Exception {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** Decodes picture bytes; null bytes give null. */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options options) {
		if (bytes == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
