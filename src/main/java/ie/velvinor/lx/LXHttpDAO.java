package ie.velvinor.lx;

import ie.velvinor.lx.client.LXHttpClientDecorator;

/**
 * Gets the data at a URL over HTTP, with the device and location parameters the decorator adds.
 */
public class LXHttpDAO implements ILXDAO {

	/**
	 * @return the response stream, or null when the server does not answer 200
	 */
	@Override
	public Object getData(String url) throws Exception {
		return LXHttpClientDecorator.streamHttpGet(url);
	}
}
