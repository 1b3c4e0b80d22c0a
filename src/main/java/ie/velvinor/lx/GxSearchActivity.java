/*
 * Lets the user pick a location, either by tapping one of two property images or by drilling down
 * through up to four configured search levels, with a map as an alternative view. createActivity
 * builds the search data on a background thread while the UI thread waits up to 30 seconds, then
 * makes one button per configured level and fills a sectioned list with the level-1 values.
 * Picking a list item moves one level deeper and relabels the buttons, tapping a button re-queries
 * its level, and typing filters the current items by prefix. The shared items holder and the
 * button labels feed every query, including the map, which draws one pin overlay per location.
 * Picking a final item, a pin or a simple image stores that application id and launches the
 * application.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TwoLineListItem;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXMapActivity;
import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.config.GxSearchCriteria;
import ie.velvinor.lx.gx.GxSearchDAOImpl;
import ie.velvinor.lx.gx.GxSearchItem;
import ie.velvinor.lx.gx.GxSearchLevelEnum;
import ie.velvinor.lx.model.CategoryDrawableEnum;
import ie.velvinor.lx.overlays.BalloonTapHandler;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The activity that provides the gx search screen.
 */
public class GxSearchActivity extends LXMapActivity {

    /**
     * Property key whose value must be exactly "yes" to switch the screen to the two-image layout;
     * any other value, or none, gives the full search.
     */
    private static final String GX_SIMPLE = "gx.simple";

    private static final String YES = "yes";

    /**
     * Tint multiplied onto a level button's background when it is not the active level; the
     * pressed color below marks the single active level.
     */
    private static final int BUTTON_INITIAL_STATE_COLOR = Color.rgb(176, 188, 204);
    private static final int BUTTON_PRESSED_STATE_COLOR = Color.rgb(72, 106, 154);

    private ListView itemListView;

    private EditText searchBox;

    private MapView mapView;

    private ViewFlipper viewFlipper;

    /**
     * Current list contents and search level, shared by the list click handler, the level buttons,
     * the text filter and the map overlay query.
     */
    private GxSearchItemsHolder gxSearchItemsHolder;

    /**
     * Holds one entry per configured level in level order, so position i is the level i+1 button;
     * the list, map and button handlers all index it as level index minus one.
     */
    private List<GxSearchButton> gxSearchButtonList;

    private GxSearchDAOImpl gxSearchDAO;

    /**
     * True while the map child of the flipper is showing; it decides which way the menu options
     * flip and whether resume redraws the pins.
     */
    private boolean hasFlippedToMap = false;

    private DisplayMetrics displayMetrics;

    /**
     * Set once from screen height: any height above 480 pixels counts, so 800 gives true and 480
     * stays false; it picks scaled pin images on the map.
     */
    private boolean isHdpiDevice;

    // custom title bar that appears if groupTitle field is populated
    private boolean customTitleSupported;

    // suppresses the text changed listener while the search box is cleared programmatically
    private boolean ignoreTextChanged = false;

    // used to wait for the locations to be loaded
    private Object lock = new Object();

    // set once the locations have been loaded, anything else is an error
    private boolean locationsLoaded = false;

    /**
     * Shown while the search data loads; both the background task's failure path and the UI thread
     * dismiss it, whichever runs first.
     */
    private ProgressDialog progressDialog;

    // indicates if the simple image view is to be shown instead of the full search
    private boolean isSimpleGx = false;

    // this is the layout to display when simple gx is in effect
    private LinearLayout simpleGxLayout;

