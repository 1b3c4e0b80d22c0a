/*
 * Keeps a static device identifier: the telephony device ID, or the line-1 number when that is
 * null or empty.
 */
package ie.velvinor.lx.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdUtil {
	public static String deviceId;
	public static void setDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 deviceId = tm.getDeviceId();
		 if (deviceId == null  || deviceId.length() == 0){
			 deviceId = tm.getLine1Number();
		 }
	}

}
