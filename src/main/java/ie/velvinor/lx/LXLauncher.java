package ie.velvinor.lx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.ActivityController;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.LXLanguage;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.List;
import java.util.Locale;

/**
 * Splash screen that loads the feed manager in the background for at least MIN_SPLASH_TIME ms. It
 * then asks for a language or starts the initial activity.
 */
public class LXLauncher extends LXLocalizableActivity {
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;
	private static final long MIN_SPLASH_TIME = 2000;
	private Class initialLaunchActivityClass;
	private ImageView splashImageView;
	/**
	 * Static so it outlives this instance. Set once the next activity starts, so returning to the
	 * launcher finishes it.
	 */
	private static boolean splashLoaded;
	/**
	 * used to hold and synchronize the calling thread while waiting for the UI
	 * thread to display the splash image.
	 */
	private final Object myLock = new Object();

	/**
	 * handler that will be used to handle messages sent from the background
	 * thread.
	 */
	private final Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCCESS:
				splashLoaded = true;
				try {
					if (!SharedPreferenceUtil.getInstance(LXLauncher.this).contains("LANGUAGE")) {
						showLanguageSelectionDialog();
					}
					else {
						final ActivityController activityController = ActivityController.createActivityController();
						activityController.startActivity(LXLauncher.this, initialLaunchActivityClass);
					}
				} catch (final Exception e) {
					e.printStackTrace();
					showErrorDialog();
				}
				break;
			case LOAD_FAILURE:
				showErrorDialog();
				break;
			default:
				break;
			}
		}

		private void showErrorDialog() {
			// A splash the user has left can show no dialog.
			if (isFinishing()) {
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(LXLauncher.this);
			builder.setMessage(R.string.connectToserverErrorMessage).setCancelable(true)
					.setTitle(LXLauncher.this.getString(R.string.connectToServerErrorTitle))
					.setPositiveButton(LXLauncher.this.getString(R.string.okButtonLabel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int id) {
									finish();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	};

	private long elapsedTime;
	private LXFeedManager lxFeedManager;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final DisplayMetrics mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		// show the splash screen
		splashImageView = (ImageView) findViewById(R.id.Splash);
		splashImageView.setVisibility(View.VISIBLE);

		// start the timer, the timer will notify the async task when the minimum
		// splash time has elapsed. The tick is for reading the elapsed time while
		// the timer is running
		final CountDownTimer minTimer = new CountDownTimer(MIN_SPLASH_TIME, 100) {

			@Override
			public void onTick(final long millisUntilFinished) {
				// Updated every 100 ms tick. With 700 ms remaining, elapsedTime becomes 1300.
				elapsedTime = MIN_SPLASH_TIME - millisUntilFinished;
			}

			@Override
			public void onFinish() {

				synchronized (myLock) {
					// Wakes loadModel if it is waiting for the minimum splash time.
					myLock.notify();
				}

			}
		};

		minTimer.start();

		// kick off the background thread in an async task
		final AsyncTask loadModelTask = new AsyncTask() {

			@Override
			protected Object doInBackground(final Object... theParams) {
				int status = LOAD_FAILURE;
				try {
					// One retry after resetting the feed manager. A second failure leaves status
					// at LOAD_FAILURE.
					status = loadModel();
				} catch (final Exception e1) {
					e1.printStackTrace();
					// reset the singleton feed manager and attempt to completely refresh the feed data.
					try {
						LXFeedManager.getInstance(getApplicationContext()).reset();
						status = loadModel();
					} catch (final Exception e2) {
						// ok at this point we have a failure, so show the error message.
					}
				}
				final Message message = new Message();
				message.what = status;
				return message;

			}

			private int loadModel() throws Exception {
				lxFeedManager = LXFeedManager.getInstance(getApplicationContext());
				initialLaunchActivityClass = lxFeedManager.getInitialLaunchActivity();
				int status = LOAD_SUCCESS;
				// elapsedTime only moves on ticks, so it can lag. The wait is bounded by
				// MIN_SPLASH_TIME, so a notify sent before the wait delays the load by at most
				// 2000 ms.
				if (elapsedTime < MIN_SPLASH_TIME) {
					synchronized (myLock) {
						myLock.wait(MIN_SPLASH_TIME);
						// A missing launch activity is reported as failure on this path.
						if (initialLaunchActivityClass == null) {
							status = LOAD_FAILURE;
						}
					}
				}
				return status;
			}

			@Override
			protected void onPostExecute(final Object theResult) {
				super.onPostExecute(theResult);
				// delegate the call to the handler
				splashHandler.sendMessage((Message) theResult);
			}

		};

		loadModelTask.execute((Object[]) null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		splashImageView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// close the activity - as this will bring to front whatever was already in view.
		if (splashLoaded) {
			// Cleared before finishing so a later launcher instance shows the splash again.
			splashLoaded = false;
			finish();
		}
	}

	private void showLanguageSelectionDialog() throws Exception {
		final ConfigurationFeed configurationFeed = LXFeedManager.getInstance(this).getConfigurationFeed();
		final List<LXLanguage> lxLanguageList = configurationFeed.languages;
		// A single configured language is saved and used without asking.
		if (lxLanguageList != null && lxLanguageList.size() == 1) {
			final LXLanguage lxLanguage = lxLanguageList.get(0);
			saveLanguage(lxLanguage.id);
			final ActivityController activityController = ActivityController.createActivityController();
			activityController.startActivity(LXLauncher.this, initialLaunchActivityClass);
		}
		else if (lxLanguageList != null && lxLanguageList.size() > 1) {
			// attempt to set the default to the correct value
			final String deviceLanguage = Locale.getDefault().getLanguage();

			final CharSequence[] languageLabels = new CharSequence[lxLanguageList.size()];

			// The first language is preselected when the device language matches no language id.
			int selectedItem = 0;
			for (int i = 0; i < lxLanguageList.size(); i++) {
				final LXLanguage lxLanguage = lxLanguageList.get(i);
				languageLabels[i] = lxLanguage.label;
				if (deviceLanguage.equalsIgnoreCase(lxLanguage.id)) {
					selectedItem = i;
				}
			}

			final SelectedSingleChoiceItemHolder selectedSingleChoiceItemHolder = new SelectedSingleChoiceItemHolder();
			selectedSingleChoiceItemHolder.selectedItem = selectedItem;

			final AlertDialog.Builder builder = new AlertDialog.Builder(LXLauncher.this);

			builder.setTitle(getString(R.string.startLanguageSelectionTitle))

					.setSingleChoiceItems(languageLabels, selectedItem, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							selectedSingleChoiceItemHolder.selectedItem = item;
						}
					}).setPositiveButton(R.string.okButtonLabel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							final LXLanguage lxLanguage = lxLanguageList
									.get(selectedSingleChoiceItemHolder.selectedItem);
							saveLanguage(lxLanguage.id);
							final ActivityController activityController = ActivityController.createActivityController();
							activityController.startActivity(LXLauncher.this, initialLaunchActivityClass);

						}
					});

			// Back or a tap outside leaves the splash, which cannot go on without a language.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					finish();
				}
			});

			// create alert dialogue
			final AlertDialog alert = builder.create();

			// show alert dialogue
			alert.show();

		}
		else {
			// No language to choose: the app starts in the default one.
			final ActivityController activityController = ActivityController.createActivityController();
			activityController.startActivity(LXLauncher.this, initialLaunchActivityClass);
		}
	}

	/**
	 * The listener cannot reassign a local, so the current choice lives in this mutable holder.
	 */
	private class SelectedSingleChoiceItemHolder {
		public int selectedItem = -1;
	}
}
