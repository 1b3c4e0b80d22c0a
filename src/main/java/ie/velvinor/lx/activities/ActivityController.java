/*
 * Holds the navigation logic shared by the LX activities. Each activity creates its own instance,
 * but the registry of observed activities and their MenuBuilders lives in static maps keyed by
 * simple class name, as does the current title, which is also persisted in shared preferences.
 * Activities register on create and unregister on destroy, and createOptionsMenu records a builder
 * for each activity. A menu selection is mapped through FormatEnum to an activity class; a
 * matching registered activity is reset with the new feed link key, and then that class is
 * started. Reload paths refresh feeds on a background thread and clear the stored title before
 * starting the next screen, and handleFeedMessage shows the configuration feed's message until its
 * stored view count reaches its repeat value.
 */
package ie.velvinor.lx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import aldalin.mobile.R;

import ie.velvinor.lx.GxObservable;
import ie.velvinor.lx.LandingActivity;
import ie.velvinor.lx.analytics.GoogleAnalyticsTask;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.feeds.config.LXMessage;
import ie.velvinor.lx.feeds.config.Tab;
import ie.velvinor.lx.util.LXDatabaseUtil;
import ie.velvinor.lx.util.MenuBuilder;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Note that this is not an Activity itself. It holds the navigation, menu and
 * feed message logic shared by the LX activities.
 *
 */
public class ActivityController {

    /**
     * Shared-preferences key for the last selected title, read back when the static title is null.
     */
    private static final String LX_CURRENT_ACTIVITY = "LX_CURRENT_ACTIVITY";
    /**
     * Static, so every activity sees the same current title; null means no title has been chosen
     * since the last reload or start.
     */
    private static String currentActivityTitle;
    /**
     * Per instance; it is set once this instance has built a menu from feed tabs and is not
     * cleared afterwards, so later selections on this instance are decoded.
     */
    private boolean isCustomMenu;

    /**
     * Observed activities by simple class name, at most one entry per name.
     */
    private static final HashMap<String, GxObservable> gxObservables = new HashMap<String, GxObservable>();
    /**
     * Menu builder recorded for each activity by createOptionsMenu, replaced on each call and
     * dropped when the activity unregisters.
     */
    private static final HashMap<String, MenuBuilder> activityMenus = new HashMap<String, MenuBuilder>();

    private ActivityController() {
        super();
    }

    /**
     * Instances carry only the isCustomMenu flag; all other state is static.
     */
    public static ActivityController createActivityController() {
        return new ActivityController();
    }

    public void addGxObservable(final String className, final GxObservable gxObservable) {
        // The first registration per class name wins; a later instance with the same name is
        // ignored until the earlier one is removed.
        if (!gxObservables.containsKey(className)) {
            gxObservables.put(className, gxObservable);
        }
    }

    /**
     * Removing an activity also drops its menu builder, so addMenuItem and menu rebuilds skip that
     * class afterwards.
     */
    public void removeGxObservable(final String className) {
        if (gxObservables.containsKey(className)) {
            gxObservables.remove(className);
        }
        if (activityMenus.containsKey(className)) {
            activityMenus.remove(className);
        }
    }

    public void clearAllGxObservables() {
        gxObservables.clear();
        activityMenus.clear();
    }

