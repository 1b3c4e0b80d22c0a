/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.DialogError, whose
 * service cannot be reached from a run: a failure of the sign-in dialog. The stand-in's dialog
 * does not fail, so nothing raises it; it is the type DialogListener.onError takes.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
