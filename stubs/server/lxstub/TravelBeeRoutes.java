package lxstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the TravelBee itinerary service (it is not the real service), under /travelbee on
 * the LX stand-in server, answering from the data files in stubs/data/travelbee:
 * <ul>
 * <li>/travelbee/config: the TravelBee configuration of the LX tab (XML)</li>
 * <li>/travelbee/api/login?username=&amp;password= or ?fb_token=: a sign-in; answers
 * {"token","user","name","friends":[..]}, or 401 {"error"} for a wrong user name or password</li>
 * <li>/travelbee/api/itineraries?token=: the signed-in user's itineraries, each with the tab and
 * group it is listed under; 401 without a valid token</li>
 * <li>/travelbee/api/itinerary?iid=&amp;token=: an itinerary's places, categories and filters;
 * 403 when the user may not see it</li>
 * <li>/travelbee/api/place?pid=: a place's detail</li>
 * <li>/travelbee/Content/{Pins,Categories,Conditions,Sources,Stars}/NAME.png: solid images in the
 * colours of the data</li>
 * </ul>
 */
public class TravelBeeRoutes {

	private static final File DATA = new File(LXStubServer.DATA, "travelbee");
	private static final List<String> TABS = Arrays.asList("Personal", "Friend", "Premium", "Community", "Concierge");
	private static final String FACEBOOK_USER = "facebook";

	private final LXStubServer server;
	/** signed-in sessions: token to user name */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private TravelBeeRoutes(LXStubServer server) {
		this.server = server;
	}

	static void register(LXStubServer server) {
		TravelBeeRoutes routes = new TravelBeeRoutes(server);
		server.route("/travelbee/", routes::answer);
	}

	private LXStubServer.Answer answer(LXStubServer.Request request) throws Exception {
		String path = request.path.substring("/travelbee".length());
		if (path.equals("/config")) {
			return LXStubServer.Answer.xml(server.read(new File(DATA, "config.xml")));
		} else if (path.equals("/api/login")) {
			return login(request);
		} else if (path.equals("/api/itineraries")) {
			return itineraries(request);
		} else if (path.equals("/api/itinerary")) {
			return itinerary(request);
		} else if (path.equals("/api/place")) {
			return place(request);
		} else if (path.startsWith("/Content/") && path.endsWith(".png")) {
			return image(path.substring("/Content/".length(), path.length() - ".png".length()));
		}
		return LXStubServer.Answer.notFound();
	}

