/*
 * createActivity hides the tab host and runs StartTask, whose result leads either to
 * askToUseLocation or to showLogin. showLogin lays the login view over the hidden tabs; LoginTask,
 * run with typed credentials or with an authorized Facebook session, stores the token only once
 * the itinerary list loads, then removes that view and also goes on to askToUseLocation.
 * askToUseLocation reads the stored answer or asks for one and calls useLocation, which shows the
 * tabs at once or registers for updates and waits on locationLock in the background first.
 * progressDialog is shared by LoginTask and the location wait and closed through dismissProgress;
 * tabsShown keeps showTabs to a single run.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXTabActivity;
import ie.velvinor.lx.activities.controllers.travelbee.TravelBeeTabController.TabIcons;
import ie.velvinor.lx.analytics.AnalyticsConstants;
import ie.velvinor.lx.feeds.travelbee.TravelBeeConfigFeed;
import ie.velvinor.lx.model.travelbee.TravelBeeConfigModel;
import ie.velvinor.lx.model.travelbee.TravelBeeLocation;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;
import ie.velvinor.lx.util.SharedPreferenceUtil;
import ie.velvinor.lx.util.TravelBeeAnalyticsTracker;

/**
 * The TravelBee tab. It loads the TravelBee configuration, signs the user in to TravelBee (with a
 * TravelBee account or through Facebook) unless a session token is stored, asks once whether to
 * use the user's location, then shows the user's itineraries on one tab per TabIcons constant,
 * each a TravelBeeTabActivity.
 */
@SuppressWarnings("deprecation")
public class TravelBeeActivity extends LXTabActivity {

    /** the preference holding the TravelBee session token */
    public static final String TB_TOKEN = "tb_token";
    /** the preference holding the answer to the location question, "yes" or "no" */
    private static final String TB_ALLOW_LOCATION = "tb_allow_location";
    private static final String[] FACEBOOK_PERMISSIONS = { "email", "offline_access" };
    /** how long to wait for a first location fix, in ms */
    private static final long LOCATION_WAIT = 10000;

    /**
     * Monitor for the location wait: the background wait blocks on it until notified on this lock
     * or until LOCATION_WAIT ms pass; it is also handed to registerTravelBeeWithLocationService.
     */
    private final Object locationLock = new Object();
    private TravelBeeModel travelBeeModel;
    private TabHost tabHost;
    private View loginView;
    private ProgressDialog progressDialog;
    /**
     * Set by the first showTabs so a later call adds no second set of tabs.
     */
    private boolean tabsShown;

    @Override
    public void createActivity(Bundle savedInstanceState) {
        // A TabActivity's content must hold its tab host, so the sign-in is laid over it.
        setContentView(R.layout.travelbee_main);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Hidden until showTabs, so the login view and dialogs appear over an empty screen.
        tabHost.setVisibility(View.GONE);
        new StartTask().execute();
    }

    /**
     * Loads the configuration and, with a stored token, the itinerary list. Without a token, or
     * when the service no longer accepts it, the user signs in.
     */
    private class StartTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                travelBeeModel = TravelBeeModel.getInstance(TravelBeeActivity.this);
                try {
                    TravelBeeConfigFeed config = TravelBeeConfigModel.createTravelBeeConfigModel(TravelBeeActivity.this)
                            .getFeedData(feedLinkKey, TravelBeeActivity.this);
                    // A configuration failure is only logged and sign-in goes on; the login
                    // buttons check getConfig for null before using it.
                    travelBeeModel.setConfig(config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferenceUtil preferences = SharedPreferenceUtil.getInstance(TravelBeeActivity.this);
                String token = preferences.getString(TB_TOKEN, null);
                // The list is loaded only when a token is stored and the model holds no feed yet,
                // and a null list means the token was refused. E.g. stored token, no feed, null
                // list: token removed, false, login shown; stored token with a feed already in the
                // model: no load, true.
                if (token != null && travelBeeModel.getFeed() == null
                        && travelBeeModel.loadItineraryList(token, TravelBeeActivity.this) == null) {
                    // refused: the session has ended
                    preferences.remove(TB_TOKEN);
                    return false;
                }
                // With no token stored, false leads to the login screen.
                return token != null;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            // The activity may have finished while the task ran; its views and dialogs are then
            // left alone.
            if (isFinishing()) {
                return;
            }
            if (signedIn) {
                askToUseLocation();
            } else {
                showLogin();
            }
        }
    }

