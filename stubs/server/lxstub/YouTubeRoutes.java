package lxstub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for YouTube's still-image host: /youtube/vi/ID/default.jpg answers the small still of
 * the video ID, drawn in a colour of its own that is worked out from the id, for the videos that a
 * feed in stubs/data/feeds names (watch?v=ID); other ids and sizes are not found.
 */
public class YouTubeRoutes {

	public static void register(LXStubServer server) {
		server.route("/youtube/vi/", request -> {
			String[] parts = request.path.substring("/youtube/vi/".length()).split("/");
			if (parts.length != 2 || !parts[1].equals("default.jpg") || !named(parts[0])) {
				return LXStubServer.Answer.notFound();
			}
			int colour = parts[0].hashCode() & 0xffffff;
			return new LXStubServer.Answer(200, "image/jpeg", LXStubServer.solidImage(48, 36, colour, "jpg"));
		});
	}

	/** whether a feed of the data names the video */
	private static boolean named(String id) throws Exception {
		File[] feeds = new File(LXStubServer.DATA, "feeds").listFiles();
		for (File feed : feeds == null ? new File[0] : feeds) {
			if (new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).contains("v=" + id + "\"")) {
				return true;
			}
		}
		return false;
	}
}
