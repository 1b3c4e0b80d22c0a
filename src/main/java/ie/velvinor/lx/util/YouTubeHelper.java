package ie.velvinor.lx.util;

import android.content.Context;
import android.net.Uri;

import aldalin.mobile.R;

import java.io.IOException;

/**
 * The still images YouTube keeps for each video.
 */
public class YouTubeHelper {

	/**
	 * @param videoUrl a video's address: watch?v=ID
	 * @param sizeName which still image ("default", "0", "hqdefault"...)
	 * @return the still image's address: the youTubeTNUrl pattern on the youtube.images host
	 * @throws IllegalArgumentException when no video id is found in videoUrl
	 */
	public static String getThumbNailUrl(String videoUrl, String sizeName, Context context) throws IOException {
		return context.getString(R.string.youTubeTNUrl, LXPropertiesUtil.getProperty("youtube.images", context), getVideoId(videoUrl), sizeName);
	}

	private static String getVideoId(String videoUrl) {
		Uri uri = Uri.parse(videoUrl == null ? "" : videoUrl.trim());
		String id = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("No video id in " + videoUrl);
		}
		return id;
	}
}
