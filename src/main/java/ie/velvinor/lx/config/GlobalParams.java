package ie.velvinor.lx.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters the configuration feed hands to the whole application (prm elements), such as the
 * booking engine URL under "be".
 */
public class GlobalParams {

	private static final GlobalParams instance = new GlobalParams();

	private final Map<String, String> parameters = new HashMap<String, String>();

	private GlobalParams() {
	}

	public static GlobalParams getInstance() {
		return instance;
	}

	public synchronized void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** the value of the parameter, or null when the configuration has not named it */
	public synchronized String getParameter(String name) {
		return parameters.get(name);
	}
}
