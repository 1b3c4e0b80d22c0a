package ie.velvinor.lx;

/**
 * Gets the raw data at a URL.
 */
public interface ILXDAO {

	Object getData(String url) throws Exception;
}