    /**
     * 
     * @return the selected {@link LXLocation}, or null if it could not be loaded
     */
    public LXLocation downLoadMenu(final Context context) {
		// Any failure below, including a null configuration after the reload or a non-numeric
		// client key, ends with null, which makes createOptionsMenu use the XML menu.
		LXLocation lxLocation = null;
        try {
            final LXFeedManager feedManager = LXFeedManager.getInstance(context);
            ConfigurationFeed configurationFeed = feedManager.getConfiguration(false);
            if (configurationFeed == null) {
                // When no configuration is returned, the application is reloaded and the
                // configuration is read again.
                feedManager.reloadApplication(false);
                configurationFeed = feedManager.getConfigurationFeed();
            }
			lxLocation = configurationFeed.getSelectedLocation(Integer.parseInt(LXFeedManager.clientKey));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return lxLocation;
    }

	public boolean createOptionsMenu(LXLocation lxLocation, final Activity activity, final Menu menu) {
        MenuBuilder menuBuilder = null;
		// With a location, the menu holds its tabs in list order followed by a Settings entry;
		// without one, the bottom-menu XML resource is inflated.
		if (lxLocation != null) {
            menuBuilder = new MenuBuilder(menu);

			List<Tab> tabs = lxLocation.tabs;

			for (int i = 0; i < tabs.size(); i++) {
				Tab tab = tabs.get(i);
				menuBuilder.add(tab.formatEnum, tab.label);
			}

			menuBuilder.add(FormatEnum.Settings, activity.getResources().getString(R.string.settings));

			isCustomMenu = true;
		} else {
        	menuBuilder = new MenuBuilder(activity, menu, R.menu.lx_bottom_menu);
		}

        // Replaces any builder recorded earlier for the same class, so the registry points at the
        // most recently created menu.
        activityMenus.put(activity.getClass().getSimpleName(), menuBuilder);
        return true;
    }

	public boolean optionItemSelected(Activity activity, final MenuItem item) {
        boolean isItemSelected = false;
		// The item title also serves as the feed link key for the target screen.
		String feedLinkKey = item.getTitle().toString();

		int menuID;

		if(isCustomMenu) {
			// Items built from feed tabs carry encoded ids; XML items use their ids directly.
			menuID = decodeItemId(item.getItemId(), feedLinkKey);
		} else {
			menuID = item.getItemId();
		}

        // A null class means the item is not a navigation item, and false is returned so the
        // caller can handle it.
        final Class activityClazzMatchingMenuOptionId = FormatEnum.getActivityClazzMatchingMenuOptionId(menuID);
        if (activityClazzMatchingMenuOptionId != null) {
			startOrIgnoreItemSelection(activity,activityClazzMatchingMenuOptionId,feedLinkKey);
            isItemSelected = true;
        }
        return isItemSelected;
    }

    public void trackPageView(final String pageView, final Context context) {
    	GoogleAnalyticsTask.trackEventPageView().execute(pageView,context);
    }

    public void trackPageView(final String pageView,
                              final Context context,
                              final String trackingCode) {
        GoogleAnalyticsTask.trackEventPageView().execute(pageView,context,trackingCode);
    }

	/**
	 * Recovers the menu option id by subtracting the title's hash code; for example, an item id of
	 * 1005 whose title hashes to 1000 decodes to option 5. Int subtraction wraps on overflow just
	 * as the matching addition would, so the round trip holds for any hash.
	 */
	private int decodeItemId(final int itemId,
							 final String feedLinkKey) {

		return itemId - feedLinkKey.hashCode();
	}

	/**
	 * Resets the matching observed activity, stores the title as the current activity title and starts the activity.
	 * @param {@link android.app.Activity}
	 * @param {@link java.lang.Class}
	 * @param {@link java.lang.String}
	 */
    public void startOrIgnoreItemSelection(final Activity activity,
										   final Class activityClazzMatchingMenuOptionId,
										   final String feedLinkKey) {

		try {
			// A reset that throws is only logged; the title is still stored and the activity is
			// still started.
			resetActivity(activityClazzMatchingMenuOptionId, feedLinkKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentActivityTitle = feedLinkKey;
		SharedPreferenceUtil.getInstance(activity).putString(LX_CURRENT_ACTIVITY, feedLinkKey);

		// The title extra carries the same feed link key to the started activity.
		final Intent intent = new Intent(activity.getApplicationContext(), activityClazzMatchingMenuOptionId);
		intent.putExtra("title", feedLinkKey);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_left, R.anim.fade_out_anim);
	}

	/**
	 * Gives the feed link key to the first observed activity whose class matches and resets its contents.
	 * @param {@link java.lang.Class}
	 * @param {@link java.lang.String}
	 */
	private void resetActivity(final Class activityClazzMatchingMenuOptionId,
							   final String feedLinkKey) throws Exception {
        final Set<String> classes = gxObservables.keySet();
        final Iterator<String> iterator = classes.iterator();
        while (iterator.hasNext()) {
            final String className = iterator.next();
			final GxObservable gxObservable = gxObservables.get(className);
			// Matches when the registered class is the target class or one of its superclasses;
			// only the first match in map iteration order is reset.
			if(gxObservable.getClass().isAssignableFrom(activityClazzMatchingMenuOptionId)) {
                ((ILXActivity) gxObservable).setFeedLinkKey(feedLinkKey);
				gxObservable.resetContents();
				break;
			}
        }
	}

    public static String getCurrentActivityTitle() {

        return currentActivityTitle;
    }

    /**
     * Falls back to shared preferences only when the static title is null and caches what it
     * finds; returns null if nothing was stored.
     */
    public static String getCurrentStoredActivityTitle(final Context context) {
        if (currentActivityTitle == null) {
            currentActivityTitle = SharedPreferenceUtil.getInstance(context).getString(LX_CURRENT_ACTIVITY, null);

        }
        return currentActivityTitle;
    }

    /**
     * Reloads the application feeds, rebuilds the observed menus and restarts the landing activity
     * @param activity
     * @throws Exception
     */
    public void reloadAndStartLandingActivity(final Activity activity) throws Exception {
        new AsyncTask() {

            LXFeedManager lxFeedManager;

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    lxFeedManager = LXFeedManager.getInstance(activity.getApplicationContext());

                    boolean overrideClientKey = false;

                    // Gx applications reload with the client key overridden.
                    if (lxFeedManager.isGxApplication()) {
                        overrideClientKey = true;
                    }

                    lxFeedManager.reloadApplication(overrideClientKey);

                } catch (Exception e) {
                    // a failed reload is ignored
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object object) {

                // onPostExecute runs on the UI thread; each registered activity that has a
                // recorded builder rebuilds its menu.
                Set<String> classes = gxObservables.keySet();
                Iterator<String> iterator = classes.iterator();

                while (iterator.hasNext()) {
                    String className = iterator.next();
                    GxObservable gxObservable = gxObservables.get(className);

                    if (gxObservable != null) {
                        final MenuBuilder menuBuilder = activityMenus.get(gxObservable.getClass().getSimpleName());

                        if (menuBuilder != null) {
                            ((MenuNavigable) gxObservable).recreateOptionsMenu(menuBuilder);
                        }
                    }
                }

                // Clearing the title in memory and in preferences makes activities created next
                // start from the initial feed link key.
                currentActivityTitle = null;
                SharedPreferenceUtil.getInstance(activity).remove(LX_CURRENT_ACTIVITY);

                // If the feed manager could not be obtained, this block throws and the error is
                // only logged; the landing activity is started regardless.
                try {
                    final Class initialActivityClass = lxFeedManager.getInAppLaunchActivity();
                    // The in-app launch activity, if registered, is reset to the initial feed link
                    // key before the landing screen starts.
                    resetActivity(initialActivityClass,lxFeedManager.getInitialFeedLinkKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(activity.getApplicationContext(), LandingActivity.class);
                // CLEAR_TOP finishes any activities above an existing landing instance in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);

            }
        }.execute();
    }

    /**
     * This flavour of start activity resets all observed activities and starts the given one without reloading
     * the application
     * @param activity
     * @param activityClass
     */
    public void startGxActivity(final Activity activity, final Class activityClass) {

        final Set<String> classes = gxObservables.keySet();
        final Iterator<String> iterator = classes.iterator();
        while (iterator.hasNext()) {
            final String className = iterator.next();
            try {
                // Each registered activity is reset with its current feed link key, and one
                // failure does not stop the others.
                gxObservables.get(className).resetContents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentActivityTitle = null;
        SharedPreferenceUtil.getInstance(activity).remove(LX_CURRENT_ACTIVITY);
        final Intent intent = new Intent(activity.getApplicationContext(), activityClass);
        activity.startActivity(intent);
    }

    /**
     * This flavour of start activity will reload the application in the background and then start the given
     * activity
     * @param activity
     * @param activityClass
     */
    public void startActivity(final Activity activity, final Class activityClass) {

        // Unlike startGxActivity, nothing is reset here; the reload runs off the UI thread, and
        // the activity starts in onPostExecute even if the reload failed.
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    LXFeedManager.getInstance(activity).reloadApplication(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object message) {
                currentActivityTitle = null;
                SharedPreferenceUtil.getInstance(activity).remove(LX_CURRENT_ACTIVITY);
                final Intent intent = new Intent(activity.getApplicationContext(), activityClass);
                activity.startActivity(intent);
            }
        }.execute();
    }

    /**
     * Ignored until createOptionsMenu has recorded a builder for that class.
     */
    public void addMenuItem(final String activityClassName, final int itemId, final int titleResourceId, final int iconResourceId) {
        MenuBuilder menuBuilder = activityMenus.get(activityClassName);
        if (menuBuilder != null) {
            menuBuilder.add(itemId, titleResourceId, iconResourceId);
        }
    }

    public void handleFeedMessage(final Activity lxActivity) throws Exception {
        // Only LXActivity's flag is checked here, and only the OK button below sets it; cancelling
        // the dialog leaves both the flag and the count unchanged, so the message can appear again
        // on the next resume.
        if(!LXActivity.feedMessageShown) {

            final ConfigurationFeed configurationFeed = LXFeedManager.getInstance(lxActivity).getConfigurationFeed();
            final LXMessage lxMessage = configurationFeed.lxMessage;

            if(lxMessage != null) {
                final LXDatabaseUtil lxDatabaseUtil = new LXDatabaseUtil(lxActivity.getApplicationContext());
                lxDatabaseUtil.open();
                try {
                    // -1 when the message has not been stored yet, which counts as no views.
                    int viewCount = Math.max(lxDatabaseUtil.getMessageViewCount(lxMessage.id), 0);
                    // A missing or empty repeat counts as 0, and since viewCount is at least 0
                    // such a message is not shown. For example, repeat "3" with 1 stored view
                    // shows the message, and OK then stores 2.
                    int repeat = lxMessage.repeat != null && lxMessage.repeat.length() > 0 ?  Integer.parseInt(lxMessage.repeat) : 0;

                    if(viewCount < repeat) {

                        String messageBody = null;
                        String messageTitle = null;

                        // A stored message supplies its body at index 0 and its title at index 1;
                        // only when no body is stored are the feed's text and title used and the
                        // message inserted.
                        String[] messageText = lxDatabaseUtil.getMessageText(lxMessage.id);

                        if(messageText != null) {
                            messageBody = messageText[0];
                            messageTitle = messageText[1];
                        }

                        if(messageBody == null) { // we haven't seen this message before
                            messageBody = lxMessage.text;
                            messageTitle = lxMessage.title;

                            if(lxMessage.repeat == null || lxMessage.repeat.length() == 0) {
                                lxMessage.repeat = "0";
                            }

                            lxDatabaseUtil.insertLXMessage(lxMessage);
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(lxActivity);
                        builder.setMessage(messageBody).setCancelable(true)
                                .setTitle(messageTitle != null ? messageTitle : "LX Alert")
                                .setPositiveButton(lxActivity.getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {

                                        lxDatabaseUtil.open();
                                        try {
                                            // The database was closed when handleFeedMessage
                                            // returned, so the click reopens it; the stored count
                                            // is the value read when the dialog was built, plus
                                            // one.
                                            lxDatabaseUtil.incrementMessageViewCount(lxMessage.id, viewCount + 1);
                                            LXActivity.feedMessageShown = true;
                                            LXListActivity.feedMessageShown = true;
                                            LXMapActivity.feedMessageShown = true;
                                        } finally {
                                            lxDatabaseUtil.close();
                                        }
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                } finally {
                    // Closes the connection whether or not a dialog was shown; the click handler
                    // opens and closes its own.
                    lxDatabaseUtil.close();
                }
            }
        }
    }
}
