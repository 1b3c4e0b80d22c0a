/*
 * Declares menu item handling and the rebuilding of an options menu from a MenuBuilder.
 */
package ie.velvinor.lx.activities;

import android.view.MenuItem;

import ie.velvinor.lx.util.MenuBuilder;

public interface MenuNavigable {

    boolean optionsItemSelected(MenuItem item);

    void recreateOptionsMenu(MenuBuilder menuBuilder);
}
