package lxstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Stand-in for YouTube's still-image host: /youtube/vi/ID/SIZE.jpg answers a still of the video
 * ID, drawn in a colour of its own that is worked out from the id, for the videos that a feed in
 * stubs/data/feeds names (watch?v=ID); other ids are not found.
 */
public class YouTubeRoutes {

	public static void register(LXStubServer server) {
		server.route("/youtube/vi/", request -> {
			String[] parts = request.path.substring("/youtube/vi/".length()).split("/");
			if (parts.length != 2 || !parts[1].endsWith(".jpg") || !named(parts[0])) {
				return LXStubServer.Answer.notFound();
			}
			// "default" is YouTube's small still; the other sizes are larger
			boolean small = "default.jpg".equals(parts[1]);
			BufferedImage still = new BufferedImage(small ? 48 : 64, small ? 36 : 48, BufferedImage.TYPE_INT_RGB);
			int colour = parts[0].hashCode() & 0xffffff;
			for (int y = 0; y < still.getHeight(); y++) {
				for (int x = 0; x < still.getWidth(); x++) {
					still.setRGB(x, y, colour);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(still, "jpg", out);
			return new LXStubServer.Answer(200, "image/jpeg", out.toByteArray());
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
