/*
 * Shows one exclusive offer loaded from a feed. On creation it finds the views, shows a loading
 * dialog and loads the offer feed in a background task; loadActivityHandler then fills the card,
 * banner, title and text views and wires the share and booking buttons. Once an offer is loaded,
 * each tap on the card turns the card image and code text with a 300 ms 3D rotation, and a delayed
 * message to transitionHandler swaps the text between card message and code and fades the action
 * buttons in or out. isFirstImage records the side shown, and offerFeed, written by the background
 * task, is read by the handlers and click listeners. resetContents resets the model, returns to
 * the front side and repeats the load.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.animation.DisplayNextView;
import ie.velvinor.lx.animation.Flip3dAnimation;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.offer.BookingEngine;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.EmailUtil;
import ie.velvinor.lx.util.ImageLoaderExecutor;
import ie.velvinor.lx.widgets.ActionItem;
import ie.velvinor.lx.widgets.QuickAction;
import ie.velvinor.lx.widgets.QuickActionWrapper;

/**
 * Registers itself with activityController under its simple class name, and removes itself with
 * that name.
 */
public class PromotionActivity extends LXActivity implements GxObservable {

    /**
     * The rotation animation for the code text.
     */
    private Flip3dAnimation textRotation;

    /**
     * Determines whether we are showing the front or rear of the gift card.
     */
    private boolean isFirstImage = true;

    /**
     * Action button containers, hidden until the card is turned to its code side.
     */
    private RelativeLayout callButtonLayout;
    private RelativeLayout emailButtonLayout;
    private RelativeLayout bookNowButtonLayout;
    private RelativeLayout shareNowButtonLayout;

    // Handler message IDs
    private static final int LOAD_SUCCESS = 1;
    /**
     * LOAD_* values go to loadActivityHandler and TAPCARD* values to transitionHandler, so
     * TAPCARD2 and LOAD_SUCCESS sharing the value 1 never meet in one switch.
     */
    private static final int LOAD_FAILURE = 2;
    private static final int TAPCARD1 = 0;
    private static final int TAPCARD2 = 1;
    /**
     * Set by setShowBookNowButton after each successful load and read by transitionHandler to
     * decide whether the booking button joins the fades.
     */
    private boolean showBookNowButton;
    private boolean showNavigationButton;

    /**
     * The model used to load the feed.
     */
    private LXModel lxModel;

    /**
     * The loading dialog shown while the feed is loaded.
     */
    private ProgressDialog progressDialog;

    /**
     * The loaded offer feed.
     */
    private OfferFeed offerFeed;

    /**
     * The text view showing the code.
     */
    private TextView codeText;

    /**
     * The animation used to fade in graphics.
     */
    private Animation fadeInAnimation;

    /**
     * The animation used to fade out graphics.
     */
    private Animation fadeOutAnimation;

    /**
     * The ImageView which contains (and animates) the promotion graphic, when displayed.
     */
    private ImageView cardImage;

    /**
     * TextView showing the offer message.
     */
    private TextView infoText;

    /**
     * The promotion banner image.
     */
    private ImageView bannerImageView;

    /**
     * The promotion title.
     */
    private TextView offerTitleText;

    /**
     * Handler used asynchronously update the UI when the data is loaded.
     */
    private final Handler loadActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread, so the views can be changed directly here.
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_SUCCESS:
                    // Success assumes offerFeed and its exclusive offer are set; the code panel
                    // first shows the card message, and the code itself appears only after a flip.
                    codeText.setText(offerFeed.getExclusiveOffer().getCardMessage());
                    infoText.setText(offerFeed.getExclusiveOffer().getMessage());

                    offerTitleText.setText(offerFeed.getExclusiveOffer().getTitle());

                    // Downloading and setting image
                    String cardUrl = offerFeed.getBaseLocation()
                            + offerFeed.getExclusiveOffer().getOfferImage();
                    // Both URLs are plain concatenations with no separator inserted, so the base
                    // location has to carry its own trailing slash for the relative image paths to
                    // resolve.
                    String bannerUrl = offerFeed.getBaseLocation()
                            + offerFeed.getExclusiveOffer().getBannerImage();