    private void showLogin() {
        loginView = getLayoutInflater().inflate(R.layout.login, null);
        // addContentView stacks the login layout over the content set in createActivity, filling
        // the window; LoginTask removes it from its parent on success.
        addContentView(loginView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final EditText username = (EditText) loginView.findViewById(R.id.loginUsername);
        final EditText password = (EditText) loginView.findViewById(R.id.loginPassword);

        loginView.findViewById(R.id.authLoginImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPageView(AnalyticsConstants.TRAVELBEE_TBLOGIN_PV);
                // A null Facebook makes LoginTask sign in with the two strings given to execute,
                // user name first.
                new LoginTask(null).execute(username.getText().toString(), password.getText().toString());
            }
        });
        loginView.findViewById(R.id.authFacebookConnectImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPageView(AnalyticsConstants.TRAVELBEE_FBLOGIN_PV);
                loginWithFacebook();
            }
        });
        loginView.findViewById(R.id.createAccountImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPageView(AnalyticsConstants.TRAVELBEE_CREATEACC_PV);
                // openPage ignores a null URL, so without a configuration this button does
                // nothing.
                openPage(getConfig() != null ? getConfig().createAccountUrl : null);
            }
        });
        loginView.findViewById(R.id.recommendImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPageView(AnalyticsConstants.TRAVELBEE_RECOMMEND_PV);
                openPage(getConfig() != null ? getConfig().recommendUrl : null);
            }
        });
    }

    private void loginWithFacebook() {
        // Without a configuration the app id given is null.
        final Facebook facebook = new Facebook(getConfig() != null ? getConfig().facebookAppId : null);
        facebook.authorize(this, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {

            public void onComplete(Bundle values) {
                // Executed with no arguments, as the Facebook branch of doInBackground never reads
                // credentials.
                new LoginTask(facebook).execute();
            }

            public void onFacebookError(FacebookError e) {
                showMessage(R.string.connectToFacebookErrorTitle, R.string.connectToFacebookMessage);
            }

            public void onError(DialogError e) {
                showMessage(R.string.connectToFacebookErrorTitle, R.string.connectToFacebookMessage);
            }

            public void onCancel() {
                // the user closed the sign-in: the sign-in screen stays
            }
        });
    }

    /**
     * Signs in with the user name and password given to execute, or with the Facebook session,
     * then loads the itinerary list and stores the token.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        private final Facebook facebook;

        LoginTask(Facebook facebook) {
            this.facebook = facebook;
        }

        @Override
        protected void onPreExecute() {
            // Kept in the shared field so dismissProgress, from onPostExecute or destroyActivity,
            // can close it.
            progressDialog = ProgressDialog.show(TravelBeeActivity.this, "", getString(R.string.loadingPleaseWait), true);
        }

        @Override
        protected Boolean doInBackground(String... credentials) {
            try {
                // The constructor argument picks the sign-in: the Facebook session when given,
                // otherwise credentials[0] and credentials[1].
                String token = facebook != null ? travelBeeModel.loginWithFacebook(facebook, TravelBeeActivity.this)
                        : travelBeeModel.login(credentials[0], credentials[1], TravelBeeActivity.this);
                // The token is stored only if it can load the itinerary list, so a token that
                // fails here is never saved for StartTask to find next time.
                if (token != null && travelBeeModel.loadItineraryList(token, TravelBeeActivity.this) != null) {
                    SharedPreferenceUtil.getInstance(TravelBeeActivity.this).putString(TB_TOKEN, token);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            // Dismissed before the finishing check so the dialog closes even when the activity is
            // going away.
            dismissProgress();
            if (isFinishing()) {
                return;
            }
            // On success the login view is taken out of the view tree, uncovering the space where
            // the tabs will show.
            if (signedIn) {
                ((ViewGroup) loginView.getParent()).removeView(loginView);
                loginView = null;
                askToUseLocation();
            } else if (facebook != null) {
                showMessage(R.string.connectToFacebookErrorTitle, R.string.connectToFacebookMessage);
            } else {
                showMessage(R.string.tbLoginError, R.string.tbLoginErrorMessage);
            }
        }
    }

    /** Asks once whether TravelBee may use the location, and keeps the answer. */
    private void askToUseLocation() {
        final SharedPreferenceUtil preferences = SharedPreferenceUtil.getInstance(this);
        // A stored answer skips the dialog; any stored value other than "yes" counts as no.
        if (preferences.contains(TB_ALLOW_LOCATION)) {
            useLocation("yes".equals(preferences.getString(TB_ALLOW_LOCATION, null)));
            return;
        }
        // Not cancelable, so the user must pick yes or no, and either choice stores the answer and
        // reaches useLocation.
        new AlertDialog.Builder(this).setTitle(R.string.tbAskToUseLocationTitle)
                .setMessage(R.string.tbAskToUseLocationMessage).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.putString(TB_ALLOW_LOCATION, "yes");
                        useLocation(true);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.putString(TB_ALLOW_LOCATION, "no");
                        useLocation(false);
                    }
                }).show();
    }

    /**
     * When allowed, registers for location updates (once per process) and waits for a first fix
     * before showing the tabs, so that the itineraries' distances can be worked out.
     */
    private void useLocation(boolean allowed) {
        final TravelBeeLocation travelBeeLocation = TravelBeeLocation.getInstance();
        // Set on the shared TravelBeeLocation before any return, so the answer is recorded even
        // when the tabs show at once.
        travelBeeLocation.allowAccessToLocation = allowed;
        // A non-null locationManager means registration has already happened in this process, so
        // there is nothing to wait for.
        if (!allowed || travelBeeLocation.locationManager != null) {
            showTabs();
            return;
        }
        try {
            // updates come on this (the UI) thread's looper; only the wait runs in the background
            travelBeeLocation.registerTravelBeeWithLocationService(this, locationLock);
        } catch (Exception e) {
            e.printStackTrace();
            // Registration failed: location access is switched off and the tabs show without it,
            // followed by a warning.
            travelBeeLocation.allowAccessToLocation = false;
            showTabs();
            showMessage(R.string.tbNoLocationWarningTitle, R.string.tbLocateUserError);
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.tbFindingLocationMessage), true);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The check and the wait hold the same lock, so the wait starts only while
                    // there is no location, and wait releases the lock while it blocks; it returns
                    // on a notify or after LOCATION_WAIT ms.
                    synchronized (locationLock) {
                        if (travelBeeLocation.currentLocation == null) {
                            locationLock.wait(LOCATION_WAIT);
                        }
                    }
                    // Runs after the wait whether it timed out or was woken.
                    travelBeeLocation.setCurrentLocationIfBetter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // True when any location is known by now; after an exception this check still
                // runs.
                return travelBeeLocation.currentLocation != null;
            }

            @Override
            protected void onPostExecute(Boolean located) {
                dismissProgress();
                if (isFinishing()) {
                    return;
                }
                // The tabs show whether or not a fix came; a missing fix only adds a warning on
                // top.
                showTabs();
                if (!located) {
                    showMessage(R.string.tbNoLocationWarningTitle, R.string.tbNoLocationWarningMessage);
                }
            }
        }.execute();
    }

    private void showTabs() {
        if (tabsShown) {
            return;
        }
        tabsShown = true;
        tabHost.setVisibility(View.VISIBLE);
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            // With no "title" extra, the feed link key is used as the tabs' title.
            title = feedLinkKey;
        }
        LayoutInflater inflater = getLayoutInflater();
        // One tab per TabIcons constant in declaration order; the constant's name is both the tab
        // id and the "tab" extra given to TravelBeeTabActivity.
        for (TabIcons tabIcon : TabIcons.values()) {
            View indicator = inflater.inflate(R.layout.itinerary_tab_layout, tabHost.getTabWidget(), false);
            // the tab widget selects the indicator, and with it the icon
            StateListDrawable icon = new StateListDrawable();
            icon.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(tabIcon.onIcon));
            // The empty state set matches every state, so it has to come after the selected state
            // or it would always be the one drawn.
            icon.addState(new int[0], getResources().getDrawable(tabIcon.offIcon));
            ((ImageView) indicator.findViewById(R.id.tabStates)).setImageDrawable(icon);

            Intent content = new Intent(this, TravelBeeTabActivity.class);
            content.putExtra("tab", tabIcon.name());
            content.putExtra("title", title);
            tabHost.addTab(tabHost.newTabSpec(tabIcon.name()).setIndicator(indicator).setContent(content));
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // The tab id is formatted into the page-view pattern, so each tab counts as its
                // own page view.
                trackPageView(String.format(AnalyticsConstants.TRAVELBEE_IL_PV, tabId));
            }
        });
    }

    private TravelBeeConfigFeed getConfig() {
        // Null until StartTask has got the model.
        return travelBeeModel != null ? travelBeeModel.getConfig() : null;
    }

    private void openPage(String url) {
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void showMessage(int titleRes, int messageRes) {
        new AlertDialog.Builder(this).setTitle(titleRes).setMessage(messageRes).setCancelable(true)
                .setPositiveButton(R.string.okButtonLabel, null).show();
    }

    private void dismissProgress() {
        // Checks isShowing and clears the field, so a repeated call does nothing more.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void trackPageView(String pageView) {
        TravelBeeAnalyticsTracker.trackPageView(this, activityController, pageView);
    }

    @Override
    public void resumeActivity() {
    }

    @Override
    public void pauseActivity() {
    }

    @Override
    public void destroyActivity() {
        // Closes a progress dialog still open when the activity goes away during a task.
        dismissProgress();
    }

    @Override
    public void addGxObservable() {
    }

    @Override
    public void removeGxObservable() {
    }

    @Override
    public void setPageViewValue() {
        pageViewValue = AnalyticsConstants.TRAVELBEE_PV;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        return activityController.optionItemSelected(this, item);
    }
}
