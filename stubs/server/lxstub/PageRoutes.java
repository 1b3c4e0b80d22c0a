package lxstub;

import java.io.File;

/**
 * Stand-in for the client's web pages that the In-app browser tab opens: /pages/NAME serves
 * stubs/data/pages/NAME_LN.html for the request's language (ln), or NAME.html.
 */
public class PageRoutes {

	public static void register(LXStubServer server) {
		server.route("/pages/", request -> {
			String name = request.path.substring(request.path.lastIndexOf('/') + 1);
			File chosen = LXStubServer.inLanguage("pages/" + name, ".html", request);
			if (chosen == null) {
				return LXStubServer.Answer.notFound();
			}
			return LXStubServer.Answer.text(200, "text/html; charset=utf-8", server.read(chosen));
		});
	}
}