                    ImageLoaderExecutor imageLoaderExecutor = ImageLoaderExecutor.getInstance();
                    // Each image downloads asynchronously and its own handler sets the drawable
                    // only when one came back; on a null result the view keeps whatever the layout
                    // gave it.
                    imageLoaderExecutor.execute(cardUrl, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.obj != null) {
                                cardImage.setImageDrawable((Drawable) msg.obj);
                            }
                        }
                    }, getApplicationContext());

                    imageLoaderExecutor.execute(bannerUrl, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.obj != null) {
                                bannerImageView.setImageDrawable((Drawable) msg.obj);
                            }
                        }
                    }, getApplicationContext());

                    // Both buttons are wired only here, after a load, because their listeners read
                    // offerFeed and its booking engine.
                    setShowBookNowButton();
                    setShareNowButton();

                    // dismiss dialog
                    if (progressDialog != null) {
                        // Dismissed on both paths; pauseActivity or destroyActivity may already
                        // have dismissed it.
                        progressDialog.dismiss();
                    }

                    break;
                case LOAD_FAILURE:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Inside this handler the name resolves to the handler's own
                    // showConnectionError, which builds the same dialog as the activity's method.
                    showConnectionError();
                    break;
            }
        }


        private void showConnectionError() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PromotionActivity.this);
            builder.setMessage(R.string.connectToserverErrorMessage)
                    .setCancelable(true)
                    .setTitle(getString(R.string.connectToServerErrorTitle))
                    .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the screen on OK leaves no half-filled offer view behind.
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    };

    /**
     * Controls the transitions between front, back, and hidden states.
     */
    private final Handler transitionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Both cases arrive 300 ms after a card tap, when the quarter turn of the rotation has
            // finished.
            switch (msg.what) {
                case TAPCARD1:

                    // Front-to-code transition: the call, email and share buttons always fade in,
                    // and the booking button only when the loaded feed has a booking URL.
                    emailButtonLayout.startAnimation(fadeInAnimation);
                    emailButtonLayout.setVisibility(View.VISIBLE);
                    callButtonLayout.startAnimation(fadeInAnimation);
                    callButtonLayout.setVisibility(View.VISIBLE);
                    shareNowButtonLayout.startAnimation(fadeInAnimation);
                    shareNowButtonLayout.setVisibility(View.VISIBLE);
                    if (showBookNowButton) {
                        bookNowButtonLayout.startAnimation(fadeInAnimation);
                        bookNowButtonLayout.setVisibility(View.VISIBLE);
                    }

                    // Swaps the card message for the real code while the card is edge-on, then
                    // counts the view under "/CodeViewed".
                    codeText.setText(offerFeed.getExclusiveOffer().getCode());
                    activityController.trackPageView("/CodeViewed", getApplicationContext());
                    break;
                case TAPCARD2:
                    // Code-to-front transition: the buttons are hidden and the info text and card
                    // message return.
                    emailButtonLayout.startAnimation(fadeOutAnimation);
                    emailButtonLayout.setVisibility(View.GONE);
                    callButtonLayout.startAnimation(fadeOutAnimation);
                    callButtonLayout.setVisibility(View.GONE);
                    shareNowButtonLayout.startAnimation(fadeOutAnimation);
                    shareNowButtonLayout.setVisibility(View.GONE);
                    if (showBookNowButton) {
                        bookNowButtonLayout.startAnimation(fadeOutAnimation);
                        bookNowButtonLayout.setVisibility(View.GONE);
                    }

                    infoText.startAnimation(fadeInAnimation);
                    infoText.setVisibility(View.VISIBLE);

                    codeText.setText(offerFeed.getExclusiveOffer().getCardMessage());
                    break;
            }

            // The base handler runs after the switch.
            super.handleMessage(msg);
        }
    };

    @Override
    public void createActivity(Bundle bundle) {
        // Any exception during setup is logged and answered with the connection error dialog,
        // whose OK closes the screen.
        try {
            setContentView(R.layout.promotion);

            // Initialize the order booking button layout, but make it invisible
            // until state determined.
            bookNowButtonLayout = (RelativeLayout) findViewById(R.id.bookNowBtnLayout);
            // Stays hidden until the feed reports a booking URL and the card is turned.
            bookNowButtonLayout.setVisibility(View.GONE);

            shareNowButtonLayout = (RelativeLayout) findViewById(R.id.shareNowButtonLayout);
            shareNowButtonLayout.setVisibility(View.GONE);

            bannerImageView = (ImageView) findViewById(R.id.promotionBanner);

            offerTitleText = (TextView) findViewById(R.id.offerTitle);

            // Initializing views and objects
            cardImage = (ImageView) findViewById(R.id.giftImageFront);
            // One fade-in and one fade-out Animation instance are shared by every view that fades.
            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_anim);
            infoText = (TextView) findViewById(R.id.status_text);

            codeText = (TextView) findViewById(R.id.codePanel);

            // Initialize call and email buttons
            emailButtonLayout = (RelativeLayout) findViewById(R.id.emailBtnLayout);
            callButtonLayout = (RelativeLayout) findViewById(R.id.callBtnLayout);

            callButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The call and email buttons become visible only after a flip, and a flip
                    // needs a loaded offer, so offerFeed is set when these listeners run.
                    performDial();
                }
            });

            emailButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmailUtil.sendEmailNowEmail(PromotionActivity.this, offerFeed);
                }
            });

            // Load the feed and set up the initial view state.
            initializeModelAndFeed();
            // The load only starts the background task and returns at once, so the initial
            // visibility is applied before any result arrives.
            setViewElementsInitialVisibility();

            // Flips the card between its front and the code side.
            cardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before an offer has loaded there is no code to turn to.
                    if (offerFeed == null) {
                        return;
                    }

                    // Front side showing: hide the info text now and let the delayed message
                    // reveal the code and buttons.
                    if (isFirstImage) {
                        infoText.startAnimation(fadeOutAnimation);
                        infoText.setVisibility(View.GONE);

                        Message msg = new Message();
                        msg.what = TAPCARD1;
                        // The 300 ms delay matches the rotation duration set in
                        // initializeAnimations, so the content swap lands as the turn ends.
                        transitionHandler.sendMessageDelayed(msg, 300);

                        // The side flag is toggled only after applyRotation, so
                        // initializeAnimations still sees the side being left.
                        applyRotation(0, 90);
                        isFirstImage = !isFirstImage;
                    } else {
                        // Code side showing: the buttons start fading at once and TAPCARD2 hides
                        // them when the turn ends; the booking button is animated even when
                        // hidden.
                        emailButtonLayout.startAnimation(fadeOutAnimation);
                        callButtonLayout.startAnimation(fadeOutAnimation);
                        bookNowButtonLayout.startAnimation(fadeOutAnimation);
                        shareNowButtonLayout.startAnimation(fadeOutAnimation);

                        Message msg = new Message();
                        msg.what = TAPCARD2;
                        transitionHandler.sendMessageDelayed(msg, 300);

                        // A negative end angle turns the card back the other way.
                        applyRotation(0, -90);
                        isFirstImage = !isFirstImage;
                    }
                }
            });
        } catch (Exception e) {
            // Logged under the "LX" tag.
            Log.w("LX", "createActivity", e);
            showConnectionError();
        }
    }

    // Hides the action buttons and fades in the card and info text.
    private void setViewElementsInitialVisibility() {
        // Also used by resetContents to return the screen to its front-side state.
        bookNowButtonLayout.setVisibility(View.GONE);
        shareNowButtonLayout.setVisibility(View.GONE);
        callButtonLayout.setVisibility(View.GONE);
        emailButtonLayout.setVisibility(View.GONE);
        cardImage.startAnimation(fadeInAnimation);
        cardImage.setVisibility(View.VISIBLE);
        infoText.startAnimation(fadeInAnimation);
        infoText.setVisibility(View.VISIBLE);
    }

    // Instantiates the model object and populates the feed object.
    @SuppressWarnings({"unchecked"})
    private void initializeModelAndFeed() {

        // The dialog is shown before the task starts and is closed by loadActivityHandler,
        // pauseActivity or destroyActivity, whichever runs first.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);

        // A raw AsyncTask, which is why unchecked warnings are suppressed on this method.
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Starts as failure, so an exception from either the model constructor or
                // getFeedData yields LOAD_FAILURE.
                int status = LOAD_FAILURE;

                try {
                    // Each load builds a new model, replacing the one any earlier load created.
                    lxModel = new LXModel(getApplicationContext());
                    offerFeed = (OfferFeed) lxModel
                            .getFeedData(feedLinkKey, getApplicationContext(), FormatEnum.Offers);

                    // Reached only when both calls returned without throwing.
                    status = LOAD_SUCCESS;
                } catch (Exception e) {
                    // failed to load the feed
                    e.printStackTrace();
                }

                // The message is built off the UI thread and only posted to the handler from
                // onPostExecute.
                Message loadMessage = new Message();
                loadMessage.what = status;

                return loadMessage;
            }

            @Override
            protected void onPostExecute(Object message) {
                super.onPostExecute(message);

                // onPostExecute runs on the UI thread. The handler then fills the views, and for
                // LOAD_SUCCESS it may rely on offerFeed being non-null. A screen the user has left
                // gets no result, as it can show no dialog.
                if (!isFinishing()) {
                    loadActivityHandler.sendMessage((Message) message);
                }
            }
        };

        // Passes no parameters; doInBackground does not read them.
        asyncTask.execute((Object[]) null);
    }

    /**
     * Used when createActivity throws; being cancelable, back closes the dialog without finishing
     * the activity, unlike OK.
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PromotionActivity.this);
        builder.setMessage(R.string.connectToserverErrorMessage)
                .setCancelable(true)
                .setTitle(getString(R.string.connectToServerErrorTitle))
                .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The page view is counted before the launch, so it is recorded even if no app can open the
     * URL; such failures are logged and swallowed.
     */
    private void submitToBookingEngine(String bookingEngineUrl) {
        try {
            activityController.trackPageView("/Booking", getApplicationContext());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingEngineUrl));
            startActivity(intent);
        } catch (Exception e) {
            Log.w("LX", "submitToBookingEngine", e);
        }
    }

    /**
     * Runs after each successful load and replaces the share button's listener with one built
     * around fresh objects.
     */
    private void setShareNowButton() {

        // Lets the email action dismiss the quick action popup it was shown in.
        final QuickActionWrapper quickActionWrapper = new QuickActionWrapper() {

            // Holds the popup from the latest share tap, so the email item always dismisses the
            // popup it was picked from.
            QuickAction quickAction;

            @Override
            public void dismiss() {
                quickAction.dismiss();
            }

            @Override
            public void setQuickAction(QuickAction qA) {
                this.quickAction = qA;
            }
        };

        final ActionItem emailActionItem = new ActionItem(getResources().getDrawable(R.drawable.quick_action_btn_mail));
        emailActionItem.setTitle("Email");
        emailActionItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EmailUtil.sendShareNowEmail(PromotionActivity.this, offerFeed);
                quickActionWrapper.dismiss();
            }
        });

        shareNowButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new popup anchored to the tapped button is built on each tap, reusing the
                // single email item.
                final QuickAction quickAction = new QuickAction(v);
                quickAction.addActionItem(emailActionItem);
                quickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
                quickActionWrapper.setQuickAction(quickAction);
                quickAction.show();
            }
        });
    }

    private void setShowBookNowButton() {

        BookingEngine bookingEngine = offerFeed.getBookingEngine();
        // The click listener is attached, and the flag set, only when the booking URL is non-null
        // and non-empty. Otherwise the button stays hidden, also after a feed that had one.
        showBookNowButton = false;
        if (bookingEngine != null && bookingEngine.getUrl() != null
                && bookingEngine.getUrl().length() > 0) {

            showBookNowButton = true;

            // The listener reads the booking engine from offerFeed again at click time, so after a
            // reload it uses the newest feed's values.
            bookNowButtonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    BookingEngine bookingEngine = offerFeed.getBookingEngine();
                    final StringBuilder bookingEngineUrlBuilder = new StringBuilder(
                            bookingEngine.getUrl());
                    // Decides whether the next parameter is joined with "?" or "&". Example: URL
                    // "book", hotel parameter "hotel" = "42", promo codes "yes", coupon parameter
                    // "promo" and code "SAVE10" give "book?hotel=42&promo=SAVE10".
                    boolean queryStarted = false;
                    String hotelIdenfierParam = bookingEngine.getHotelIdentifierParam();
                    // A parameter or value that is null, empty or "na" in any case is left out.
                    if (hotelIdenfierParam != null && hotelIdenfierParam.length() > 0
                            && !hotelIdenfierParam.equalsIgnoreCase("na")) {
                        String hotelIdValue = bookingEngine.getHotelIdentifierValue();
                        if (hotelIdValue != null && hotelIdValue.length() > 0
                                && !hotelIdValue.equalsIgnoreCase("na")) {
                            bookingEngineUrlBuilder.append("?").append(hotelIdenfierParam).append(
                                    "=").append(hotelIdValue);
                            queryStarted = true;
                        }
                    }
                    // Compared case-insensitively with the literal first, so a null setting counts
                    // as no.
                    if ("yes".equalsIgnoreCase(bookingEngine.getUsePromoCode())) {
                        String couponCodeParam = bookingEngine.getCouponCodeParam();
                        if (couponCodeParam != null && couponCodeParam.length() != 0) {
                            if (!queryStarted) {
                                bookingEngineUrlBuilder.append("?");
                            } else {
                                bookingEngineUrlBuilder.append("&");
                            }
                            bookingEngineUrlBuilder.append(couponCodeParam).append("=").append(
                                    offerFeed.getExclusiveOffer().getCode());
                            submitToBookingEngine(bookingEngineUrlBuilder.toString());
                        } else {
                            // Promo codes are on but the booking URL has no coupon parameter: a
                            // reminder shows the code so the user can enter it, and only OK opens
                            // the booking page; cancelling opens nothing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    PromotionActivity.this);

                            String promoReminder = getString(R.string.offerPromoReminder);
                            // The reminder resource is a format string that receives the offer
                            // code.
                            promoReminder = String.format(promoReminder, offerFeed
                                    .getExclusiveOffer().getCode());
                            builder
                                    .setMessage(
                                            promoReminder)
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.okButtonLabel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    submitToBookingEngine(bookingEngineUrlBuilder
                                                            .toString());
                                                }
                                            })
                                    .setTitle(getString(R.string.offerPromoReminderTitle));
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else {
                        // Promo codes off: the URL carries at most the hotel parameter.
                        submitToBookingEngine(bookingEngineUrlBuilder.toString());
                    }

                }
            });
        }
    }

    @Override
    public void resumeActivity() {

    }

    /**
     * The background load keeps running, and its result is still delivered unless the activity is
     * finishing.
     */
    @Override
    public void pauseActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void destroyActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void addGxObservable() {
        // Add and remove use the same simple class name as the key.
        activityController.addGxObservable(this.getClass().getSimpleName(), this);
    }

    @Override
    public void removeGxObservable() {
        activityController.removeGxObservable(this.getClass().getSimpleName());
    }

    // Sets the page view value used for tracking.
    @Override
    public void setPageViewValue() {
        // Value used for tracking this screen.
        this.pageViewValue = "/Promotion";
    }

    public boolean createOptionsMenu(Menu menu) {

        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // Menu handling is left to activityController.
        return activityController.optionItemSelected(this, item);
    }

    // Performs a dial.
    private void performDial() {
        // Tracks dial call behaviour, then dials the Offer-specific telephone
        // number.
        activityController.trackPageView("/CallingNumber", getApplicationContext());

        // ACTION_CALL places the call straight away rather than opening the dialer, and the number
        // from the offer is appended to "tel:" as given.
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + offerFeed.getExclusiveOffer().getPhoneNumber()));
        this.startActivity(dialIntent);
    }

    /**
     * Performs the 3D rotation of the promotion image.
     *
     * @param start The start angle.
     * @param end   The end angle.
     */
    private void applyRotation(float start, float end) {
        // Fresh animations are built on each tap from the current sizes and side, and card and
        // text start together so they turn in step.
        initializeAnimations(start, end);
        if (isFirstImage) {
            cardImage.startAnimation(cardRotation);
            codeText.startAnimation(textRotation);
        } else {
            cardImage.startAnimation(cardRotation);
            codeText.startAnimation(textRotation);
        }
    }

    /**
     * The card rotation animation.
     */
    private Flip3dAnimation cardRotation;

    /**
     * Initialises the gift card rotation animation.
     *
     * @param start The start angle.
     * @param end   The end angle.
     */
    private void initializeAnimations(float start, float end) {
        // Find the center of image
        final float centerCardX = cardImage.getWidth() / 2.0f;
        // Pivots are the view centres from their current sizes; for example a 200 by 120 card
        // turns about (100, 60).
        final float centerCardY = cardImage.getHeight() / 2.0f;

        // Find the center of text view
        final float centerTextX = codeText.getWidth() / 2.0f;
        final float centerTextY = codeText.getHeight() / 2.0f;

        // Card and text animations get the same angles, duration and interpolator so the two stay
        // in line.
        cardRotation = new Flip3dAnimation(start, end, centerCardX, centerCardY);
        cardRotation.setDuration(300);
        // Fill-after keeps each view at its end angle once the animation stops.
        cardRotation.setFillAfter(true);
        cardRotation.setInterpolator(new AccelerateInterpolator());
        // Gets the side in effect before the toggle, since the caller flips isFirstImage only
        // after applyRotation returns.
        cardRotation.setAnimationListener(new DisplayNextView(isFirstImage, cardImage, cardImage));

        textRotation = new Flip3dAnimation(start, end, centerTextX, centerTextY);
        textRotation.setDuration(300);
        textRotation.setFillAfter(true);
        textRotation.setInterpolator(new AccelerateInterpolator());
        textRotation.setAnimationListener(new DisplayNextView(isFirstImage, codeText, codeText));
    }

    @Override
    public void resetContents() throws Exception {
        // lxModel stays null until the first background load creates it.
        if (null != lxModel) {
            // lxModel stays null until the first background load creates it.
            lxModel.reset();
        }

        // Back to the front side, so the next tap turns 0 to 90 and sends TAPCARD1.
        isFirstImage = true;
        // Shows a new loading dialog; the earlier offerFeed stays in place until the new load
        // replaces it.
        initializeModelAndFeed();
        setViewElementsInitialVisibility();
    }

}
