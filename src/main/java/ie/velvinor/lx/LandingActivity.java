/*
 * Runs the landing screen: it picks a background effect from the "loading.effect" property, makes
 * sure a language is stored, then loads the feed model on a background thread to learn which
 * activity to open first. The load result comes back as a Message on the main thread to one of two
 * Handlers. The interactive one swaps the spinner for a bouncing arrow and waits for a
 * right-to-left fling. The original one opens the first activity at once. A failed load shows an
 * error dialog, and the activity finishes itself whenever it pauses.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.ActivityController;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.LXLanguage;
import ie.velvinor.lx.util.DeviceIdUtil;
import ie.velvinor.lx.util.LXLocationManager;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;
import ie.velvinor.lx.widgets.OnFlingGestureListener;
import ie.velvinor.lx.widgets.PanView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LandingActivity extends LXLocalizableActivity {
    private LXFeedManager lxFeedManager;
    private ImageView swipeArrowOrSpinnerImageView;
    private ImageView landingSwipeImageView;

    /**
     * Set to true when the fling animation starts. onResume checks it to put back the cropped
     * swipe image and the arrow, then clears it.
     */
    private boolean hasSwiped = false;

    private ViewFlipper viewFlipper;
    private ImageView aboutUsImageView;
    private TextView poweredByNameTextView;
    private TextView poweredByEmailTextView;
    private TextView poweredByPhoneTextView;
    private TextView poweredByWebTextView;
    private TextView poweredByTwitterTextView;
    /**
     * Holds one of the four effect codes below. It falls back to PANNING when the property cannot
     * be read. Any value other than ORIGINAL, including one matching no code, takes the
     * interactive swipe path in onCreate.
     */
    private String loadingEffect;
    private PanView panView;
    private ViewFlipper backgroundImageCarousel;
    private ImageView staticBackgroundImageView;

    /**
     * The Message.what values that the feed-load task sends to whichever preload handler is in
     * use.
     */
    private static final int LOAD_SUCCESS = 1;
    private static final int LOAD_FAILURE = 2;
    /**
     * Codes for the "loading.effect" property. ORIGINAL skips the swipe interaction entirely and
     * starts the first activity as soon as loading succeeds.
     */
    private static final String PANNING = "1";
    private static final String CROSSFADE = "2";
    private static final String STATIC = "3";
    private static final String ORIGINAL = "4";

    /**
     * Written on the background thread in loadModel and read on the main thread in
     * startApplication. Both handlers reach startApplication only after a LOAD_SUCCESS message, so
     * the class is set before it is read.
     */
    private Class initialLaunchActivityClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyLocalization();
        DeviceIdUtil.setDeviceId(getApplicationContext());

        // Android requires window features to be requested before setContentView adds content;
        // otherwise the call throws.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.landing_layout);

        LXLocationManager lxLocationManager = LXLocationManager.getInstance();
        lxLocationManager.registerLocationServices(this);

        try {
            loadingEffect = LXPropertiesUtil.getProperty("loading.effect", getApplicationContext());
        }
        catch (IOException e) {
            loadingEffect = PANNING;
        }

        initializeLoadingEffect();

        // Interactive path: look up the swipe views, then slide in the swipe image. The feed load
        // starts only when that slide animation ends.
        if(!ORIGINAL.equals(loadingEffect)) {
            poweredByNameTextView = (TextView) findViewById(R.id.poweredByName);
            poweredByEmailTextView = (TextView) findViewById(R.id.poweredByEmail);
            poweredByPhoneTextView = (TextView) findViewById(R.id.poweredByPhone);
            poweredByWebTextView = (TextView) findViewById(R.id.poweredByWeb);
            poweredByTwitterTextView = (TextView) findViewById(R.id.poweredByTwitter);

            swipeArrowOrSpinnerImageView = (ImageView) findViewById(R.id.swipeArrow);
            landingSwipeImageView = (ImageView) findViewById(R.id.landingSwipe);

            viewFlipper = (ViewFlipper) findViewById(R.id.landingScreenFlipper);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

            // 172dp in pixels, for example 344px at density 2.0. It is used both as the crop width
            // and as the starting x offset, so the image slides in from one full width to the
            // right.
            int scaledWidth = getSwipeImageScaledWidth();
            setSwipeImage(scaledWidth);

            // Runs before the slide animation starts, because the animation's end leads to the
            // feed load, which reads lxFeedManager.
            initLxFeedManager();

            // Moves the image from x offset scaledWidth to 0 over one second. setFillAfter keeps
            // it at its final position.
            TranslateAnimation swipeAnim = new TranslateAnimation(scaledWidth, 0, 0, 0);
            swipeAnim.setDuration(1000);
            swipeAnim.setFillAfter(true);
            swipeAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // Swaps the arrow for a spinner and builds a rotation that runs from 0 to 720
                // degrees every 2000ms and repeats forever. The pivot is given in pixels at half
                // the drawable's intrinsic size. executeFeedLoad starts the spinner only when the
                // load actually begins.
                public void onAnimationEnd(Animation animation) {
                    Drawable drawable = getResources().getDrawable(R.drawable.spinner_black_48);
                    swipeArrowOrSpinnerImageView.setImageDrawable(drawable);

                    final RotateAnimation rotateAnimation = new RotateAnimation(0f, 720f, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(2000);

                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(LandingActivity.this, R.anim.fade_in_anim);
                    fadeInAnimation.setFillAfter(true);

                    final AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(rotateAnimation);

                    launchLangSelectionAndLoadContent(animationSet, interactiveAppPreloadCompletedHandler);
                }
            });
            landingSwipeImageView.startAnimation(swipeAnim);
        }
        else {
            // Original path: no swipe views are looked up and a null animation set is passed on.
            // That null is why executeFeedLoad checks before starting an animation on the
            // still-null spinner view.
            initLxFeedManager();

            launchLangSelectionAndLoadContent(null, originalAppPreloadCompletedHandler);
        }
    }

    private int getSwipeImageScaledWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts 172 density-independent pixels to physical pixels using the default display's
        // metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 172, displayMetrics);
    }

    private Bitmap croppedSwipeBitmap;

    /**
     * Keeps the left theScaledWidth pixels of the swipe artwork at full height. The decoded bitmap
     * must be at least that wide, or Bitmap.createBitmap throws IllegalArgumentException. The
     * result is kept so onResume and the language dialog can apply it again.
     */
    private void setSwipeImage(int theScaledWidth) {
        Bitmap swipeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landing_swipe);
        croppedSwipeBitmap = Bitmap.createBitmap(swipeBitmap, 0, 0, theScaledWidth, swipeBitmap.getHeight());

        landingSwipeImageView.setImageBitmap(croppedSwipeBitmap);
    }

    /**
     * If getInstance throws, lxFeedManager keeps its old value, null on first use. The later
     * background calls that use it catch the resulting exception, so the screen ends in the error
     * dialog.
     */
    private void initLxFeedManager() {
        try {
            lxFeedManager = LXFeedManager.getInstance(getApplicationContext());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored "LANGUAGE" key, the language dialog path decides and then calls
     * executeFeedLoad itself. Otherwise the load starts directly. Both paths carry the same
     * animation set and handler through.
     */
    private void launchLangSelectionAndLoadContent(AnimationSet animationSet, Handler handlerToUse) {
        if(!SharedPreferenceUtil.getInstance(this).contains("LANGUAGE")) {
            try {
                showLanguageSelectionDialog(animationSet, handlerToUse);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            executeFeedLoad(animationSet, handlerToUse);
        }
    }

    /**
     * Shows one background view for each known code: a PanView for PANNING, a flipper for
     * CROSSFADE, or a single image for STATIC and ORIGINAL. ORIGINAL also swaps in its own
     * artwork. An unknown code leaves every background view untouched.
     */
    private void initializeLoadingEffect() {
        if(PANNING.equals(loadingEffect)) {
            panView = (PanView) findViewById(R.id.panView);
            panView.setVisibility(View.VISIBLE);
        }
        else if(CROSSFADE.equals(loadingEffect)) {
            backgroundImageCarousel = (ViewFlipper) findViewById(R.id.backgroundImageCarousel);
            backgroundImageCarousel.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.landing_rotation_fade_in_anim));
            backgroundImageCarousel.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.landing_rotation_fade_out_anim));
            backgroundImageCarousel.setAutoStart(true);
            // With autoStart set, the carousel begins flipping on its own once attached to the
            // window, changing image every 5000ms with the fade animations set above.
            backgroundImageCarousel.setFlipInterval(5000);
            backgroundImageCarousel.setVisibility(View.VISIBLE);
        }
        else if(STATIC.equals(loadingEffect) || ORIGINAL.equals(loadingEffect)) {
            staticBackgroundImageView = (ImageView) findViewById(R.id.staticBackground);
            if(ORIGINAL.equals(loadingEffect)) {
                staticBackgroundImageView.setImageResource(R.drawable.landing_original);
            }
            staticBackgroundImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts the spinner if one was given, then runs the model load in a raw AsyncTask.
     * doInBackground returns a Message, and onPostExecute hands it to handlerToUse on the main
     * thread, so the handlers can safely touch views.
     */
    private void executeFeedLoad(final AnimationSet animationSet, final Handler handlerToUse) {
        if(animationSet != null) {
            swipeArrowOrSpinnerImageView.startAnimation(animationSet);
        }

        new AsyncTask() {
            protected Object doInBackground(Object... params) {
                int responseValue = LOAD_FAILURE;

                try {
                    responseValue = loadModel();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        lxFeedManager.reset();
                        responseValue = loadModel();
                    }
                    catch (Exception e2) {
                    }
                }
                Message message = new Message();
                message.what = responseValue;

                return message;
            }

            // Returns LOAD_SUCCESS whenever getInitialLaunchActivity returns without throwing,
            // even if it returns null. Any exception is caught here and turns into LOAD_FAILURE.
            private int loadModel()
                    throws Exception {
                int responseValue = LOAD_FAILURE;

                try {
                    initialLaunchActivityClass = lxFeedManager.getInitialLaunchActivity();
                    responseValue = LOAD_SUCCESS;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return responseValue;
            }

            protected void onPostExecute(Object message) {
                super.onPostExecute(message);

                // Both handlers are created in field initializers while the activity is built on
                // the main thread, so their handleMessage runs on the main looper.
                handlerToUse.sendMessage((Message) message);
            }
        }.execute((Object[]) null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Any pause, including the one caused by opening the first activity, stops and recycles the
     * pan view and ends the landing screen. The user therefore never navigates back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(panView != null) {
            panView.pause();
            panView.recycle();
        }

        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts back the state the fling changed: the cropped image replaced by the swipe arrow and
        // the hidden arrow view. It then restarts panning.
        if(hasSwiped) {
            landingSwipeImageView.setImageBitmap(croppedSwipeBitmap);
            swipeArrowOrSpinnerImageView.setVisibility(View.VISIBLE);
            hasSwiped = false;

            if(panView != null) {
                panView.pan();
            }
        }
    }

    /**
     * On success, stops the infinite spinner rotation, shows the arrow with a fade-in and bounce,
     * and only then attaches the swipe and about-us listeners. This order means a fling cannot
     * call startApplication before initialLaunchActivityClass is set.
     */
    private Handler interactiveAppPreloadCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_FAILURE) {
                showErrorDialog();
                return;
            }
            // Moves from a 20px offset to 0 and back, 1000ms each way, with the direction
            // reversing on every repeat.
            TranslateAnimation arrowTranslate = new TranslateAnimation(20.0f, 0.0f, 0.0f, 0.0f);
            arrowTranslate.setDuration(1000);
            arrowTranslate.setRepeatCount(Animation.INFINITE);
            arrowTranslate.setRepeatMode(Animation.REVERSE);

            final Animation fadeInAnimation = AnimationUtils.loadAnimation(LandingActivity.this, R.anim.fade_in_anim);
            fadeInAnimation.setFillAfter(true);

            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(LandingActivity.this, R.anim.fade_out_anim);

            final AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(fadeInAnimation);
            animationSet.addAnimation(arrowTranslate);

            swipeArrowOrSpinnerImageView.clearAnimation();
            swipeArrowOrSpinnerImageView.startAnimation(fadeOutAnimation);
            swipeArrowOrSpinnerImageView.setImageResource(R.drawable.landing_arrow);
            swipeArrowOrSpinnerImageView.startAnimation(animationSet);

            enableSwipeListener();
            enableAboutUsOnTouchListener();

            if(panView != null) {
                panView.pan();
            }
        }
    };

    /**
     * Used in ORIGINAL mode: on success it opens the first activity without waiting for any
     * gesture.
     */
    private Handler originalAppPreloadCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_FAILURE) {
                showErrorDialog();
                return;
            }
            startApplication();
        }
    };

    /**
     * The null check attaches the listener only once. Each touch fills the powered-by fields from
     * properties and flips to the next child. Returning false leaves the touch unconsumed.
     */
    private void enableAboutUsOnTouchListener() {
        if(aboutUsImageView == null) {
            aboutUsImageView = (ImageView) findViewById(R.id.poweredByIcon);
            aboutUsImageView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    showHidePoweredByFieldLayout(poweredByNameTextView, "poweredby.name", R.id.poweredByNameLayout);
                    showHidePoweredByFieldLayout(poweredByEmailTextView, "poweredby.email", R.id.poweredByEmailLayout);
                    showHidePoweredByFieldLayout(poweredByWebTextView, "poweredby.web", R.id.poweredByWebLayout);
                    showHidePoweredByFieldLayout(poweredByPhoneTextView, "poweredby.phone", R.id.poweredByPhoneLayout);
                    showHidePoweredByFieldLayout(poweredByTwitterTextView, "poweredby.twitter", R.id.poweredByTwitterLayout);

                    viewFlipper.showNext();
                    return false;
                }

                private String getPoweredByProperty(String propertyName) {
                    String result = null;
                    try {
                        result = LXPropertiesUtil.getProperty(propertyName, LandingActivity.this);
                    }
                    catch (IOException e) {
                        // ignore.
                    }

                    return result;
                }

                private void showHidePoweredByFieldLayout(TextView textView, String fieldName, int layoutId) {
                    String fieldValue = getPoweredByProperty(fieldName);
                    // A value that is null or has at most one character leaves its layout as it
                    // was; for example, "x" is skipped. Nothing here hides a layout once it has
                    // been shown.
                    if((fieldValue != null) && (fieldValue.length() > 1)) {
                        textView.setText(fieldValue);
                        findViewById(layoutId).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Child 1 is the powered-by panel, so back returns to child 0 instead of leaving. In
        // ORIGINAL mode viewFlipper is null and back behaves as usual.
        if(viewFlipper != null && viewFlipper.getDisplayedChild() == 1) {
            viewFlipper.showPrevious();
        }
        else {
            super.onBackPressed();
        }
    }

    private void enableSwipeListener() {
        // Only a right-to-left fling reacts. It hides the arrow, swaps in the arrow-style swipe
        // image and slides it from a 200px offset back to 0. The first activity opens when that
        // slide ends.
        landingSwipeImageView.setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public void onRightToLeft() {
                TranslateAnimation swipeAnim = new TranslateAnimation(200, 0, 0, 0);
                swipeAnim.setDuration(1000);
                // Without fill-after, the view returns to its laid-out position once the slide
                // finishes.
                swipeAnim.setFillAfter(false);
                swipeAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        hasSwiped = true;
                    }

                    public void onAnimationRepeat(Animation animation) { }

                    public void onAnimationEnd(Animation animation) {
                        startApplication();
                    }
                });

                swipeArrowOrSpinnerImageView.clearAnimation();
                swipeArrowOrSpinnerImageView.setVisibility(View.INVISIBLE);

                landingSwipeImageView.setImageResource(R.drawable.landing_swipe_arrow);
                landingSwipeImageView.startAnimation(swipeAnim);
            }
            public void onLeftToRight() { /*ignore*/ }
            public void onBottomToTop() { /*ignore*/ }
            public void onTopToBottom() { /*ignore*/ }
        });
    }

    private void startApplication() {
        ActivityController loadController = ActivityController.createActivityController();
        loadController.startActivity(LandingActivity.this, initialLaunchActivityClass);
        // overridePendingTransition only takes effect when called right after startActivity, so it
        // must stay directly after that call.
        LandingActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.fade_out_anim);
    }

    private void showErrorDialog() {
        // A screen the user has left can show no dialog.
        if (isFinishing()) {
            return;
        }
        // Only the OK button finishes the activity. Because the dialog is cancelable, back just
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.connectToserverErrorMessage)
                .setCancelable(true)
                .setTitle(getString(R.string.connectToServerErrorTitle))
                .setPositiveButton(getString(R.string.okButtonLabel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LandingActivity.this.finish();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the configuration feed off the main thread, then picks a path. A null feed shows the
     * error dialog. A single language is saved without asking. Several languages open a chooser.
     * Any other case loads at once.
     */
    private void showLanguageSelectionDialog(final AnimationSet animationSet, final Handler handlerToUse) throws Exception {
        new AsyncTask() {
            ConfigurationFeed configurationFeed;
            List<LXLanguage> lxLanguageList;

            protected Void doInBackground(Object... params) {
                try {
                    configurationFeed = lxFeedManager.getConfiguration(false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Object message) {
                // The configuration is fetched off the main thread and read here on it. If the
                // list is null or empty, the feeds load in the default language.
                if (configurationFeed == null) {
                    showErrorDialog();
                    return;
                }
                lxLanguageList = configurationFeed.languages;

                // A single configured language is stored without asking the user, and loading
                // begins straight away.
                if (lxLanguageList != null && lxLanguageList.size() == 1) {
                    LXLanguage language = lxLanguageList.get(0);
                    saveLanguage(language.id);
                    executeFeedLoad(animationSet, handlerToUse);
                }
                else if (lxLanguageList != null && lxLanguageList.size() > 1) {
                    // Preselects the entry whose id matches the device language, ignoring case. If
                    // several match, the last one wins. With no match, the first entry is
                    // preselected.
                    String deviceLanguage = Locale.getDefault().getLanguage();
                    // Labels are built in list order, so a dialog position is also an index into
                    // lxLanguageList.
                    CharSequence[] listContent = new CharSequence[lxLanguageList.size()];

                    // For example, with ids en, fr and de and device language "fr", selectedItem
                    // becomes 1. Pressing OK without tapping then saves "fr".
                    int selectedItem = 0;
                    for (int i = 0; i < lxLanguageList.size(); i++) {
                        LXLanguage language = lxLanguageList.get(i);
                        listContent[i] = language.label;

                        if(deviceLanguage.equalsIgnoreCase(language.id)) {
                            selectedItem = i;
                        }
                    }

                    // The anonymous click listeners cannot reassign a local int, so the choice is
                    // kept in a mutable holder that is reachable through a final reference. The -1
                    // default is overwritten here before the dialog shows.
                    final SelectedSingleChoiceItemHolder selectedSingleChoiceItemHolder = new SelectedSingleChoiceItemHolder();
                    selectedSingleChoiceItemHolder.selectedItem = selectedItem;

                    AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this);

                    builder.setTitle(getString(R.string.startLanguageSelectionTitle)).setSingleChoiceItems(listContent, selectedItem, new DialogInterface.OnClickListener() {
                        // A tap only records the position; the language is saved only when OK is
                        // pressed.
                        public void onClick(DialogInterface dialog, int selectedItem) {
                            selectedSingleChoiceItemHolder.selectedItem = selectedItem;
                        }
                    })
                            .setPositiveButton(R.string.okButtonLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index into lxLanguageList, built in the same order as
                                    // listContent.
                                    LXLanguage language =
                                            lxLanguageList.get(selectedSingleChoiceItemHolder.selectedItem);

                                    saveLanguage(language.id);

                                    // Re-apply the cropped swipe image after the dialog closes.
                                    if (landingSwipeImageView != null) {
                                        // Crops the swipe artwork again at the current display's
                                        // 172dp width and puts it back on the swipe view.
                                        setSwipeImage(getSwipeImageScaledWidth());
                                    }

                                    executeFeedLoad(animationSet, handlerToUse);
                                }
                            });

                    // Back or a tap outside leaves the landing screen, which cannot go on without
                    // a language.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            LandingActivity.this.finish();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    executeFeedLoad(animationSet, handlerToUse);
                }
            }
        }.execute();
    }

    /**
     * Mutable box shared between the single-choice listener and the OK listener of the language
     * dialog.
     */
    private class SelectedSingleChoiceItemHolder {
        /**
         * The selected position; initially -1
         */
        public int selectedItem = -1;
    }
}
