package ie.velvinor.lx.util;

/**
 * The id of the client whose configuration is loaded, set each time a configuration loads.
 */
public class ClientContext {

	private static final ClientContext instance = new ClientContext();

	private volatile String clientId;

	private ClientContext() {
	}

	public static ClientContext getInstance() {
		return instance;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
