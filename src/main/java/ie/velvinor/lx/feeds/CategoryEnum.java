package ie.velvinor.lx.feeds;

/**
 * The categories of the out-and-about feed. The names are those of
 * ie.velvinor.lx.model.CategoryDrawableEnum, since the screens convert between the two with
 * valueOf(name()). Properties holds the client's own places.
 */
public enum CategoryEnum {
	Culture, Emergency, Food, Bar, Shopping, Transport, Sport, Properties;
}
