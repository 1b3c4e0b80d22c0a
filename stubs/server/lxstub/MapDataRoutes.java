package lxstub;

import static lxstub.LXStubServer.attr;
import static lxstub.LXStubServer.elements;
import static lxstub.LXStubServer.escape;
import static lxstub.LXStubServer.quote;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * Stand-in for the map data services (not the real ones), answering from stubs/data:
 * <ul>
 * <li>/find/search: the provider search (find/providers.xml): the providers offering program prg,
 * of specialty sp (0 any), accepting patients anp (0 any), within rdi miles of lat/lng, nearest
 * first, several providers of one office as a group;</li>
 * <li>/lx/outaboutprograms.page?st=STATE: the programs offered in a state (find/programs.xml);</li>
 * <li>/yelp/phone_search?phone=...: the review summary of the business with that phone number
 * (yelp/businesses.xml), no business for an unknown number;</li>
 * <li>/imagecache?...&amp;wd=&amp;ht=&amp;im=NAME: the image NAME of stubs/data/images scaled to wd x ht.</li>
 * </ul>
 */
public class MapDataRoutes {

	private static final double EARTH_RADIUS_MILES = 3958.8;

	static void register(LXStubServer server) {
		server.route("/find/search", request -> search(server, request));
		server.route("/lx/outaboutprograms.page", request -> programs(server, request));
		server.route("/yelp/phone_search", request -> review(server, request));
		server.route("/imagecache", MapDataRoutes::scaledImage);
	}

