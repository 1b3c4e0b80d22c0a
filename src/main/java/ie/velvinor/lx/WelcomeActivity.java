/*
 * Shows the welcome screen. On creation it requests a custom title, measures the display and
 * inflates the layout, then builds a WelcomeFormatController on a background thread while a
 * progress dialog is shown. The background result comes back through a Handler message. The
 * handler dismisses the dialog and either sets up the view or shows a connection error whose OK
 * button finishes the activity. The same load runs again from resetContents when the shared
 * ActivityController resets this screen for a new feed link key, and the forward-to-a-friend menu
 * item acts only once a controller exists.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.activities.controllers.WelcomeFormatController;

/**
 * Welcome screen. Loads the welcome feed in the background and sets up its view.
 */
public class WelcomeActivity extends LXActivity implements GxObservable {

    /**
     * Message codes sent to welcomeFormatHandler; any value other than LOAD_FAILED is treated as
     * success.
     */
    private static final int LOAD_SUCCESS = 1;
    private static final int LOAD_FAILED = 0;
    private WelcomeFormatController welcomeFormatController;
    private DisplayMetrics displayMetrics;
    private ProgressDialog progressDialog;
    /**
     * Result of requesting the custom title feature, kept so setUpView can be told whether the
     * custom title is available.
     */
    boolean customTitleSupported;
    /**
     * Runs on the thread that created the activity, so view setup after the background load
     * happens here rather than inside the AsyncTask.
     */
    private final Handler welcomeFormatHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // The dialog is dismissed on both outcomes, before any view setup or error dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (msg.what == LOAD_FAILED) {
                showConnectionError();
            } else {
                // Set up the welcome view from the loaded controller
                try {
                    // A failure in setUpView is also shown as a connection error, so a controller
                    // that loaded but cannot be laid out still ends on the error dialog.
                    welcomeFormatController.setUpView(WelcomeActivity.this, customTitleSupported);

                } catch (final Exception e) {
                    e.printStackTrace();
                    showConnectionError();
                }
            }
        };
    };


    @Override
    public void createActivity(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which is why the layout is set
        // only afterwards.
        customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        displayMetrics = new DisplayMetrics();
        // These metrics are passed to the controller constructor during the background load.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        setContentView(R.layout.welcome_layout);
        initializeModelAndFeed();
    }


    private void initializeModelAndFeed() {
        try {
            // An indeterminate dialog with an empty title; it stays up until the handler dismisses
            // it or the catch below does.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);

            /**
             * We need to ensure the UI remains responsive while loading a feed.
             * Make the heavy lifting asynchronously to prevent UI from being blocked
             */
            welcomeFormatController = null; //a failed load must not show the last load's controller
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object... objects) {
                    try {
                        // Built off the UI thread with the current feedLinkKey; if construction
                        // throws, the field stays null and onPostExecute reports a failed load.
                        welcomeFormatController = new WelcomeFormatController(WelcomeActivity.this ,feedLinkKey, displayMetrics);
                    }
                    catch (Exception e) {
                        Log.e("WelcomeActivity" , "Failed to load data from controller: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onPostExecute runs on the UI thread, and the outcome depends only on whether
                    // the field was set.
                    final Message message = new Message();
                    if (welcomeFormatController == null) {
                        message.what = LOAD_FAILED;
                    } else {
                        message.what = LOAD_SUCCESS;
                    }
                    welcomeFormatHandler.sendMessage(message);
                }
            }.execute((Object[]) null);

        } catch (Exception e) {
            // Only a failure to start the load lands here; failures inside the background work
            // come back through the handler.
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showConnectionError();

        }
    }

    private void showConnectionError() {
        // A screen the user has left can show no dialog.
        if (isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.connectToserverErrorMessage).setCancelable(true)
                .setTitle(getString(R.string.connectToServerErrorTitle))
                .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // OK closes the welcome screen rather than retrying the load.
                        WelcomeActivity.this.finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void resumeActivity() {

    }

    @Override
    public void pauseActivity() {

    }

    @Override
    public void destroyActivity() {

    }

    @Override
    public void addGxObservable() {
        // Registers under the simple class name so ActivityController can reset this screen and
        // rebuild its menu; a second registration under the same name is ignored while the first
        // remains.
        activityController.addGxObservable(this.getClass().getSimpleName(), this);
    }

    @Override
    public void removeGxObservable() {
        activityController.removeGxObservable(this.getClass().getSimpleName());
    }

    @Override
    public void setPageViewValue() {
        // Path tracked by the base class on each resume.
        pageViewValue = "/Welcome";
    }


    /**
     * Lets the activity controller handle the item, then handles the forward-to-a-friend option
     *
     * @param {@link android.view.MenuItem}
     *
     * @return {@link boolean}
     */
    @Override
    public boolean optionsItemSelected(final MenuItem item) {
        // The shared controller sees every item first and may start another activity; its result
        // stands unless the email item matches below.
        boolean isItemSelected =  activityController.optionItemSelected(this,item);
        switch (item.getItemId()) {
            case R.string.galleryMenuEmailTitle:
                // nothing to forward while no welcome feed has loaded
                if (welcomeFormatController != null) {
                    welcomeFormatController.forwardToAFriend(this);
                }
                isItemSelected = true;
                break;
            default:
                break;
        }

        return isItemSelected;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // super builds and records this activity's MenuBuilder, and addMenuItem does nothing
        // without one, so the email item must be added after this call. The item id and title
        // share one string resource id, which is how optionsItemSelected recognises the item.
        super.onCreateOptionsMenu(menu);
        final String classSimpleName = this.getClass().getSimpleName();
        activityController.addMenuItem(classSimpleName, R.string.galleryMenuEmailTitle, R.string.galleryMenuEmailTitle, android.R.drawable.ic_menu_send);
        return true;
    }

    @Override
    public void resetContents() throws Exception {
        // resetActivity sets feedLinkKey before calling this, so the reload fetches the newly
        // selected feed. After a failed load there is no controller, and the reload is all.
        if (welcomeFormatController != null) {
            welcomeFormatController.resetFeed();
        }
        initializeModelAndFeed();
    }
}
