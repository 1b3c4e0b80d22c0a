package ie.velvinor.lx.widgets;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One action of a QuickAction pop-up: an icon, a title, and what a tap on it does.
 */
public class ActionItem {

	private final Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public ActionItem(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
