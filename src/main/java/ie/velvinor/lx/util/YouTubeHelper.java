package ie.velvinor.lx.util;

import android.net.Uri;

import java.util.List;

/**
 * The still images YouTube keeps for each video.
 */
public class YouTubeHelper {

	/**
	 * The still image's address for a video id and a size name ("default", "0", "hqdefault"...);
	 * the same pattern as the youTubeTNUrl string.
	 */
	private static final String THUMBNAIL_URL = "http://img.youtube.com/vi/%1$s/%2$s.jpg";

	/**
	 * @param videoUrl a video's address: watch?v=ID, youtu.be/ID, /embed/ID or /v/ID
	 * @param sizeName which still image
	 * @return the still image's address
	 * @throws IllegalArgumentException when no video id is found in videoUrl
	 */
	public static String getThumbNailUrl(String videoUrl, String sizeName) {
		return String.format(THUMBNAIL_URL, getVideoId(videoUrl), sizeName);
	}

	private static String getVideoId(String videoUrl) {
		Uri uri = Uri.parse(videoUrl == null ? "" : videoUrl.trim());
		String id = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
		if (id == null || id.length() == 0) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() == 1 && uri.getHost() != null && uri.getHost().endsWith("youtu.be")) {
				id = segments.get(0);
			} else if (segments.size() >= 2 && ("embed".equals(segments.get(0)) || "v".equals(segments.get(0)))) {
				id = segments.get(1);
			}
		}
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("No video id in " + videoUrl);
		}
		return id;
	}
}
