package lxstub;

import static lxstub.LXStubServer.attr;
import static lxstub.LXStubServer.escape;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the LX server's configuration feed (not the real server): /lx/config?ap=CLIENT
 * answers the configuration of the client in stubs/data/config/CLIENT.xml, in the language ln (the
 * client's first language when it has not that one), with its locations only when lcs=on. An
 * unknown client gets 404.
 */
public class ConfigRoutes {

	static void register(LXStubServer server) {
		server.route("/lx/config", request -> configuration(server, request));
	}

	static LXStubServer.Answer configuration(LXStubServer server, LXStubServer.Request request) throws Exception {
		String client = request.param("ap");
		File file = new File(LXStubServer.DATA, "config/" + client + ".xml");
		if (client == null || !client.matches("\\d+") || !file.isFile()) {
			return LXStubServer.Answer.notFound();
		}
		Element data = server.parse(file);

		List<Element> languages = children(first(data, "languages"), "language");
		String ln = languages.isEmpty() ? request.language() : languages.get(0).getAttribute("id");
		for (Element language : languages) {
			if (language.getAttribute("id").equals(request.language())) {
				ln = request.language();
			}
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cf>\n");
		Element message = first(data, "message");
		if (message != null) {
			Element text = inLanguage(children(message, "text"), ln);
			xml.append("<ms").append(attr("id", message.getAttribute("id"))).append(attr("tl", text.getAttribute("title")))
					.append(attr("re", message.getAttribute("repeat"))).append('>')
					.append(escape(text.getTextContent().trim())).append("</ms>\n");
		}
		if (!languages.isEmpty()) {
			xml.append("<lns").append(attr("lu", first(data, "languages").getAttribute("lu"))).append(">\n");
			for (Element language : languages) {
				xml.append("<ln").append(attr("id", language.getAttribute("id"))).append("/>\n");
			}
			xml.append("</lns>\n");
		}
		Element group = first(data, "group");
		if (group != null) {
			xml.append("<gr").append(attr("tl", group.getAttribute(ln))).append(attr("is", group.getAttribute("search"))).append("/>\n");
		}
		List<Element> criteria = children(data, "criterion");
		if (!criteria.isEmpty()) {
			xml.append("<scs>\n");
			for (Element criterion : criteria) {
				xml.append("<sc").append(attr("lb", criterion.getAttribute(ln))).append(attr("nm", criterion.getAttribute("name"))).append("/>\n");
			}
			xml.append("</scs>\n");
		}
		for (Element param : children(data, "param")) {
			xml.append("<prm").append(attr("nm", param.getAttribute("name"))).append('>')
					.append(escape(param.getTextContent().trim())).append("</prm>\n");
		}
		List<Element> tabs = children(data, "tab");
		if (!tabs.isEmpty()) {
			// before the locations: the handler gives the tabs to the location it holds at </tbs>
			xml.append("<tbs>\n");
			for (Element tab : tabs) {
				xml.append("<tb").append(attr("ft", tab.getAttribute("format"))).append(attr("lb", tab.getAttribute(ln)));
				if (tab.hasAttribute("ts")) {
					xml.append(attr("ts", tab.getAttribute("ts")));
				}
				xml.append(attr("url", tab.getAttribute("url"))).append("/>\n");
			}
			xml.append("</tbs>\n");
		}
		Element locations = first(data, "locations");
		if (locations != null && "on".equals(request.param("lcs"))) {
			xml.append("<lcs").append(attr("lu", locations.getAttribute("lu"))).append(attr("im", locations.getAttribute("image"))).append(">\n");
			for (Element location : children(locations, "location")) {
				// the handler reads ap tl la lo im by name, then each further attribute as a criterion
				xml.append("<lc").append(attr("ap", location.getAttribute("ap"))).append(attr("tl", location.getAttribute("title")))
						.append(attr("la", location.getAttribute("la"))).append(attr("lo", location.getAttribute("lo")))
						.append(attr("im", location.getAttribute("image")));
				for (Element criterion : criteria) {
					String name = criterion.getAttribute("name");
					xml.append(attr(name, location.getAttribute(name)));
				}
				xml.append('>').append(escape(location.getTextContent().trim())).append("</lc>\n");
			}
			xml.append("</lcs>\n");
		}
		return LXStubServer.Answer.xml(xml.append("</cf>\n").toString());
	}

	private static Element inLanguage(List<Element> texts, String ln) {
		for (Element text : texts) {
			if (text.getAttribute("ln").equals(ln)) {
				return text;
			}
		}
		return texts.get(0);
	}

	private static Element first(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && node.getNodeName().equals(name)) {
					found.add((Element) node);
				}
			}
		}
		return found;
	}
}
