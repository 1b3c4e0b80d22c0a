/*
 * Wraps an Android menu so items can be added or removed through chained calls that return the
 * same builder; one constructor first inflates a menu resource into the menu, the other uses the
 * menu as given.
 */
package ie.velvinor.lx.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import ie.velvinor.lx.feeds.config.FormatEnum;

public class MenuBuilder {

	public final Menu menu;

	public MenuBuilder(Activity activity, Menu menu, int resId) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(resId, menu);
		this.menu = menu;
	}

	public MenuBuilder(Menu menu) {
		this.menu = menu;
	}

	public MenuBuilder add(FormatEnum menuFormatEnum, String title) {

		// The id adds the title's hash code to the format's menu option id, so one format listed
		// under several titles gets a separate id for each title.
		int itemId = menuFormatEnum.menuOptionId + title.hashCode();

		MenuItem item = menu.add(0, itemId, 0, title);
		item.setIcon(menuFormatEnum.drawableRes);
		return this;
	}

	public void clear() {
		menu.clear();
	}

	public MenuBuilder add(int menuId, int resStringId, int drawableResID) {

		MenuItem item = menu.add(0, menuId, 0, resStringId);
		item.setIcon(drawableResID);

		return this;
	}

	public MenuBuilder removeItem(int menuId) {

		menu.removeItem(menuId);
		return this;
	}

	public SubMenu addSubMenu(int groupId, int menuId, int menuString,
			int drawableRes) {
		SubMenu sub = menu.addSubMenu(groupId, menuId, 0, menuString);
		sub.setIcon(drawableRes);
		return sub;
	}
}
