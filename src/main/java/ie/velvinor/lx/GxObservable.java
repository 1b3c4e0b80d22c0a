package ie.velvinor.lx;

/**
 * A screen that reloads its content when its tab is picked again.
 */
public interface GxObservable {

	/** reloads the content for the feed key that has just been set */
	void resetContents() throws Exception;
}