    /**
     * Sets up one of two modes and must request window features before setContentView, as Android
     * requires. Simple mode shows only the image layout. Full mode blocks the UI thread until the
     * search data loads or 30 seconds pass. It then builds the level buttons, loads the level-1
     * list and wires the list and text handlers. Any exception in these steps shows the connection
     * error dialog, whose OK button finishes the activity.
     */
    @Override
    public void createActivity(Bundle savedInstanceState) {
        // determine if we need to do a custom title bar for this implementation
        try {

            // Comparing from the constant side means a missing property reads as false rather than
            // throwing.
            isSimpleGx = YES.equals(LXPropertiesUtil.getProperty(GX_SIMPLE, this));

            if (!isSimpleGx) {
                customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            }
            else {
                customTitleSupported = requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            setContentView(R.layout.gx_search);

            // determine the phone width/height for scaling requirements
            displayMetrics = new DisplayMetrics();
            // The metrics are kept because the map later passes them when scaling pin images.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // determine if hdpi, device so we can determine how map pin needs to change 
            if (displayMetrics.heightPixels > 480) {
                isHdpiDevice = true;
            }

            // attach the flipper so we can swap out our search screen with the map overlay view
            viewFlipper = (ViewFlipper) GxSearchActivity.this.findViewById(R.id.gxSearchFlipper);
            // Both animations apply to every flip, whether to the map, back from it, or to the
            // simple layout.
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

            if (isSimpleGx) {
                simpleGxLayout = (LinearLayout) GxSearchActivity.this.findViewById(R.id.simpleGxLayout);
                simpleGxLayout.setVisibility(View.VISIBLE);
                // In simple mode none of the list, search box, map or DAO fields are set, so every
                // later use of them is guarded by isSimpleGx.
                initializeSimpleGxView();
            }
            else {

                itemListView = (ListView) findViewById(R.id.gxListView);

                searchBox = (EditText) findViewById(R.id.gxSearch);

                mapView = (MapView) findViewById(R.id.gxSearchMapView);
                mapView.setBuiltInZoomControls(true);

                gxSearchButtonList = new ArrayList<GxSearchButton>(4);

                // Initialize the GxSearchDAO
                progressDialog = ProgressDialog.show(this, "", "Loading your locations. Please wait...", true);
                // The DAO is built on the thread pool, not the UI thread, while the UI thread
                // waits on the lock below.
                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object... objects) {
                        try {

                            gxSearchDAO = new GxSearchDAOImpl(getApplicationContext());

                            // The waiting thread cannot return from wait until this block exits,
                            // so the flag is already true when it checks again, even though notify
                            // comes first.
                            synchronized (lock) {
                                lock.notify();
                                locationsLoaded = true;
                            }
                        } catch (Exception e) {
                            // handle gracefully for error case
                            e.printStackTrace();
                            // On failure the flag stays false and notify only releases the waiting
                            // thread early, so it reports the load failure at once instead of
                            // after the full 30 seconds.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            synchronized (lock) {
                                lock.notify();
                            }
                        }

                        return null;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);

                // The flag is checked inside the lock, so if the task finished before this point
                // the wait is skipped; otherwise wait returns on notify or after 30000 ms,
                // whichever is first.
                synchronized (lock) {
                    try {
                        if (!locationsLoaded) {
                            lock.wait(30000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        showError(R.string.failedToLoadGxLocationsMessage, R.string.failedToLoadGxLocationsTitle);
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A false flag here covers both a failed load and a timeout, and both show the
                // same error dialog.
                if (!locationsLoaded) {
                    showError(R.string.failedToLoadGxLocationsMessage, R.string.failedToLoadGxLocationsTitle);
                }
                else {
                    LinearLayout gxButtonLayout = (LinearLayout) findViewById(R.id.gxButtonLayout);

                    GxSearchLevelEnum gxSearchLevelEnum = null;

                    // the most recently created button
                    Button button = null;

                    // the deepest level is marked below, on the shared constants, for this configuration only
                    for (GxSearchLevelEnum level : GxSearchLevelEnum.values()) {
                        // The enum constants are shared static objects, so a flag left on by an
                        // earlier setup would otherwise survive into this configuration.
                        level.isDeepestLevel = false;
                    }

                    // programatically create the buttons based up the config information
                    for (int i = 0; i < 4; i++) {

                        // One pass per possible level 0 to 3; a null criteria means that level is
                        // not configured.
                        GxSearchCriteria gxSearchCriteria = gxSearchDAO.getSearchCriteriaForSearchLevel(i);
                        if (gxSearchCriteria != null) {
                            button = new Button(getApplicationContext());
                            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            button.setText(gxSearchCriteria.label);

                            String idStr = "level" + (i + 1) + "Button";
                            // The id is the hash of a name such as "level2Button", so it is stable
                            // for each level but is not a layout resource id.
                            button.setId(idStr.hashCode());
                            gxButtonLayout.addView(button);
                            // Loop index 0 maps to the enum level with index 1, and so on up to
                            // level 4.
                            gxSearchLevelEnum = getGxSearchLevelEnumForIndex(i + 1);
                            GxSearchButton gxSearchButton = new GxSearchButton(button, gxSearchLevelEnum, gxSearchCriteria.name);
                            gxSearchButton.button.setOnClickListener(createButtonOnClickListener(gxSearchLevelEnum, gxSearchButton));

                            if (i == 0) { // default button - set default color
                                // Level 1 is the level shown first, so its button starts in the
                                // pressed tint.
                                gxSearchButton.setPressedButtonStateColor();
                            }

                            gxSearchButtonList.add(gxSearchButton);
                        }

                        // Marks the level of the most recently created button as the deepest. When
                        // all four are configured this fires once at i == 3. With only levels 1
                        // and 2 configured, it fires at i == 2 and again at i == 3, both times on
                        // level 2.
                        if (gxSearchCriteria == null || i == 3) {
                            // mark the last created level as the deepest level
                            gxSearchLevelEnum.isDeepestLevel = true;

                            // hide the button when there is only a single search level
                            if (i == 1 && button != null) {
                                // With only level 1 configured, i == 1 finds no criteria, so the
                                // single level-1 button is hidden and the list alone drives the
                                // selection.
                                button.setVisibility(View.GONE);
                            }
                        }

                    }

                    gxSearchItemsHolder = new GxSearchItemsHolder();

                    // The first list shows level-1 values for the first button's configured name,
                    // with no parent labels to filter by.
                    gxSearchItemsHolder.items = gxSearchDAO.findValuesWithButtonOrigLabel(gxSearchButtonList.get(0).name, GxSearchLevelEnum.GX_LEVEL_1.index, null);
                    gxSearchItemsHolder.currentSearchLevel = GxSearchLevelEnum.GX_LEVEL_1;

                    // The adapter copies the items, so later changes reach the screen only through
                    // refresh.
                    MyIndexerAdapter<GxSearchItem> adapter = new MyIndexerAdapter<GxSearchItem>(getApplicationContext(), 0, gxSearchItemsHolder.items);

                    // Fast scroll uses the adapter's letter sections for its index.
                    itemListView.setFastScrollEnabled(true);
                    itemListView.setAdapter(adapter);

                    // A tap below the deepest level drills one level down and relabels the
                    // buttons. At the deepest level it looks up the application for the tapped
                    // value and launches it. Any exception shows the error dialog, which finishes
                    // the activity when confirmed.
                    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            try {
                                // The item comes from the adapter, not from the holder, because
                                // the list may be showing a filtered subset.
                                GxSearchItem gxSearchItem = (GxSearchItem) parent.getAdapter().getItem(position);
                                // if current item list is not at the deepest level we keep drilling down, otherwise we assume that we've retrieved all of the information that we need, and launch the application
                                if (!gxSearchItemsHolder.currentSearchLevel.isDeepestLevel) {

                                    // The flag makes the watcher skip the single callback that
                                    // clearing the box triggers; the watcher resets it after that
                                    // one call.
                                    ignoreTextChanged = true;   // ignore the text change caused by clearing the search box
                                    searchBox.setText("");

                                    GxSearchLevelEnum parentSearchLevelEnum = gxSearchItemsHolder.currentSearchLevel;

                                    // move to next level of search enum
                                    gxSearchItemsHolder.currentSearchLevel = GxSearchLevelEnum.getChildSearchLevel(gxSearchItemsHolder.currentSearchLevel.index);

                                    // The child level's values are narrowed by the tapped value
                                    // and by that item's associated parent values.
                                    gxSearchItemsHolder.items = gxSearchDAO.findValuesForItemListSelection(gxSearchItem.itemValue, gxSearchItemsHolder.currentSearchLevel.index, gxSearchItem.associatedValues);

                                    // replace parent button label, and associated child labels
                                    setParentAssociatedButtonLabels(parentSearchLevelEnum, gxSearchItem);

                                    // Buttons are held in level order, so the new level's button
                                    // sits at its index minus one. The parent buttons were just
                                    // reset to the initial tint, leaving only this one pressed.
                                    GxSearchButton currentActiveButton = gxSearchButtonList.get(gxSearchItemsHolder.currentSearchLevel.index - 1);
                                    currentActiveButton.setPressedButtonStateColor();

                                    ((MyIndexerAdapter) itemListView.getAdapter()).refresh(gxSearchItemsHolder.items);
                                }
                                else {
                                    // Only here, at the deepest level, is a location resolved to
                                    // an application id, which must parse as an integer when it is
                                    // launched.
                                    String applicationId = gxSearchDAO.findAppIdForLocation(gxSearchItem.itemValue, gxSearchItemsHolder.currentSearchLevel.index);
                                    startApplicationForLocation(applicationId);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                showError(R.string.connectToserverErrorMessage, R.string.connectToServerErrorTitle);
                            }
                        }

                        // replace parent and any intermediate parents button labels with that of the selected item
                        private void setParentAssociatedButtonLabels(GxSearchLevelEnum searchLevel, GxSearchItem gxSearchItem) {
                            // Walks every button from level 1 up to the parent level. For a parent
                            // at level 3 with associated values sl1_value "A" and sl2_value "B",
                            // it sets button 1 to "A", button 2 to "B" and button 3 to the tapped
                            // item's value. A missing sl key leaves that button's label unchanged.
                            for (int i = 0; i < searchLevel.index; i++) {

                                GxSearchButton gxSearchButton = gxSearchButtonList.get(i);

                                if (gxSearchButton.gxSearchLevel.equals(searchLevel)) {
                                    gxSearchButton.button.setText(gxSearchItem.itemValue);
                                }
                                else {
                                    String newLabel = gxSearchItem.associatedValues.get("sl" + (i + 1) + "_value");
                                    if (newLabel != null) {
                                        gxSearchButton.button.setText(newLabel);
                                    }
                                }

                                // Every button up to the parent goes back to the unpressed tint;
                                // the caller then presses the child level's button.
                                gxSearchButton.setInitialButtonStateColor();  // reset back to defaults
                            }
                        }
                    });

                    // The watcher is attached only after the holder and adapter exist, because
                    // every text change reads them.
                    setUpSearchBox();
                }
            }

            // This runs in both modes, and setUpCustomTitleBar skips itself in simple mode.
            setUpCustomTitleBar();

            if (isSimpleGx) {
                // The simple layout is reached by flipping forward twice from the first child.
                flipToSimpleGx();
            }
            else if (gxSearchDAO != null && !"table".equalsIgnoreCase(gxSearchDAO.configurationFeed.initialSearch)) {
                // Any initialSearch value other than "table", ignoring case, opens on the map.
                // That includes a null value, because the comparison is called on the literal.
                flipToMap();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError(R.string.connectToserverErrorMessage, R.string.connectToServerErrorTitle);
        }
    }

    // this sets up the single view that might be displayed instead of the full menu
    // and sets up the touch handlers ...
    private void initializeSimpleGxView() {

        // property picture one
        ImageView pictureOne = (ImageView) GxSearchActivity.this.findViewById(R.id.propertyOneImageView);
        // Each image launches the application whose id is stored under its own property key.
        pictureOne.setImageResource(R.drawable.simple_gx_prop_one);
        pictureOne.setOnTouchListener(createSimpleGxOnTouchListener("gx.simple.prop.one"));

        // property picture two
        ImageView pictureTwo = (ImageView) GxSearchActivity.this.findViewById(R.id.propertyTwoImageView);
        pictureTwo.setImageResource(R.drawable.simple_gx_prop_two);
        pictureTwo.setOnTouchListener(createSimpleGxOnTouchListener("gx.simple.prop.two"));
    }

    /**
     * Builds a click listener that launches the application named by the given property key. It
     * returns null if reading the property throws, and it swallows exceptions raised during
     * launch.
     */
    private View.OnClickListener createSimpleGxOnClickListener(String propKey) {
        View.OnClickListener onClickListener = null;

        try {
            final String propAppId = LXPropertiesUtil.getProperty(propKey, this);

            onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        startApplicationForLocation(propAppId);
                    } catch (Exception e) {
                        // handle gracefully
                        e.printStackTrace();
                    }
                }
            };
        } catch (Exception e) {
            // handle gracefully
            e.printStackTrace();
        }

