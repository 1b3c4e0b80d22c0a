package lxstub;

/**
 * Stand-in for YouTube's still-image host: /youtube/vi/ID/default.jpg answers the small still of
 * the video ID, drawn in a colour of its own that is worked out from the id; other sizes are not
 * found.
 */
public class YouTubeRoutes {

	static void register(LXStubServer server) {
		server.route("/youtube/vi/", request -> {
			String[] parts = request.path.substring("/youtube/vi/".length()).split("/");
			if (parts.length != 2 || !parts[1].equals("default.jpg")) {
				return LXStubServer.Answer.notFound();
			}
			int colour = parts[0].hashCode() & 0xffffff;
			return new LXStubServer.Answer(200, "image/jpeg", LXStubServer.solidImage(48, 36, colour, "jpg"));
		});
	}
}
