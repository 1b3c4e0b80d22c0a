/*
 * Shows the itinerary listings. createActivity sets the layout, stores the "title" extra and
 * builds a TravelBeeTabController. resumeActivity asks that controller to render the listings for
 * the "tab" extra on every resume. The options menu adds a logout item that records a page view
 * and logs out, and getFormatTitle returns the stored title.
 */
package ie.velvinor.lx;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.activities.controllers.travelbee.TravelBeeTabController;
import ie.velvinor.lx.util.TravelBeeAnalyticsTracker;
import ie.velvinor.lx.util.TravelBeeLogoutUtil;

/**
 * This Activity handles the display of travelbee Itineraries
 *
 */
public class TravelBeeTabActivity extends LXActivity {

    private TravelBeeTabController travelBeeTabController;
    private String title;

    @Override
    public void createActivity(Bundle savedInstanceState) {
        setContentView(R.layout.itinerary_listings_layout);
        title = getIntent().getStringExtra("title");
        try{
            // A constructor failure is only printed; the controller then stays null, so the call
            // in resumeActivity throws and its catch prints that too.
            travelBeeTabController = new TravelBeeTabController(this);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void resumeActivity() {
        try{
            // Runs on each resume, so the listing is rendered again whenever the activity returns
            // to the front.
            travelBeeTabController.renderItineraryListings(this, getIntent().getStringExtra("tab"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void pauseActivity() {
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

    @Override
    public void setPageViewValue() {
        // Default page path for analytics.
        pageViewValue = "/Travelbee/ItineraryListing";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        String activityClass = this.getClass().getSimpleName();
        activityController.addMenuItem(activityClass, R.string.logoutLabel, R.string.logoutLabel, android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // The shared controller handles the item first; logout then marks it handled.
        boolean handled = activityController.optionItemSelected(this, item);
        switch (item.getItemId()) {
            // The logout item's id is its string resource id, as onCreateOptionsMenu adds it.
            case R.string.logoutLabel:
                trackPageView("/Travelbee/Logout");
                TravelBeeLogoutUtil.logout(this);
                handled = true;
                break;

            default:
                break;
        }

        return handled;
    }

    public String getFormatTitle(){
        // The "title" extra as read in createActivity; null when the intent carries none.
        return this.title;
    }


    public void trackPageView(String pageView){
        // Sends the path through TravelBeeAnalyticsTracker with this activity's controller.
        TravelBeeAnalyticsTracker.trackPageView(this, activityController, pageView);
    }

}