        return onClickListener;
    }

    // replicate the onclick handler by using the touch event
    // look at the y coordinate: touches at or above the configured height open the
    // gx.simple.url page, anything below starts the application for the property
    private View.OnTouchListener createSimpleGxOnTouchListener(String propKey) {
        // The property is read once, when the listener is built; if that read throws, the method
        // returns null and setOnTouchListener receives null.
        View.OnTouchListener onTouchListener = null;

        try {
            final String propAppId = LXPropertiesUtil.getProperty(propKey, this);
            onTouchListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {

                        float y = event.getY();
                        // The split height comes from an integer resource. If it were 100, a touch
                        // at y = 80 opens the URL and one at y = 150 launches the application; y =
                        // 100 exactly opens the URL, because the test is less than or equal.
                        float touchHeight = getResources().getInteger(R.integer.gxSimpleTouchHeight);

                        if (y <= touchHeight) {
                            String url = LXPropertiesUtil.getProperty("gx.simple.url", GxSearchActivity.this);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                        }
                        else {
                            startApplicationForLocation(propAppId);
                        }

                    } catch (Exception e) {
                        // handle gracefully
                        e.printStackTrace();
                    }
                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still runs.
                    return false;
                }
            };

        } catch (Exception e) {
            // handle gracefully
            e.printStackTrace();
        }

        return onTouchListener;
    }

    /**
     * Fills the custom title only in full mode and only when the window accepted the custom title
     * feature. It falls back to a fixed title when the DAO is missing or groupTitle is null or
     * empty.
     */
    private void setUpCustomTitleBar() {
        // set the title bar to the groupTitle
        if (customTitleSupported && !isSimpleGx) {
            // This must come after setContentView, so it runs from the end of createActivity.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);

            TextView titleCenter = (TextView) findViewById(R.id.titleCenter);
            String titleText = "LX Group Application";
            if (gxSearchDAO != null && gxSearchDAO.configurationFeed.groupTitle != null && gxSearchDAO.configurationFeed.groupTitle.length() > 0) {
                titleText = gxSearchDAO.configurationFeed.groupTitle;
            }
            titleCenter.setText(titleText);
        }
    }

    // starts up the application for the specific location
    private void startApplicationForLocation(String applicationId) throws Exception {
        // store the application id in the shared preferences so we can query once we launch the activity

        Context context = getApplicationContext();

        // Integer.parseInt throws NumberFormatException for a null or non-numeric id, and callers
        // catch it. The id is stored before the feed manager reloads and before the next activity
        // is launched.
        SharedPreferenceUtil.getInstance(getApplicationContext()).putInt("GX_APP_ID", Integer.parseInt(applicationId));
        LXFeedManager lxFeedManager = LXFeedManager.getInstance(context);
        lxFeedManager.reloadForChosenClientId();
        activityController.startGxActivity(GxSearchActivity.this, lxFeedManager.getInAppLaunchActivity());
    }

    // looks up the search level enum for the given index
    private GxSearchLevelEnum getGxSearchLevelEnumForIndex(int i) {

        // Does a linear scan over the enum values and returns null when no level has the given
        // index; for example, index 5 gives null.
        GxSearchLevelEnum gxSearchLevelEnumResult = null;
        GxSearchLevelEnum[] gxSearchLevelEnums = GxSearchLevelEnum.values();

        for (int j = 0; j < gxSearchLevelEnums.length; j++) {
            GxSearchLevelEnum gxSearchLevelEnum = gxSearchLevelEnums[j];
            if (gxSearchLevelEnum.index == i) {
                gxSearchLevelEnumResult = gxSearchLevelEnum;
                break;
            }
        }

        return gxSearchLevelEnumResult;
    }

    @Override
    public void pauseActivity() {

    }

    /**
     * Refreshes the configuration each time the screen resumes, but only in full mode after a
     * successful first load. It recreates the DAO if none exists and redraws the pins when the map
     * is showing. An exception shows the error dialog.
     */
    @Override
    public void resumeActivity() {

        // a simple gx does not require data loading, and a failed first load is already showing its error
        try {
            if (!isSimpleGx && locationsLoaded) {
                if (gxSearchDAO != null) {
                    gxSearchDAO.loadConfigurationData(getApplicationContext());
                }
                else {
                    gxSearchDAO = new GxSearchDAOImpl(getApplicationContext());
                    gxSearchDAO.loadConfigurationData(getApplicationContext());
                }
                // if map is active redraw overlay
                if (hasFlippedToMap) {
                    drawLXLocationMapOverlays();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            showError(R.string.connectToserverErrorMessage, R.string.connectToServerErrorTitle);
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }


    @Override
    public void destroyActivity() {

    }

    @Override
    public void addGxObservable() {

    }

    @Override
    public void removeGxObservable() {

    }

    /**
     * Page name used when this screen is reported as viewed.
     */
    @Override
    public void setPageViewValue() {
        pageViewValue = "/GxSearch";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(menu);
    }

    /**
     * Simple mode inflates no menu but still returns true.
     */
    public boolean createOptionsMenu(Menu menu) {
        if (!isSimpleGx) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.gx_menu, menu);
        }

        return true;
    }

    /**
     * Flips only when the chosen view is not already showing. It returns false only when drawing
     * the map fails; every other case, including simple mode and unknown items, returns true.
     */
    @Override
    public boolean optionsItemSelected(MenuItem item) {
        boolean retVal = true;

        if (!isSimpleGx) {
            switch (item.getItemId()) {
                case R.id.gxSearchMenuOption:
                    if (hasFlippedToMap) {
                        flipBackFromMap();
                    }
                    break;
                case R.id.gxMapViewMenuOption:
                    if (!hasFlippedToMap) {
                        try {
                            flipToMap();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(R.string.connectToserverErrorMessage, R.string.connectToServerErrorTitle);
                            retVal = false;
                        }

                    }
                    break;
                default:
                    break;
            }
        }
        return retVal;
    }

    /**
     * The pins are drawn before the flip, so if drawing throws, the flipper and hasFlippedToMap
     * stay unchanged.
     */
    public void flipToMap() throws Exception {
        drawLXLocationMapOverlays();
        viewFlipper.showNext();
        hasFlippedToMap = true;
    }

    // makes the simple gx layout appear by moving forward two views
    private void flipToSimpleGx() {
        // Two forward steps are needed, so the simple layout must sit two children past the first
        // child shown.
        viewFlipper.showNext();
        viewFlipper.showNext();
    }

    /**
     * One step back returns from the map to the search screen.
     */
    public void flipBackFromMap() {
        viewFlipper.showPrevious();
        hasFlippedToMap = false;
    }

   /**
    * Rebuilds every location pin for the current selection and zooms to fit the result.
    */
   private void drawLXLocationMapOverlays() throws Exception {
        // Only the pin overlays this class adds are removed; any other overlays on the map stay.
        List<Overlay> mapOverlays = mapView.getOverlays();

        if (mapOverlays != null) {
            removeOverlayMarkers(mapOverlays);
        }
        // if a dynamic level is selected we need to filter against location for current level
        // iterate search buttons
        int startingIndex = gxSearchItemsHolder.currentSearchLevel.index - 1;
        // Walks back from the current level's button to level 1 and filters by the first button
        // whose label the user has changed. If the current level is 3, button 3 is unchanged and
        // button 2 reads "Dublin", the query becomes findAllLocationsByCriteria("Dublin", 2). With
        // no changed label, every location is shown.
        boolean foundLocations=false;
        List<Location> locations = null;
        int i=startingIndex;

        for (;i >= 0; i--) {
            GxSearchButton gxSearchButton = gxSearchButtonList.get(i);
            // if button is not original label use as find criteria
            if (!gxSearchButton.hasOriginalLabel()) {
                String buttonLabel = (String) gxSearchButton.button.getText();
                locations = gxSearchDAO.findAllLocationsByCriteria(buttonLabel, i + 1);
                foundLocations=true;
                break;
            }
        }
        // no search locations have been selected, retrieve them all
        if (!foundLocations) {
            locations = gxSearchDAO.findAllLocations();
        }

        // pick up the custom map pin
        Drawable defaultPinDrawable;

        // A configured pin URL is fetched, and scaled on tall screens; a blank URL, or a fetch
        // that throws, falls back to the bundled Properties pin.
        String pinUrl = gxSearchDAO.configurationFeed.locationsImage;

        if (pinUrl != null && pinUrl.length() != 0) {
            try {
                if (isHdpiDevice) {
                    defaultPinDrawable = DrawableManager.getInstance().fetchAndScaleDrawable(pinUrl, getApplicationContext(), displayMetrics, false);
                } else {
                    defaultPinDrawable = DrawableManager.getInstance().fetchDrawable(pinUrl, getApplicationContext());
                }
            }
            catch (Exception e) {
                // handle gracefully
                e.printStackTrace();
                defaultPinDrawable = getResources().getDrawable(CategoryDrawableEnum.Properties.pinDrawableId);
            }
        }
        else {
            defaultPinDrawable = getResources().getDrawable(CategoryDrawableEnum.Properties.pinDrawableId);
        }

        // The loop counter is reused from the search above and restarts at zero here.
        for (i = 0; i < locations.size(); i++) {
            final Location location = locations.get(i);

            Drawable locationPinDrawable;

            // A location's own icon overrides the default pin, using the same scaling rule; if
            // loading it fails, the error is logged and the default is used.
            if (location.getCustomMapIcon() != null && location.getCustomMapIcon().length() > 0) {
                try {
                    if (isHdpiDevice) {
                        locationPinDrawable = DrawableManager.getInstance().fetchAndScaleDrawable(location.getCustomMapIcon(), getApplicationContext(), displayMetrics, false);
                    } else {
                        locationPinDrawable = DrawableManager.getInstance().fetchDrawable(location.getCustomMapIcon(), getApplicationContext());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // fall back to default
                    Log.e("GxSearchActivity", "Error loading custom pin image for " + location.getCustomMapIcon());
                    locationPinDrawable = defaultPinDrawable;
                }
            }
            else {
                locationPinDrawable = defaultPinDrawable;
            }

            // The map expects microdegrees, so decimal strings are multiplied by one million and
            // truncated. For example, latitude "53.35" becomes 53350000. A non-numeric string
            // throws NumberFormatException out of this method.
            GeoPoint geoPoint = new GeoPoint(
                    (int) (Double.parseDouble(location.getLatitude()) * 1E6), (int) (Double.parseDouble(location.getLongitude()) * 1E6));

            OverlayItem overlayItem = new OverlayItem(geoPoint, location.getTitle(), location.getAddress());

            // Each location gets its own overlay holding a single item, so a balloon tap always
            // belongs to exactly that location.
            final OutAndAboutOverlay outAndAboutOverlay = new OutAndAboutOverlay(locationPinDrawable, getApplicationContext(), mapView, location);
            outAndAboutOverlay.setBalloonBottomOffset(20);
            outAndAboutOverlay.setOverlayType(CategoryEnum.Properties.name());
            outAndAboutOverlay.addOverlay(overlayItem);
            outAndAboutOverlay.setIgnoreBalloonTap(false);

            // The tap launches the location's own application id, which is passed through the same
            // parse and launch path as a list selection.
            outAndAboutOverlay.setBalloonTapHandler(new BalloonTapHandler() {
                public void handleTap(int index, MapView mapView) throws Exception {
                    // index is not relevant in this case, as there is only one location per map point 
                    startApplicationForLocation(Integer.toString(location.getAppId()));
                }
            });

            mapOverlays.add(outAndAboutOverlay);
        }

        // The view is zoomed to cover all the overlays just added.
        zoomToSpan(mapOverlays, mapView);

    }

   private void removeOverlayMarkers(List<Overlay> mapOverlays) {
        // Removing through the iterator lets entries be dropped during the walk without a
        // ConcurrentModificationException. Each balloon is hidden first, so none stays open for a
        // removed pin.
        Iterator iterator = mapOverlays.iterator();

        while (iterator.hasNext()) {
            Object overlay = iterator.next();
            if (overlay instanceof OutAndAboutOverlay) {
                OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) overlay;
                outAndAboutOverlay.hideBalloon();
                iterator.remove();
            }
        }
    }

    /**
     * Attaches a watcher that filters the current level's items as the user types.
     */
    private void setUpSearchBox() {
        // attach listeners to UI fields
        searchBox.addTextChangedListener(new TextWatcher() {

            // This list is reused on every keystroke, and refresh sorts it in place.
            private ArrayList matchingItems = new ArrayList();

            public void afterTextChanged(Editable s) {
                // ignore
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // ignore
            }

            // Keeps the items whose value starts with the typed text, ignoring case, so "du" keeps
            // "Dublin" and "DUNDALK" but not "Ardue". Empty text keeps every item. Items shorter
            // than the text are skipped before subSequence, so it cannot run past the end. When
            // the flag is set, the call does nothing except clear it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The flag is cleared after every call, so one programmatic setText("") skips
                // exactly one filter pass.
                if (!ignoreTextChanged) {
                    int textlength = searchBox.getText().length();
                    matchingItems.clear();

                    for (int i = 0; i < gxSearchItemsHolder.items.size(); i++) {
                        if (textlength <= gxSearchItemsHolder.items.get(i).itemValue.length()) {
                            if (searchBox.getText().toString().equalsIgnoreCase(
                                    (String) gxSearchItemsHolder.items.get(i).itemValue.subSequence(0, textlength))) {
                                matchingItems.add(gxSearchItemsHolder.items.get(i));
                            }
                        }
                    }

                    ((MyIndexerAdapter) itemListView.getAdapter()).refresh(matchingItems);
                }

                // reset ignore flag
                ignoreTextChanged = false;
            }
        });

    }

    /**
     * Builds the handler for one level button. It clears the search box and re-queries that level:
     * by the button's configured name when its label is unchanged, or by the changed labels of it
     * and its parents. Nothing changes unless the query returns at least one item. On success it
     * relabels and recolors the buttons so that only this one shows as pressed.
     */
    private View.OnClickListener createButtonOnClickListener(final GxSearchLevelEnum gxSearchLevelEnum, final GxSearchButton gxSearchButton) {
        return new View.OnClickListener() {

            public void onClick(View v) {

                ignoreTextChanged = true; // suppress search as reset search text to "" (as this action will invoke a search)
                searchBox.setText("");

                List<GxSearchItem> returnedItems;

                // The two query paths match the two label states, configured name or changed
                // label, that a button can be in.
                if (gxSearchButton.hasOriginalLabel()) {
                    returnedItems = gxSearchDAO.findValuesWithButtonOrigLabel(gxSearchButton.name, gxSearchButton.gxSearchLevel.index, getSearchButtonLabels(gxSearchButton.gxSearchLevel.index));
                }

                else {
                    returnedItems = gxSearchDAO.findValuesByChangedButtonLabel(gxSearchButton.gxSearchLevel.index, getParentButtonAssociations(gxSearchButton.gxSearchLevel.index));
                }

                // only take action if there is returned items from search
                if (returnedItems != null && returnedItems.size() > 0) {
                    // Both the holder and the adapter take the new items, so later filtering and
                    // drill-down work from this level.
                    gxSearchItemsHolder.items = returnedItems;
                    gxSearchItemsHolder.currentSearchLevel = gxSearchButton.gxSearchLevel;

                    ((MyIndexerAdapter) itemListView.getAdapter()).refresh(returnedItems);

                    // reset this button and the deeper ones back to their original labels
                    if (!gxSearchLevelEnum.isDeepestLevel) {
                        // The button is set to the enum level's label rather than to the label it
                        // was built with.
                        gxSearchButton.button.setText(gxSearchLevelEnum.label);

                        int levelId = gxSearchLevelEnum.index;
                        // getSearchLevelButton(i) returns list position i minus one, so for level
                        // 2 this resets positions 1 and 2. Any i beyond the list size returns null
                        // and is skipped.
                        for (int i = levelId; i < 4; i++) {

                            GxSearchButton levelButton = getSearchLevelButton(i);
                            if (levelButton != null) {
                                levelButton.resetButtonLabel();
                            }
                        }
                    }

                    // make sure all buttons are on defaults
                    for (GxSearchButton searchButton : gxSearchButtonList) {
                        searchButton.setInitialButtonStateColor();
                    }
                    // set the pressed color state for the newly clicked button
                    gxSearchButton.setPressedButtonStateColor();
                }

            }

            // loop through and build up a list of the labels that have been already associated with the current selection
            private String[] getSearchButtonLabels(int index) {
                // The array has one slot per parent level. The loop also visits the clicked button
                // at position index minus one, but this path runs only when that button still has
                // its original label, so that slot is never written. For index 3, with button 1
                // set to "A" and button 2 unchanged, the result is ["A", null]; for index 1 it is
                // empty.
                String[] labels = new String[index - 1];

                for (int i = index - 1; i >= 0; i--) {
                    if (!gxSearchButtonList.get(i).hasOriginalLabel()) {
                        labels[i] = gxSearchButtonList.get(i).button.getText().toString();
                    }
                }
                return labels;
            }

            // collects the changed button labels as sl<n>_value parameters for the query
            private Map<String, String> getParentButtonAssociations(int index) {
                // The keys match the associated value names used elsewhere. The clicked button
                // itself is included, so for index 2, with buttons reading "A" and "B", the map is
                // sl1_value "A" and sl2_value "B".
                Map<String, String> associations = new HashMap<String, String>();

                for (int i = index - 1; i >= 0; i--) {
                    if (!gxSearchButtonList.get(i).hasOriginalLabel()) {
                        associations.put("sl" + (i + 1) + "_value", gxSearchButtonList.get(i).button.getText().toString());
                    }
                }

                return associations;
            }

        };
    }

    /**
     * Takes a 1-based level and returns null when that level has no button.
     */
    private GxSearchButton getSearchLevelButton(int index) {
        return index <= gxSearchButtonList.size() ? gxSearchButtonList.get(index - 1) : null;
    }

    /**
     * Confirming with OK finishes the activity; because the dialog is cancelable, backing out of
     * it leaves the activity open.
     */
    private void showError(int message, int title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle(getString(title))
                .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * List adapter that groups items into first-letter sections for fast scroll and shows each
     * item's associated values on a second line.
     */
    class MyIndexerAdapter<T> extends ArrayAdapter<T> implements SectionIndexer {

        /**
         * Holds the first character of each item, in list order, for the section-to-position
         * lookup.
         */
        List<String> alphaIndexer;

        /**
         * Holds the distinct first characters in TreeSet order, so uppercase letters sort before
         * lowercase.
         */
        String[] sections;
        private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public MyIndexerAdapter(Context context, int textViewResourceId,
                                List<T> objects) {
            // The adapter stores a copy of the list, so later changes to the caller's list do not
            // reach it.
            super(context, textViewResourceId, new ArrayList<T>(objects));

            // The cast assumes T is GxSearchItem, and the indexer is built from the caller's list
            // in its given order.
            setUpIndexer((List<GxSearchItem>) objects);

            // With this on, each clear and add in refresh notifies the list view.
            this.setNotifyOnChange(true);
        }

        /**
         * Returns the first position whose first letter equals the section. For items "Athy",
         * "Bray", "Bantry" the sections are A and B, and section 1 maps to position 1. It returns
         * -1 if the letter is absent.
         */
        public int getPositionForSection(int section) {
            // Note that this assumes that the items are
            // sorted alphabetically.

            String letter = sections[section];

            return alphaIndexer.indexOf(letter);
        }

        /**
         * Sorts the given list in place, which changes the caller's list, then refills the adapter
         * in that order and rebuilds the sections, so letter positions match the rows.
         */
        public void refresh(List<GxSearchItem> gxSearchItems) {
            super.clear();

            Collections.sort(gxSearchItems);

            for (GxSearchItem gxSearchItem : gxSearchItems) {
                // add to end of list, will already be sorted
                super.add((T) gxSearchItem);
            }
            setUpIndexer(gxSearchItems);
        }

        /**
         * Builds the letter lists from the items. An item with an empty value throws
         * StringIndexOutOfBoundsException at charAt(0).
         */
        public void setUpIndexer(List<GxSearchItem> gxSearchItems) {

            alphaIndexer = new ArrayList<String>();
            for (int i = 0; i < gxSearchItems.size(); i++) {
                GxSearchItem element = gxSearchItems.get(i);
                alphaIndexer.add(String.valueOf(element.itemValue.charAt(0)));
            }

            Set<String> keySet = new TreeSet<String>();

            keySet.addAll(alphaIndexer);

            sections = new String[keySet.size()];
            keySet.toArray(sections);
        }

        /**
         * Returns section 0 for every position.
         */
        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return sections;
        }

        /**
         * Inflates a fresh two-line row on each call. The first line shows the value; the second
         * joins the associated values with commas, in the map's iteration order, or is hidden when
         * there are none.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final GxSearchItem item = (GxSearchItem) getItem(position);

            TwoLineListItem view = (TwoLineListItem) layoutInflater.inflate(android.R.layout.simple_list_item_2, null);

            // bind the properties to the widgets
            TextView textView1 = view.getText1();
            textView1.setText(item.itemValue);

            TextView textView2 = view.getText2();
            Collection<String> associatedValues = item.associatedValues.values();

            if (associatedValues.isEmpty()) {
                textView2.setVisibility(TextView.GONE);
            } else {
                textView2.setVisibility(TextView.VISIBLE);
                StringBuilder assocValuesBuilder = new StringBuilder();
                for (Iterator<String> iterator = associatedValues.iterator(); iterator.hasNext(); ) {
                    String next = iterator.next();
                    assocValuesBuilder.append(next);
                    if (iterator.hasNext()) {
                        assocValuesBuilder.append(",");
                    }
                }
                textView2.setText(assocValuesBuilder.toString());
            }

            return view;
        }
    }

    /**
     * Mutable pair of the items being shown and their level; whichever handler last queried
     * replaces both.
     */
    private class GxSearchItemsHolder {
        public List<GxSearchItem> items;
        public GxSearchLevelEnum currentSearchLevel;
    }


    /**
     * Wraps one level button with its level, its configured criteria name and the label it had
     * when built; comparing against that label tells whether the user has changed the button.
     */
    private class GxSearchButton {
        public final String originalLabel;
        public final GxSearchLevelEnum gxSearchLevel;
        public final String name;
        private final Button button;

        public GxSearchButton(Button button, GxSearchLevelEnum gxSearchLevel, String name) {
            this.button = button;
            this.button.setTextColor(Color.WHITE);
            this.button.setEllipsize(TextUtils.TruncateAt.END);
            this.button.setSingleLine(true);

            // The text set before construction becomes the original label, so the label must be
            // set before the button is wrapped.
            this.originalLabel = button.getText().toString();
            this.gxSearchLevel = gxSearchLevel;
            this.name = name;

            // Every button starts unpressed; createActivity then presses the level-1 button.
            setInitialButtonStateColor();
        }

        // resets button back to its origin label
        public void resetButtonLabel() {
            this.button.setText(this.originalLabel);
        }

        /**
         * Compares the current text with the stored label by equals, so a label that differs in
         * any way counts as changed.
         */
        public boolean hasOriginalLabel() {
            return button.getText().equals(originalLabel);
        }

        /**
         * The MULTIPLY filter tints the background drawable, and invalidate redraws the button.
         */
        public void setInitialButtonStateColor() {
            button.getBackground().setColorFilter(BUTTON_INITIAL_STATE_COLOR, PorterDuff.Mode.MULTIPLY);
            button.invalidate();
        }

        public void setPressedButtonStateColor() {
            button.getBackground().setColorFilter(BUTTON_PRESSED_STATE_COLOR, PorterDuff.Mode.MULTIPLY);
            button.invalidate();
        }
    }
}
