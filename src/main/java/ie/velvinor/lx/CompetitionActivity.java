/*
 * Shows a competition's title, banner and text. createActivity binds the three views and calls
 * initializeModelAndFeed, which shows a progress dialog and fetches the feed for feedLinkKey in an
 * AsyncTask. The task returns a Message whose what is LOAD_SUCCESS only when a feed came back, and
 * onPostExecute passes it to loadActivityHandler, which dismisses the dialog and either fills the
 * views or shows an error whose OK closes the screen. resetContents resets the model and runs the
 * same load again.
 */
package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.analytics.AnalyticsConstants;
import ie.velvinor.lx.feeds.competition.CompetitionFeed;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.ImageLoaderExecutor;

/**
 * The Competition tab: the competition's title, banner and text, from its feed.
 */
public class CompetitionActivity extends LXActivity implements GxObservable {

	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;

	private LXModel lxModel;
	private CompetitionFeed competitionFeed;
	private ProgressDialog progressDialog;

	private TextView titleText;
	private ImageView bannerImageView;
	/** The competition's text. */
	private TextView contentText;

	/**
	 * Fills the views once the feed has loaded, or tells of the failure.
	 */
	private final Handler loadActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == LOAD_SUCCESS) {
				titleText.setText(competitionFeed.getTitle());
				// Trims surrounding whitespace; a null content is passed on as null rather than
				// trimmed.
				contentText.setText(competitionFeed.getContent() != null ? competitionFeed.getContent().trim() : null);

				// Clears a banner from an earlier load first, so a reload without a banner shows
				// none and the old image is not left up while a new one downloads.
				bannerImageView.setImageDrawable(null);
				if (competitionFeed.getBannerImage() != null && competitionFeed.getBannerImage().length() > 0) {
					// The banner path is taken relative to the feed's base location; the loader
					// answers on the inner Handler with the Drawable in msg.obj.
					ImageLoaderExecutor.getInstance().execute(competitionFeed.getBaseLocation() + competitionFeed.getBannerImage(),
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// A null obj leaves the banner empty.
									if (msg.obj != null) {
										bannerImageView.setImageDrawable((Drawable) msg.obj);
									}
								}
							}, getApplicationContext());
				}
			} else {
				showConnectionError();
			}
		}
	};

	@Override
	public void createActivity(Bundle savedInstanceState) {
		setContentView(R.layout.competition_layout);
		titleText = (TextView) findViewById(R.id.competitionTitle);
		bannerImageView = (ImageView) findViewById(R.id.competitionBanner);
		contentText = (TextView) findViewById(R.id.competitionContainer);

		initializeModelAndFeed();
	}

	/**
	 * Loads the feed for the current feedLinkKey off the UI thread.
	 */
	private void initializeModelAndFeed() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);

		new AsyncTask<Void, Void, Message>() {
			@Override
			protected Message doInBackground(Void... params) {
				Message message = new Message();
				// Starts as a failure, so an exception, or a null feed without one, both report
				// LOAD_FAILURE.
				message.what = LOAD_FAILURE;
				try {
					// A new LXModel is made on each load; resetContents resets the previous one
					// before this replaces it.
					lxModel = new LXModel(getApplicationContext());
					competitionFeed = (CompetitionFeed) lxModel.getFeedData(feedLinkKey, getApplicationContext(), FormatEnum.Competition);
					if (competitionFeed != null) {
						message.what = LOAD_SUCCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return message;
			}

			@Override
			protected void onPostExecute(Message message) {
				// onPostExecute runs on the UI thread; the handler then handles the message there,
				// where the views may be touched.
				loadActivityHandler.sendMessage(message);
			}
		}.execute();
	}

	private void showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only OK closes the screen; Back just dismisses the dialog.
		builder.setMessage(R.string.connectToserverErrorMessage)
				.setCancelable(true)
				.setTitle(getString(R.string.connectToServerErrorTitle))
				.setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		builder.create().show();
	}

	@Override
	public void resumeActivity() {
	}

	@Override
	public void pauseActivity() {
		// Dismissed here so the dialog does not outlive the activity's window.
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
		// Registered under the class's simple name; removeGxObservable removes by the same key, so
		// the two must stay in step.
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
	}

	@Override
	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());
	}

	@Override
	public void setPageViewValue() {
		this.pageViewValue = AnalyticsConstants.COMPETITION_PV;
	}

	@Override
	public boolean optionsItemSelected(MenuItem item) {
		return activityController.optionItemSelected(this, item);
	}

	/**
	 * Loads the feed again, for the feed key that has just been set.
	 */
	@Override
	public void resetContents() throws Exception {
		// lxModel is still null if resetContents comes before the first background load has
		// created it.
		if (lxModel != null) {
			lxModel.reset();
		}
		initializeModelAndFeed();
	}
}
