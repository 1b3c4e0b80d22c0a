/*
 * Holds the inputs of one provider search, together with the Handler that receives its result, and
 * formats them into a query URL. getSearchUrl reads config parameters through the context stored
 * by setContext, which stays null until that call.
 */
package dental.tasks;

import android.content.Context;
import android.os.Handler;

import ie.velvinor.lx.feeds.LXFeedManager;

public class SearchParameters {
	
	/**
	 * The base URL is followed directly by "&lat=", so it is expected to end inside an existing
	 * query string.
	 */
	private static final String SEARCH_PARAMS = "%s&lat=%s&lng=%s&rdi=%s&prg=%s&sp=%s&anp=%s&%s";

	private String searchUrl;
	
	private String radius;
	public String latitude;
	public String longitude;
	private String programId;
	private String specialtyId;
	private String acceptingPatient;
	private Handler handler;
	private Context context;
	
	public SearchParameters(String searchUrl, String radius, String latitude, String longitude, String programId, String specialtyId, 
											String acceptingPatient, Handler handler) {
		this.searchUrl = searchUrl;
		// Keeps only the first space-separated word, so "25 miles" becomes "25". A null radius
		// throws NullPointerException.
		this.radius = radius.split(" ")[0];
		this.latitude = latitude;
		this.longitude = longitude;
		this.programId = programId;
		// A null or empty specialty or accepting-patient value becomes "0".
		this.specialtyId = specialtyId != null && specialtyId.length() > 0 ? specialtyId : "0";
		this.acceptingPatient = acceptingPatient != null && acceptingPatient.length() > 0 ? acceptingPatient : "0";
		this.handler = handler;
	}

	public String getSearchUrl() {
		String configParams;
		
		try {
			configParams = LXFeedManager.getInstance(context).getConfigParams();
		} catch (Exception e) {
			e.printStackTrace();
			configParams = LXFeedManager.getDefaultConfigParams();
		}
		return String.format(SEARCH_PARAMS, searchUrl, latitude, longitude, radius, programId, specialtyId, acceptingPatient, 
																																	configParams);
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Only emptiness is checked, so non-numeric strings still count as valid coordinates.
	 */
	public boolean hasInvalidCoordinates() {
		if (latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0) {
			return false;
		}
		return true;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
}
