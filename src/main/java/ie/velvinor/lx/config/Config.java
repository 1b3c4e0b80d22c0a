package ie.velvinor.lx.config;

import aldalin.mobile.R;

/**
 * A class to hold configuration values that are only defined at compile time
 *
 */
public class Config {

	/**
	 * A static final int set from a constant is a compile-time constant, so code that uses it gets
	 * the value copied in when it is compiled.
	 */
	public static final int INTERPOLATION_TIME = R.string.interpolationTime;

}