	static LXStubServer.Answer search(LXStubServer server, LXStubServer.Request request) throws Exception {
		double latitude;
		double longitude;
		double radius;
		try {
			latitude = Double.parseDouble(request.param("lat"));
			longitude = Double.parseDouble(request.param("lng"));
			radius = Double.parseDouble(request.param("rdi"));
		} catch (RuntimeException e) {
			return LXStubServer.Answer.text(400, "text/plain", "lat, lng and rdi must be numbers");
		}
		String program = request.param("prg");
		String specialty = request.param("sp");
		String accepting = request.param("anp");

		Element data = server.parse(new File(LXStubServer.DATA, "find/providers.xml"));
		int limit = Integer.parseInt(data.getAttribute("limit"));

		// matching providers by office, the offices nearest first
		Map<Element, List<Element>> offices = new LinkedHashMap<Element, List<Element>>();
		List<Element> byDistance = elements(data, "office");
		final Map<Element, Double> distances = new LinkedHashMap<Element, Double>();
		for (Element office : byDistance) {
			distances.put(office, miles(latitude, longitude,
					Double.parseDouble(office.getAttribute("la")), Double.parseDouble(office.getAttribute("lo"))));
		}
		byDistance.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
		int matched = 0;
		for (Element office : byDistance) {
			if (distances.get(office) > radius) {
				continue;
			}
			for (Element provider : elements(office, "provider")) {
				if (listed(provider.getAttribute("prg"), program)
						&& (isAny(specialty) || listed(provider.getAttribute("sp"), specialty))
						&& (isAny(accepting) || accepting.equals(provider.getAttribute("anp")))) {
					if (matched++ < limit) {
						offices.computeIfAbsent(office, o -> new ArrayList<Element>()).add(provider);
					}
				}
			}
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<oa");
		xml.append(attr("bl", data.getAttribute("bl"))).append(attr("zm", data.getAttribute("zm")))
				.append(attr("mt", data.getAttribute("mt"))).append(attr("srv", data.getAttribute("srv")))
				.append(attr("imc", data.getAttribute("imc"))).append(attr("vw", data.getAttribute("vw")))
				.append(attr("all", matched > limit ? "No" : "Yes")).append(">\n");
		xml.append("<ct").append(attr("id", data.getAttribute("ct-id"))).append(attr("tl", data.getAttribute("ct-tl")))
				.append(attr("pi", data.getAttribute("ct-pi"))).append(attr("di", data.getAttribute("ct-di"))).append("/>\n");
		for (Map.Entry<Element, List<Element>> entry : offices.entrySet()) {
			Element office = entry.getKey();
			List<Element> providers = entry.getValue();
			if (providers.size() == 1) {
				provider(xml, office, providers.get(0), true);
			} else {
				xml.append("<grp").append(place(office)).append(attr("pi", providers.get(0).getAttribute("pi")))
						.append(attr("di", providers.get(0).getAttribute("di"))).append(">\n");
				for (Element provider : providers) {
					provider(xml, office, provider, false);
				}
				xml.append("</grp>\n");
			}
		}
		return LXStubServer.Answer.xml(xml.append("</oa>\n").toString());
	}

	private static void provider(StringBuilder xml, Element office, Element provider, boolean withPlace) {
		xml.append("<lo");
		for (String name : new String[] {"nm", "anp", "onm", "em", "ws", "ph", "rv", "prg", "sp", "pi", "di"}) {
			if (provider.hasAttribute(name)) {
				xml.append(attr(name, provider.getAttribute(name)));
			}
		}
		if (withPlace) {
			xml.append(place(office));
		}
		xml.append("><ad>").append(escape(office.getAttribute("ad"))).append("</ad><ds>")
				.append(escape(provider.getAttribute("ds"))).append("</ds></lo>\n");
	}

	private static String place(Element office) {
		return attr("la", office.getAttribute("la")) + attr("lo", office.getAttribute("lo"))
				+ attr("city", office.getAttribute("city")) + attr("state", office.getAttribute("state"));
	}

	static LXStubServer.Answer programs(LXStubServer server, LXStubServer.Request request) throws Exception {
		String state = request.param("st");
		Element data = server.parse(new File(LXStubServer.DATA, "find/programs.xml"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<prgs>\n");
		for (Element program : elements(data, "program")) {
			if (state != null && listed(program.getAttribute("st"), state)) {
				xml.append("<prg").append(attr("id", program.getAttribute("id"))).append(attr("nm", program.getAttribute("nm"))).append("/>\n");
			}
		}
		return LXStubServer.Answer.xml(xml.append("</prgs>\n").toString());
	}

	static LXStubServer.Answer review(LXStubServer server, LXStubServer.Request request) throws Exception {
		String phone = digits(request.param("phone"));
		Element data = server.parse(new File(LXStubServer.DATA, "yelp/businesses.xml"));
		StringBuilder json = new StringBuilder("{\"businesses\":[");
		for (Element business : elements(data, "business")) {
			if (phone.length() > 0 && phone.equals(digits(business.getAttribute("phone")))) {
				json.append("{\"review_count\":").append(Integer.parseInt(business.getAttribute("review_count")))
						.append(",\"mobile_url\":").append(quote(business.getAttribute("mobile_url")))
						.append(",\"rating_img_url\":").append(quote(server.base() + "/images/" + business.getAttribute("rating_img")))
						.append('}');
				break;
			}
		}
		return LXStubServer.Answer.json(200, json.append("]}").toString());
	}

	static LXStubServer.Answer scaledImage(LXStubServer.Request request) throws Exception {
		String name = request.param("im");
		File file = new File(LXStubServer.DATA, "images/" + (name == null ? "" : new File(name).getName()));
		if (name == null || !file.isFile()) {
			return LXStubServer.Answer.notFound();
		}
		BufferedImage scaled = new BufferedImage(Integer.parseInt(request.param("wd")), Integer.parseInt(request.param("ht")), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(ImageIO.read(file), 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		return new LXStubServer.Answer(200, "image/png", png.toByteArray());
	}

	/** great-circle distance in miles (haversine) */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static boolean isAny(String id) {
		return id == null || id.length() == 0 || "0".equals(id);
	}

	/** whether the comma-separated list holds the id */
	private static boolean listed(String list, String id) {
		return id != null && Arrays.asList(list.split(",")).contains(id);
	}

	private static String digits(String text) {
		return text == null ? "" : text.replaceAll("[^0-9]", "");
	}
}
