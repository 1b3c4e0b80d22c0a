/*
 * Shows the detail of one itinerary place. createActivity fills the name and note from the intent
 * extras and wires the notes icon to flip between the detail and the note. resumeActivity starts
 * DetailTask unless a feed is already loaded or a load is running, using progressDialog as the
 * running mark. DetailTask reads the stored TravelBee token, loads the place detail and downloads
 * its images into a map keyed by URL, all off the UI thread; onPostExecute then shows an error
 * whose OK closes the screen, or keeps the feed and calls showDetail, which looks each image up by
 * its URL.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.analytics.AnalyticsConstants;
import ie.velvinor.lx.feeds.travelbee.ItineraryItemDetailFeed;
import ie.velvinor.lx.model.travelbee.ItineraryDetailModel;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.SharedPreferenceUtil;
import ie.velvinor.lx.util.TravelBeeAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The detail of one place of an itinerary, loaded from the TravelBee service: its category image,
 * source, rating, conditions, attributes and description, with the traveller's note behind the
 * notes icon. Started with the extras "place_id", "detail_note", "title" (the itinerary's name)
 * and "itinerary_item_title" (the place's).
 */
public class TravelBeeItineraryDetailActivity extends LXActivity {

    /**
     * The result of requestWindowFeature; false keeps the default title bar and
     * setUpCustomTitleBar then does nothing.
     */
    private boolean customTitleSupported;
    private ViewFlipper detailFlipper;
    private ItineraryItemDetailFeed itineraryItemDetailFeed;
    private ProgressDialog progressDialog;

    @Override
    public void createActivity(Bundle savedInstanceState) {
        // must come before setContentView
        customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.itinerary_detail_layout);
        setUpCustomTitleBar(getIntent().getStringExtra("title"));

