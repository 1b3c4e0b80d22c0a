package lxstub;

import static lxstub.LXStubServer.Answer.json;
import static lxstub.LXStubServer.quote;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the TravelBee itinerary service (it is not the real service), under /travelbee on
 * the LX stand-in server, answering from the data files in stubs/data/travelbee:
 * <ul>
 * <li>/travelbee/config: the TravelBee configuration of the LX tab (XML)</li>
 * <li>/travelbee/api/login?username=&amp;password= or ?fb_token=: a sign-in; answers
 * {"token","friends":[..]}, or 401 {"error"} for a wrong user name or password</li>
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
		StringBuilder out = new StringBuilder("{\"token\":").append(quote(token))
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
		StringBuilder out = new StringBuilder("{\"itineraries\":[");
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
					out.append(first ? "" : ",").append("{\"iid\":").append(quote(itinerary.getAttribute("iid")))
							.append(",\"name\":").append(quote(itinerary.getAttribute("name")))
							.append(",\"ds\":").append(quote(itinerary.getAttribute("ds")))
							.append(",\"de\":").append(quote(itinerary.getAttribute("de")))
							.append(",\"tab\":").append(quote(tab)).append(",\"group\":").append(quote(group)).append('}');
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
			placesJson.append(i == 0 ? "" : ",").append("{\"pid\":").append(quote(place.getAttribute("pid")))
					.append(",\"title\":").append(quote(place.getAttribute("title")))
					.append(",\"address\":").append(quote(text(place, "address")))
					.append(",\"lat\":").append(quote(place.getAttribute("lat")))
					.append(",\"lon\":").append(quote(place.getAttribute("lon")))
					.append(",\"category\":").append(quote(place.getAttribute("category")))
					.append(",\"filters\":").append(array(placeConditions))
					.append(",\"date\":").append(quote(stop.getAttribute("date")))
					.append(",\"note\":").append(quote(stop.getTextContent().trim())).append('}');
		}
		// only the categories and filters that the itinerary's places use
		StringBuilder categoriesJson = new StringBuilder("[");
		for (Element category : elements("categories", "category")) {
			if (types.contains(category.getAttribute("type"))) {
				categoriesJson.append(categoriesJson.length() > 1 ? "," : "").append("{\"name\":")
						.append(quote(category.getAttribute("name"))).append(",\"type\":")
						.append(quote(category.getAttribute("type"))).append('}');
			}
		}
		StringBuilder filtersJson = new StringBuilder("[");
		for (Element filter : elements("conditions", "filter")) {
			List<String> values = texts(filter, "condition");
			if (values.stream().anyMatch(conditions::contains)) {
				filtersJson.append(filtersJson.length() > 1 ? "," : "").append("{\"name\":")
						.append(quote(filter.getAttribute("name"))).append(",\"values\":").append(array(values)).append('}');
			}
		}
		return json(200, "{\"name\":" + quote(itinerary.getAttribute("name"))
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
		StringBuilder out = new StringBuilder("{\"title\":").append(quote(place.getAttribute("title")))
				.append(",\"category\":").append(quote(category.getAttribute("name")))
				.append(",\"image\":").append(quote(content + "Categories/" + category.getAttribute("type") + ".png"))
				.append(",\"source\":").append(quote(source.getAttribute("name")))
				.append(",\"sourceLogo\":").append(quote(content + "Sources/" + source.getAttribute("id") + ".png"))
				.append(",\"rating\":").append(rating)
				.append(",\"ratingImage\":").append(quote(rating > 0 ? content + "Stars/" + rating + ".png" : null))
				.append(",\"conditions\":[");
		List<String> conditions = texts(place, "condition");
		for (int i = 0; i < conditions.size(); i++) {
			out.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(conditions.get(i))).append(",\"icon\":")
					.append(quote(content + "Conditions/" + slug(conditions.get(i)) + ".png")).append('}');
		}
		out.append("],\"attributes\":[");
		String[][] attributes = { { "address", "Address" }, { "phone", "Phone" }, { "hours", "Opening hours" } };
		boolean first = true;
		for (String[] attribute : attributes) {
			String value = text(place, attribute[0]);
			if (value != null) {
				out.append(first ? "" : ",").append("{\"label\":").append(quote(attribute[1])).append(",\"value\":")
						.append(quote(value)).append('}');
				first = false;
			}
		}
		out.append("],\"description\":").append(quote(text(place, "description"))).append('}');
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
			return new LXStubServer.Answer(200, "image/png",
					LXStubServer.solidImage(12 * Integer.parseInt(key), 12, 0xf4d03f, "png"));
		}
		if (found == null) {
			return LXStubServer.Answer.notFound();
		}
		return new LXStubServer.Answer(200, "image/png", LXStubServer.solidImage(width, height,
				Integer.parseInt(found.getAttribute("colour"), 16), "png"));
	}

	private List<String> friends(String user) throws Exception {
		Element account = find(elements("users", "user"), "name", user);
		List<String> friends = new ArrayList<String>();
		if (account != null && account.getAttribute("friends").length() > 0) {
			friends.addAll(Arrays.asList(account.getAttribute("friends").split(",")));
		}
		return friends;
	}

	private List<Element> elements(String file, String tag) throws Exception {
		return LXStubServer.elements(server.parse(new File(DATA, file + ".xml")), tag);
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

	private static String array(List<String> values) {
		StringBuilder out = new StringBuilder("[");
		for (String value : values) {
			out.append(out.length() > 1 ? "," : "").append(quote(value));
		}
		return out.append(']').toString();
	}
}
