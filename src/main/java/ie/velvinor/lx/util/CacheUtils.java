package ie.velvinor.lx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps feeds and images in the application's internal storage, one file per URL, named from the
 * URL's hash.
 */
public class CacheUtils {

	private static final String FEED_PREFIX = "feed_";
	private static final String IMAGE_PREFIX = "img_";

	/**
	 * Writes the stream to the cache file of the URL and closes it.
	 *
	 * @return true when written, false for a null stream
	 */
	public static boolean saveFileToCache(InputStream in, String url, Context context) throws IOException {
		if (in == null) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(cacheFile(FEED_PREFIX, url, context));
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}

	/** the cached copy of the URL's feed, or null when there is none */
	public static InputStream readFileFromCache(String url, Context context) throws IOException {
		File file = cacheFile(FEED_PREFIX, url, context);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/** the stored image of the URL, or null when there is none */
	public static Bitmap readImageFromInternalStorage(String url, Context context) {
		File file = cacheFile(IMAGE_PREFIX, url, context);
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/** stores the image of the URL as PNG */
	public static void storeImageOnInternalStorage(Bitmap bitmap, String url, Context context) throws IOException {
		OutputStream out = new FileOutputStream(cacheFile(IMAGE_PREFIX, url, context));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static File cacheFile(String prefix, String url, Context context) {
		return new File(context.getFilesDir(), prefix + Integer.toHexString(String.valueOf(url).hashCode()));
	}
}