        ((TextView) findViewById(R.id.itineraryItemName)).setText(getIntent().getStringExtra("itinerary_item_title"));
        String note = getIntent().getStringExtra("detail_note");
        ((TextView) findViewById(R.id.itineraryItemNote)).setText(note);
        detailFlipper = (ViewFlipper) findViewById(R.id.itineraryItemDetailFlipper);
        View notesImage = findViewById(R.id.notesImage);
        // A null, empty or whitespace-only note hides the notes icon, so the flipper stays on the
        // detail.
        if (note == null || note.trim().length() == 0) {
            notesImage.setVisibility(View.GONE);
        } else {
            // flips between the detail (first) and the note
            notesImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    detailFlipper.showNext();
                    // Counts a page view only when the flip lands on the note, not when it returns
                    // to the detail at child 0.
                    if (detailFlipper.getDisplayedChild() != 0) {
                        trackPageView(AnalyticsConstants.TRAVELBEE_MAP_IT_DET_NOTES_PV);
                    }
                }
            });
        }
    }

    private void setUpCustomTitleBar(String title) {
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
            ((TextView) findViewById(R.id.titleCenter)).setText(title == null || title.length() == 0 ? "Travelbee" : title);
            // INVISIBLE rather than GONE, so the side slots keep their space in the layout.
            findViewById(R.id.titleLeft).setVisibility(View.INVISIBLE);
            findViewById(R.id.titleRight).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void resumeActivity() {
        trackPageView(AnalyticsConstants.TRAVELBEE_MAP_IT_DET_PV);
        // resumeActivity runs on every resume; these checks stop a second load once the feed is in
        // or while one is running.
        if (itineraryItemDetailFeed == null && progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);
            new DetailTask().execute(getIntent().getStringExtra("place_id"));
        }
    }

    /** Loads the place's detail and its images. */
    private class DetailTask extends AsyncTask<String, Void, ItineraryItemDetailFeed> {

        /**
         * Filled on the background thread and read in onPostExecute; the same URL used twice maps
         * to one entry.
         */
        private final Map<String, Drawable> images = new HashMap<String, Drawable>();

        @Override
        protected ItineraryItemDetailFeed doInBackground(String... placeId) {
            try {
                // The token TravelBeeActivity stored at sign-in, or null if none is stored.
                String token = SharedPreferenceUtil.getInstance(getApplicationContext()).getString(TravelBeeActivity.TB_TOKEN, null);
                ItineraryItemDetailFeed feed = ItineraryDetailModel.createItineraryDetailModel(TravelBeeItineraryDetailActivity.this)
                        .loadPlaceDetail(placeId[0], token, getApplicationContext());
                if (feed != null) {
                    // Images are downloaded here in the background so showDetail only reads the
                    // map on the UI thread.
                    fetch(feed.image);
                    fetch(feed.sourceLogo);
                    fetch(feed.ratingImage);
                    for (String icon : feed.conditions.values()) {
                        fetch(icon);
                    }
                }
                return feed;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /** a missing image only leaves its place empty */
        private void fetch(String url) {
            if (url != null) {
                try {
                    // Whatever the manager returns is stored; showDetail treats a null drawable
                    // and a missing entry alike, as get gives null for both.
                    images.put(url, DrawableManager.getInstance().fetchDrawable(url, getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(ItineraryItemDetailFeed feed) {
            // Dismissed and cleared before the finishing check, so the field no longer marks a
            // load as running.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isFinishing()) {
                return;
            }
            if (feed == null) {
                showLoadError();
            } else {
                itineraryItemDetailFeed = feed;
                showDetail(feed, images);
            }
        }
    }

    private void showDetail(ItineraryItemDetailFeed feed, Map<String, Drawable> images) {
        ImageView image = (ImageView) findViewById(R.id.itineraryItemDetailImage);
        // A null URL gives null from the map, which leaves the image empty.
        image.setImageDrawable(images.get(feed.image));
        image.setContentDescription(feed.category);

        TextView sourceText = (TextView) findViewById(R.id.sourceText);
        // A null source shows the label alone.
        sourceText.setText(getString(R.string.source) + " " + (feed.source != null ? feed.source : ""));
        Drawable sourceLogo = images.get(feed.sourceLogo);
        if (sourceLogo != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here to
            // the configured size.
            sourceLogo.setBounds(0, 0, pixels(R.integer.tbSourceWidth), pixels(R.integer.tbSourceHeight));
            sourceText.setCompoundDrawables(null, null, sourceLogo, null);
        }

        ImageView starRating = (ImageView) findViewById(R.id.starRatingImage);
        TextView notRated = (TextView) findViewById(R.id.notRatedText);
        Drawable stars = images.get(feed.ratingImage);
        // Stars show only for a positive rating whose image loaded; a zero or negative rating, or
        // a failed image, shows the not-rated text instead.
        if (feed.rating > 0 && stars != null) {
            starRating.setImageDrawable(stars);
            ViewGroup.LayoutParams starSize = starRating.getLayoutParams();
            // Only the width comes from the resource; the height stays as the layout gives it.
            starSize.width = pixels(R.integer.tbStarRatingWidth);
            starRating.setLayoutParams(starSize);
            starRating.setVisibility(View.VISIBLE);
            notRated.setVisibility(View.GONE);
        } else {
            starRating.setVisibility(View.GONE);
            notRated.setText(R.string.notRated);
            notRated.setVisibility(View.VISIBLE);
        }

        ViewGroup conditions = (ViewGroup) findViewById(R.id.conditionsLayout);
        // Cleared first so icons from an earlier showDetail are not repeated.
        conditions.removeAllViews();
        for (Map.Entry<String, String> condition : feed.conditions.entrySet()) {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(images.get(condition.getValue()));
            icon.setContentDescription(condition.getKey());
            // Each condition icon gets the same fixed size, with the condition's key as its
            // content description.
            conditions.addView(icon, new LinearLayout.LayoutParams(pixels(R.integer.tbConditionWidth), pixels(R.integer.tbConditionHeight)));
        }
        // An empty conditions map hides the row entirely.
        conditions.setVisibility(feed.conditions.isEmpty() ? View.GONE : View.VISIBLE);

        TableLayout table = (TableLayout) findViewById(R.id.listingTableLayout);
        // Cleared first so rows from an earlier showDetail are not repeated.
        table.removeAllViews();
        for (Map.Entry<String, String> attribute : feed.attributes.entrySet()) {
            TableRow row = new TableRow(this);
            TextView label = new TextView(this);
            label.setText(attribute.getKey());
            TextView value = new TextView(this);
            value.setText(attribute.getValue());
            row.addView(label);
            row.addView(value);
            table.addView(row);
        }

        ((TextView) findViewById(R.id.itemDescription)).setText(feed.description);
    }

    /** the integer resource as density-independent pixels */
    private int pixels(int integerRes) {
        // Scales by the screen density and rounds to the nearest pixel: 24 at density 1.5 gives 24
        // * 1.5 + 0.5 = 36.5, cast to 36.
        return (int) (getResources().getInteger(integerRes) * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void showLoadError() {
        new AlertDialog.Builder(this).setTitle(R.string.failedToLoadItineraryItemDetailTitle)
                .setMessage(R.string.failedToLoadItineraryItemDetailMessage).setCancelable(true)
                .setPositiveButton(R.string.okButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK closes the screen, as there is no detail to show.
                        finish();
                    }
                }).show();
    }

    public void trackPageView(String pageView) {
        TravelBeeAnalyticsTracker.trackPageView(this, activityController, pageView);
    }

    @Override
    public void pauseActivity() {
    }

    @Override
    public void destroyActivity() {
        // Closes a progress dialog still open when the activity goes away before DetailTask ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void addGxObservable() {
    }

    @Override
    public void removeGxObservable() {
    }

    @Override
    public void setPageViewValue() {
        pageViewValue = AnalyticsConstants.TRAVELBEE_MAP_IT_DET_PV;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        return activityController.optionItemSelected(this, item);
    }
}
