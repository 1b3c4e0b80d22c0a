package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.activities.controllers.BrandFormatController;

/**
 * Activity that displays a feed branded to the current organization.
 * The feed is displayed with the layout provided by the brand controller.
 */
public class BrandedActivity extends LXActivity implements GxObservable {
	/*
	 * Constants
	 */
	private static final int LOAD_FAILED = 0;
	/**
	 * The handler treats any value other than LOAD_FAILED as success.
	 */
	private static final int LOAD_SUCCESS = 1;
	 
	 
	/*
	 * Member variables
	 */
	private BrandFormatController brandFormatController;
	private DisplayMetrics displayMetrics;
	private ProgressDialog progressDialog;
	
	 
	@Override
	public void createActivity(Bundle savedInstanceState) {
		//Get the screen dimensions. These will be passed
		//to the brand format controller
		displayMetrics = new DisplayMetrics();
        // The background load reads these metrics, so they must be filled before resumeActivity
        // starts it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}		
	
	
	/**
	 * Initialize the brand format controller in the background and
	 * display it in the UI once it has loaded
	 */
	private void initializeModelAndFeed() {
		try {
			//Show a progress dialog while loading
			progressDialog = ProgressDialog.show(this, "", 
													   this.getString(R.string.loadingMessage),
													   true);
			 
			//Use an asynch task to load the data
			brandFormatController = null; //a failed load must not show the last load's controller
			new AsyncTask() {
				 @Override
				 protected Object doInBackground(Object... objects) {
						 // Exceptions stop here, so a null brandFormatController is the only
						 // failure signal that onPostExecute sees.
						 try {
							// load the new feed
							brandFormatController = new BrandFormatController(BrandedActivity.this, feedLinkKey, displayMetrics);
						 } catch (Exception e) {
							e.printStackTrace();
						 }							
					 return null; //calling thread doesnt need a result
				 }
				 protected void onPostExecute(Object object) {
					//Callback called by the async task on the UI thread when the 
					//data has been loaded. We need to update the UI to show what
					//we have loaded so send a message to the UI thread using a
					//message handler.
					 Message message = new Message();
					 if(brandFormatController == null) {
						 message.what = LOAD_FAILED;	//Error
					 }
					 else {
						 message.what = LOAD_SUCCESS; //Success
					 }
					 
					 // The handler was created on the UI thread with this activity, so
					 // handleMessage runs there and may touch views. A screen the user has left
					 // gets no result, as it can show no dialog.
					 if (!isFinishing()) {
						 loadBrandFormatHandler.sendMessage(message);
					 }
				 }
			}.execute((Object[]) null);
		}
		catch(Exception e) {
			 e.printStackTrace();
			 //Tidy up UI. Dismiss the progress dialog and display an alert message 
			 if (progressDialog != null) progressDialog.dismiss();			 
			 showConnectionError();		
		}
	}
	
	
	/**
	 * This handler receives messages posted from the async task. At this point
	 * loading has been completed so we can update the UI
	 */
	private final Handler loadBrandFormatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//Dismiss the progress dialog if there is one
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
								
			//Update the UI on the UI thread based on the result.
			//"msg" contains a message posted from the
			//asyn task
			if(msg.what == LOAD_FAILED) {
				//Failed to load
				showConnectionError();
			}
			else {
				//Success, we have loaded the feed
				try {
					//Update the UI on the UI thread
					setContentView(brandFormatController.brandLayout);
					// This runs after setContentView, so the brand layout is already the
					// activity's content when the view is set up.
					brandFormatController.setUpBrandView(BrandedActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure while building the view is reported like a load failure, and
					// pressing OK closes the activity.
					showConnectionError();
				}
			}		
		}
	};
			

	/**
	 * Something has gone wrong while loading content.
	 * Tell the user and close this activity
	 */
	private void showConnectionError() {
		//Display an alert dialog with the error message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The dialog is cancelable, so Back only dismisses it and the activity stays open; only OK
	    // finishes it.
	    builder.setMessage(R.string.connectToserverErrorMessage)
	           .setCancelable(true)
	           .setTitle(getString(R.string.connectToServerErrorTitle))
	           .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    //The OK button has been pressed. Close this activity
	                    //and return to the previous screen
	            	    BrandedActivity.this.finish();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	
	/**
	 * The activity is about to be resumed. Initialize the feed model
	 * and feed held by this activity
	 */
	@Override
	public void resumeActivity() {
		// This runs on every resume, so each return to the foreground shows the progress dialog
		// and builds a new controller.
		initializeModelAndFeed();
	}

	
	@Override
	public void pauseActivity() {
		// The loading dialog goes with the screen; resumeActivity shows a new one with the next load.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	
	@Override
	public void destroyActivity() {
	}

	
	@Override
	public void addGxObservable() {
		// Registered under the simple class name; removeGxObservable must use the same key.
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
	}

	
	@Override
	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());
	}

	
	@Override
	public void setPageViewValue() {
		this.pageViewValue = "/Brand";
	}

	
	//Do not inflate the default menu for this activity
	public boolean createOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the menu empty.
		return true;
	}



	@Override
	public boolean optionsItemSelected(MenuItem item) {
		return activityController.optionItemSelected(this, item);
	}

	@Override
	public void resetContents() throws Exception {
		// This needs a controller from an earlier successful load.
		brandFormatController.resetFeed();
	}
}