	private LXStubServer.Answer login(LXStubServer.Request request) throws Exception {
		String user = null;
		String facebookToken = request.param("fb_token");
		if (facebookToken != null && facebookToken.length() > 0) {
			// the stand-in cannot ask Facebook about the token: a Facebook sign-in is a guest
			user = FACEBOOK_USER;
		} else {
			Element account = find(elements("users", "user"), "name", request.param("username"));
			if (account != null && account.getAttribute("password").equals(request.param("password"))) {
				user = account.getAttribute("name");
			}
		}
		if (user == null) {
			return json(401, "{\"error\":\"Invalid username or password\"}");
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		Element account = find(elements("users", "user"), "name", user);
		StringBuilder out = new StringBuilder("{\"token\":").append(q(token)).append(",\"user\":").append(q(user))
				.append(",\"name\":").append(q(account != null ? account.getAttribute("display") : "Facebook user"))
				.append(",\"friends\":").append(array(friends(user))).append('}');
		return json(200, out.toString());
	}

	private LXStubServer.Answer itineraries(LXStubServer.Request request) throws Exception {
		String user = sessions.get(String.valueOf(request.param("token")));
		if (user == null) {
			return json(401, "{\"error\":\"Not signed in\"}");
		}
		List<String> friends = friends(user);
		List<Element> users = elements("users", "user");
		StringBuilder out = new StringBuilder("{\"user\":").append(q(user)).append(",\"itineraries\":[");
		boolean first = true;
		for (String tab : TABS) {
			for (Element itinerary : elements("itineraries", "itinerary")) {
				String owner = itinerary.getAttribute("owner");
				String group = itinerary.getAttribute("group");
				boolean listed;
				if (tab.equals("Personal")) {
					listed = owner.equals(user);
				} else if (tab.equals("Friend")) {
					listed = friends.contains(owner);
					Element friend = find(users, "name", owner);
					group = friend != null ? friend.getAttribute("display") : owner;
				} else {
					listed = tab.equals(itinerary.getAttribute("tab"));
				}
				if (listed) {
					out.append(first ? "" : ",").append("{\"iid\":").append(q(itinerary.getAttribute("iid")))
							.append(",\"name\":").append(q(itinerary.getAttribute("name")))
							.append(",\"ds\":").append(q(itinerary.getAttribute("ds")))
							.append(",\"de\":").append(q(itinerary.getAttribute("de")))
							.append(",\"tab\":").append(q(tab)).append(",\"group\":").append(q(group)).append('}');
					first = false;
				}
			}
		}
		return json(200, out.append("]}").toString());
	}

	private LXStubServer.Answer itinerary(LXStubServer.Request request) throws Exception {
		Element itinerary = find(elements("itineraries", "itinerary"), "iid", request.param("iid"));
		if (itinerary == null) {
			return json(404, "{\"error\":\"No such itinerary\"}");
		}
		String user = request.param("token") == null ? null : sessions.get(request.param("token"));
		String owner = itinerary.getAttribute("owner");
		boolean published = owner.length() == 0;
		if (!published && (user == null || !(owner.equals(user) || friends(user).contains(owner)))) {
			return json(user == null ? 401 : 403, "{\"error\":\"Not your itinerary\"}");
		}
		List<Element> places = elements("places", "place");
		Set<String> types = new LinkedHashSet<String>();
		Set<String> conditions = new LinkedHashSet<String>();
		StringBuilder placesJson = new StringBuilder("[");
		NodeList stops = itinerary.getElementsByTagName("stop");
		for (int i = 0; i < stops.getLength(); i++) {
			Element stop = (Element) stops.item(i);
			Element place = find(places, "pid", stop.getAttribute("pid"));
			List<String> placeConditions = texts(place, "condition");
			types.add(place.getAttribute("category"));
			conditions.addAll(placeConditions);
			placesJson.append(i == 0 ? "" : ",").append("{\"pid\":").append(q(place.getAttribute("pid")))
					.append(",\"title\":").append(q(place.getAttribute("title")))
					.append(",\"address\":").append(q(text(place, "address")))
					.append(",\"lat\":").append(q(place.getAttribute("lat")))
					.append(",\"lon\":").append(q(place.getAttribute("lon")))
					.append(",\"category\":").append(q(place.getAttribute("category")))
					.append(",\"filters\":").append(array(placeConditions))
					.append(",\"date\":").append(q(stop.getAttribute("date")))
					.append(",\"note\":").append(q(stop.getTextContent().trim())).append('}');
		}
		// only the categories and filters that the itinerary's places use
		StringBuilder categoriesJson = new StringBuilder("[");
		for (Element category : elements("categories", "category")) {
			if (types.contains(category.getAttribute("type"))) {
				categoriesJson.append(categoriesJson.length() > 1 ? "," : "").append("{\"name\":")
						.append(q(category.getAttribute("name"))).append(",\"type\":")
						.append(q(category.getAttribute("type"))).append('}');
			}
		}
		StringBuilder filtersJson = new StringBuilder("[");
		for (Element filter : elements("conditions", "filter")) {
			List<String> values = texts(filter, "condition");
			if (values.stream().anyMatch(conditions::contains)) {
				filtersJson.append(filtersJson.length() > 1 ? "," : "").append("{\"name\":")
						.append(q(filter.getAttribute("name"))).append(",\"values\":").append(array(values)).append('}');
			}
		}
		return json(200, "{\"iid\":" + q(itinerary.getAttribute("iid")) + ",\"name\":" + q(itinerary.getAttribute("name"))
				+ ",\"categories\":" + categoriesJson + "],\"filters\":" + filtersJson + "],\"places\":" + placesJson + "]}");
	}

	private LXStubServer.Answer place(LXStubServer.Request request) throws Exception {
		Element place = find(elements("places", "place"), "pid", request.param("pid"));
		if (place == null) {
			return json(404, "{\"error\":\"No such place\"}");
		}
		String content = server.base() + "/travelbee/Content/";
		Element category = find(elements("categories", "category"), "type", place.getAttribute("category"));
		Element source = find(elements("sources", "source"), "id", place.getAttribute("source"));
		int rating = Integer.parseInt(place.getAttribute("rating"));
		StringBuilder out = new StringBuilder("{\"pid\":").append(q(place.getAttribute("pid")))
				.append(",\"title\":").append(q(place.getAttribute("title")))
				.append(",\"category\":").append(q(category.getAttribute("name")))
				.append(",\"image\":").append(q(content + "Categories/" + category.getAttribute("type") + ".png"))
				.append(",\"source\":").append(q(source.getAttribute("name")))
				.append(",\"sourceLogo\":").append(q(content + "Sources/" + source.getAttribute("id") + ".png"))
				.append(",\"rating\":").append(rating)
				.append(",\"ratingImage\":").append(q(rating > 0 ? content + "Stars/" + rating + ".png" : null))
				.append(",\"conditions\":[");
		List<String> conditions = texts(place, "condition");
		for (int i = 0; i < conditions.size(); i++) {
			out.append(i == 0 ? "" : ",").append("{\"name\":").append(q(conditions.get(i))).append(",\"icon\":")
					.append(q(content + "Conditions/" + slug(conditions.get(i)) + ".png")).append('}');
		}
		out.append("],\"attributes\":[");
		String[][] attributes = { { "address", "Address" }, { "phone", "Phone" }, { "hours", "Opening hours" } };
		boolean first = true;
		for (String[] attribute : attributes) {
			String value = text(place, attribute[0]);
			if (value != null) {
				out.append(first ? "" : ",").append("{\"label\":").append(q(attribute[1])).append(",\"value\":")
						.append(q(value)).append('}');
				first = false;
			}
		}
		out.append("],\"description\":").append(q(text(place, "description"))).append('}');
		return json(200, out.toString());
	}

	/** a solid image: KIND/NAME names a category, condition, source or star count in the data */
	private LXStubServer.Answer image(String name) throws Exception {
		String kind = name.substring(0, name.indexOf('/') + 1);
		String key = name.substring(kind.length());
		Element found = null;
		int width = 24, height = 24;
		if (kind.equals("Pins/") || kind.equals("Categories/")) {
			found = find(elements("categories", "category"), "type", key);
			if (kind.equals("Categories/")) {
				width = 64;
				height = 48;
			}
		} else if (kind.equals("Sources/")) {
			found = find(elements("sources", "source"), "id", key);
			width = 32;
			height = 16;
		} else if (kind.equals("Conditions/")) {
			for (Element filter : elements("conditions", "filter")) {
				for (String condition : texts(filter, "condition")) {
					if (slug(condition).equals(key)) {
						found = filter;
					}
				}
			}
			width = 16;
			height = 16;
		} else if (kind.equals("Stars/") && key.matches("[1-5]")) {
			// one 12-pixel gold step per star
			return new LXStubServer.Answer(200, "image/png", png(12 * Integer.parseInt(key), 12, "f4d03f"));
		}
		if (found == null) {
			return LXStubServer.Answer.notFound();
		}
		return new LXStubServer.Answer(200, "image/png", png(width, height, found.getAttribute("colour")));
	}

	private List<String> friends(String user) throws Exception {
		Element account = find(elements("users", "user"), "name", user);
		List<String> friends = new ArrayList<String>();
		if (account != null && account.getAttribute("friends").length() > 0) {
			friends.addAll(Arrays.asList(account.getAttribute("friends").split(",")));
		}
		return friends;
	}

	private static List<Element> elements(String file, String tag) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATA, file + ".xml"))
				.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static Element find(List<Element> elements, String attribute, String value) {
		for (Element element : elements) {
			if (element.getAttribute(attribute).equals(value)) {
				return element;
			}
		}
		return null;
	}

	private static List<String> texts(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent().trim());
		}
		return texts;
	}

	private static String text(Element parent, String tag) {
		List<String> texts = texts(parent, tag);
		return texts.isEmpty() ? null : texts.get(0);
	}

	private static String slug(String text) {
		return text.toLowerCase().replaceAll("[^a-z0-9]+", "-");
	}

	private static LXStubServer.Answer json(int status, String text) {
		return LXStubServer.Answer.text(status, "application/json; charset=utf-8", text);
	}

	private static String array(List<String> values) {
		StringBuilder out = new StringBuilder("[");
		for (String value : values) {
			out.append(out.length() > 1 ? "," : "").append(q(value));
		}
		return out.append(']').toString();
	}

	/** the text as a JSON string, or null */
	private static String q(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** a PNG of one colour (RRGGBB), 8-bit RGB */
	private static byte[] png(int width, int height, String colour) throws IOException {
		int rgb = Integer.parseInt(colour, 16);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					deflater.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(typeBytes);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
