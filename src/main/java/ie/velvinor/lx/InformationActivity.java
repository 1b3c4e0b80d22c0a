package ie.velvinor.lx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXListActivity;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.information.Information;
import ie.velvinor.lx.feeds.information.InformationFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.DrawableManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows an information feed as a list of paragraph summaries. Tapping a row flips to a paged
 * detail view, and an auto-flipping carousel shows the thumbnails that load as bitmaps.
 */
public class InformationActivity extends LXListActivity implements GxObservable {
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;
	// Lx objects
	private LXModel mLXModel;
	private InformationFeed mInformationFeed;
	private boolean mIsHdpiDevice;
	private DisplayMetrics mMetrics;
	private ViewFlipper mViewFlipper;
	private ViewFlipper mCarouselViewFlipper;
	private ViewPager mViewPager;
	private ProgressDialog mProgressDialog;
	// flag to determine whether or not a custom title is supported for this
	// version of Android.
	private boolean mCustomTitleSupported;
	private TextView mTitleRight, mTitleCenter;

	// handler will be used when LXModel feeds etc are being loaded.
	private final Handler mLoadActivityHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCCESS:
				// update the title - with the feed link title
				setUpcustomTitleBar(getFeedLinkKey());
				loadInformationList();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case LOAD_FAILURE:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A screen that is finishing or gone shows no alert.
				if (isFinishing() || isDestroyed()) {
					break;
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
				builder.setMessage(R.string.connectToserverErrorMessage).setCancelable(true)
						.setTitle(InformationActivity.this.getString(R.string.connectToServerErrorTitle))
						.setPositiveButton(InformationActivity.this.getString(R.string.okButtonLabel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										finish();
									}
								});

				final AlertDialog alert = builder.create();
				alert.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void createActivity(final Bundle theBundle) {
		// Must run before setContentView. Android rejects window features requested after content
		// is set.
		mCustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// perform common activity setup
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		setContentView(R.layout.information);
		// Any display taller than 480 pixels counts as high density here. That selects the
		// fetch-and-scale path for thumbnails and detail images.
		if (mMetrics.heightPixels > 480) {
			mIsHdpiDevice = true;
		}
		// Information flippers
		mViewFlipper = (ViewFlipper) findViewById(R.id.informationFlipper);
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));

		mCarouselViewFlipper = (ViewFlipper) findViewById(R.id.infoImageCarousel);

		mCarouselViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_anim));
		mCarouselViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_anim));
		mCarouselViewFlipper.setAutoStart(true);
		// Carousel images change every 5000 ms once children exist.
		mCarouselViewFlipper.setFlipInterval(5000);

		// get the LXModel and loads the FeedData on a background thread
		// and shows the overlay until it is loaded.
		initializeModelAndFeed();
	}

	private void initializeModelAndFeed() {
		// get the LXModel and loads the FeedData on a background thread
		// and shows the overlay until it is loaded.
		if (!isFinishing()) {
			// No dialog is shown while finishing. mProgressDialog then keeps any earlier value, so
			// every dismiss stays null-checked.
			mProgressDialog = ProgressDialog.show(InformationActivity.this, "", getString(R.string.loadingMessage),
					true);
		}
		final AsyncTask loadLXModelTask = new AsyncTask() {
			@Override
			protected Object doInBackground(final Object... theParams) {

				// Starts as failure, so any exception while loading reports LOAD_FAILURE.
				int status = LOAD_FAILURE;
				try {

					// Runs off the UI thread. These fields are read in the handler only after
					// onPostExecute, which runs on the UI thread.
					mLXModel = new LXModel(getApplicationContext());
					mInformationFeed = (InformationFeed) mLXModel.getFeedData(getFeedLinkKey(), getApplicationContext(),
							FormatEnum.Brochure);
					status = LOAD_SUCCESS;
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final Message loadMessage = new Message();
				loadMessage.what = status;
				return loadMessage;
			}

			@Override
			protected void onPostExecute(final Object theResult) {
				super.onPostExecute(theResult);
				// delegate the call to the handler
				mLoadActivityHandler.sendMessage((Message) theResult);
			}
		};

		// kick the task off
		loadLXModelTask.execute((Object[]) null);
	}

	@Override
	public void resumeActivity() {}

	@Override
	public void pauseActivity() {
		// The dialog is not shown again on resume, so a load still running after a pause finishes
		// with no overlay.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void destroyActivity() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void addGxObservable() {
		activityController.addGxObservable(getClass().getSimpleName(), this);

	}

	@Override
	public void removeGxObservable() {
		activityController.removeGxObservable(getClass().getSimpleName());

	}

	@Override
	public void setPageViewValue() {
		pageViewValue = "/Brochure";
	}

	public boolean createOptionsMenu(final Menu theMenu) {
		return true;
	}

	@Override
	public boolean optionsItemSelected(final MenuItem theMenuItem) {

		return activityController.optionItemSelected(this, theMenuItem);
	}

	/**
	 * load the list of informations, this will be the paragraph titles,
	 * summaries and possibly, a thumbnail image.
	 */
	private void loadInformationList() {
		// With no images the carousel is hidden. Otherwise it is emptied first because a reset
		// rebuilds the list and its thumbnails re-add carousel images.
		final boolean hasAtLeastOneImage = mInformationFeed.infoHasAtLeastOneImage();
		if (!hasAtLeastOneImage) {
			mCarouselViewFlipper.setVisibility(View.GONE);
		}
		else {
			mCarouselViewFlipper.setVisibility(View.VISIBLE);
			mCarouselViewFlipper.removeAllViews();

			mCarouselViewFlipper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View view, final MotionEvent motionEvent) {
					// Each carousel picture carries the list and pager index of its paragraph.
					if (mCarouselViewFlipper.getCurrentView() == null) {
						return false;
					}
					final int selectedIndex = (Integer) mCarouselViewFlipper.getCurrentView().getTag();
					mViewFlipper.showNext();
					setInformationTitleForIndex(selectedIndex);
					mViewPager.setCurrentItem(selectedIndex);
					// Returning false leaves the touch unconsumed.
					return false;
				}
			});

		}

		// The pager pages are not re-used, so to get a fresh ViewPager,
		// we'll remove the old one before creating a new
		if (mViewPager != null) {
			mViewFlipper.removeView(mViewPager);
		}

		// add the ViewPager to the ViewFlipper
		mViewPager = new ViewPager(getApplicationContext());
		mViewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mViewFlipper.addView(mViewPager);
		// Child 0 is the list, so showNext moves to the next child. onBackPressed treats child 1
		// as the detail view.
		mViewFlipper.setDisplayedChild(0);

		final InformationListAdapter adapter = new InformationListAdapter(getApplicationContext(),
				mInformationFeed.getInformationList());

		// Instantiate a PagerAdapter
		final InformationActivity.InformationDetailPagerAdapter theInformationDetailPagerAdapter = new InformationActivity.InformationDetailPagerAdapter(
				InformationActivity.this);

		// add the adapter to the paged view
		mViewPager.setAdapter(theInformationDetailPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(final int position, final float positionOffset,
					final int positionOffsetPixels) {
				// intentional -- nothing to do
			}

			@Override
			public void onPageSelected(final int position) {
				setInformationTitleForIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
				// intentional -- nothing to do
			}
		});

		// A list position maps one-to-one to a pager page and an index into getInformationList.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				mViewFlipper.showNext();
				setInformationTitleForIndex(position);
				mViewPager.setCurrentItem(position);
			}
		});
		// add all the items to the adapter
		setListAdapter(adapter);
	}

	/**
	 * set the information title for the selected child index.
	 * 
	 * @param theAdapterIndex
	 * 
	 */
	private void setInformationTitleForIndex(final int theAdapterIndex) {
		// theAdapterIndex must be within getInformationList's bounds.
		final Information info = mInformationFeed.getInformationList().get(theAdapterIndex);
		// The title view exists only when the custom title was granted.
		if (mTitleCenter != null) {
			mTitleCenter.setText(info.getTitle());
		}
	}

	/**
	 * adapter to handle the rendering and display of the information summary
	 * and associated image thumbnail for the table view.
	 * 
	 */
	public class InformationListAdapter extends BaseAdapter {

		/**
		 * The adapter ignores convertView and keeps one built row per position in viewList. Each
		 * row is inflated, filled and given its thumbnail task once.
		 */
		private final List<Information> informationList;
		private LayoutInflater inflater = null;
		private List<View> viewList = new LinkedList<View>();

		// handler that will be used to display thumbnail images asynchronously
		private Handler infoThumbnailLoadedHandler = new Handler() {
			@Override
			public void handleMessage(final Message theMessage) {
				final ThumbnailLoadMessage thumbnailLoadMessage = (ThumbnailLoadMessage) theMessage.obj;
				thumbnailLoadMessage.setDrawableAsImageDrawable();
			}
		};

		public InformationListAdapter(final Context theContext, final List<Information> theInformationList) {

			informationList = theInformationList;
			this.inflater = (LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return informationList.size();
		}

		@Override
		public Object getItem(final int position) {
			return informationList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		public class ViewHolder {
			public TextView title;
			public TextView summary;
			public TextView extraInfo;
			public ImageView infoThumbnail;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View vi;

			// A cached position returns its stored view as is. Nothing is rebound, so later data
			// changes need a new adapter.
			if (viewList.size() > position) {
				vi = viewList.get(position);
			}
			else {

				vi = inflater.inflate(R.layout.information_row, null);
				final InformationListAdapter.ViewHolder holder = new InformationListAdapter.ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.infoTitle);
				holder.summary = (TextView) vi.findViewById(R.id.infoSummary);
				holder.extraInfo = (TextView) vi.findViewById(R.id.extraInfo);
				holder.infoThumbnail = (ImageView) vi.findViewById(R.id.infoThumbnail);

				final Information data = informationList.get(position);
				holder.title.setText(data.getTitle());

				final String summary = data.getDescription();
				String summaryTrimmed;
				// Summaries over 50 characters keep the first 50 plus "...". An 80-character
				// summary shows as 53 characters. A null summary passes through unchanged.
				if (summary != null && summary.length() > 50) {
					summaryTrimmed = summary.substring(0, 50);
					summaryTrimmed += "...";
				}
				else {
					summaryTrimmed = summary;

				}
				holder.summary.setText(summaryTrimmed);

				// extra info is displayed in the information list when present.
				final String extraInfo = data.getExtraInfo();
				if (extraInfo != null && extraInfo.length() > 0) {
					holder.extraInfo.setText(extraInfo);
					holder.extraInfo.setVisibility(View.VISIBLE);
				}
				else {
					// INVISIBLE keeps the row's layout space, unlike GONE.
					holder.extraInfo.setVisibility(View.INVISIBLE);
				}

				/*
				 * set the icon for this information, if the icon attribute is
				 * null or empty, then use the default application icon.
				 */
				final ThumbnailLoadMessage thumbnailLoadMessage = new ThumbnailLoadMessage(holder.infoThumbnail, position);
				// A null or empty image name shows the app icon and starts no fetch.
				if (data.getImage() != null && data.getImage().length() > 0) {

					// fetch the thumbnail asynchronously.
					final AsyncTask thumbnailLoadTask = new AsyncTask() {
						@Override
						protected Object doInBackground(final Object... theParams) {
							Drawable d = null;
							// The image URL is the feed URL and the image name joined with no
							// separator.
							final String url = mInformationFeed.getUrl() + data.getImage();

							try {
								if (mIsHdpiDevice) {
									d = DrawableManager.getInstance().fetchAndScaleDrawable(url,
											getApplicationContext(), mMetrics, true);
								}
								else {
									d = DrawableManager.getInstance().fetchDrawable(url, getApplicationContext());
								}
							} catch (final Exception e) {
								e.printStackTrace();
							}
							final Message message = new Message();
							// d stays null if the fetch threw. The message is still sent, so the
							// row image is set to null and no carousel image is added.
							thumbnailLoadMessage.drawable = d;
							message.obj = thumbnailLoadMessage;
							infoThumbnailLoadedHandler.sendMessage(message);
							return null;
						}
					};
					thumbnailLoadTask.execute((Object[]) null);
				}
				else {
					holder.infoThumbnail.setImageResource(R.drawable.appicon);
				}

				// Cached only after the row is fully built, so a later call at this position
				// reuses it.
				viewList.add(position, vi);

			}
			return vi;
		}

		/**
		 * Pairs a row's thumbnail view with the drawable fetched for it, carried between threads
		 * in Message.obj.
		 */
		private class ThumbnailLoadMessage {
			public Drawable drawable;
			public ImageView imageView;
			public int position;

			public ThumbnailLoadMessage(final ImageView theImageView, final int thePosition) {
				imageView = theImageView;
				position = thePosition;
			}

			public void setDrawableAsImageDrawable() {
				imageView.setImageDrawable(drawable);

				// nothing to add to the carousel when the image could not be loaded
				if (!(drawable instanceof BitmapDrawable)) {
					return;
				}

				final ImageView carouselViewImage = new ImageView(getApplicationContext());
				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				carouselViewImage.setImageBitmap(bitmap);
				carouselViewImage.setLayoutParams(new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				carouselViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				carouselViewImage.setTag(position);
				// Carousel images are appended in the order their fetches complete, not in list
				// order; the tag keeps their paragraph.
				mCarouselViewFlipper.addView(carouselViewImage);
				mCarouselViewFlipper.invalidate();
			}
		}

	}

	/**
	 * Set up the custom title bar for the activity with the given title.
	 * 
	 * @param theTitle
	 */
	public void setUpcustomTitleBar(final String theTitle) {
		// if custom title supported initialise
		if (mCustomTitleSupported) {
			// Only valid when FEATURE_CUSTOM_TITLE was granted in createActivity. Otherwise the
			// title views stay unset.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_information_title_layout);
			mTitleCenter = (TextView) findViewById(R.id.infoTitleCenter);
			mTitleCenter.setText(theTitle);

			mTitleRight = (TextView) findViewById(R.id.infoTitleRight);
		}
	}

	@Override
	public void onBackPressed() {

		// if the detail view is being displayed, then navigate back to the
		// information list
		if (mViewFlipper.getDisplayedChild() == 1) {
			// Going back from the detail view restores the feed link key as the title.
			mViewFlipper.setDisplayedChild(0);
			// set the title of this activity back to the original.
			if (mTitleCenter != null) {
				mTitleCenter.setText(getFeedLinkKey());
			}
		}
		// if already displaying the information list view, then navigate back
		// to the starting point.
		else {
			super.onBackPressed();
		}
	}

	/**
	 * The PagerAdapter that will provide views representing each of the
	 * information paragraphs.
	 */
	private class InformationDetailPagerAdapter extends PagerAdapter {

		/**
		 * Builds one detail page per information item. The pages are not kept, so a page is
		 * rebuilt whenever the pager instantiates it.
		 */
		private InformationDetailPagerAdapter(final Context theContext) {
			inflater = (LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mInformationFeed.getInformationList().size();
		}

		@Override
		public void startUpdate(final View view) {
			// intentional -- nothing to implement
		}

		@Override
		public Object instantiateItem(final View collection, final int position) {
			View detailPage = null;
			try {
				// The page image is fetched in the background and shown when it arrives.
				detailPage = inflater.inflate(R.layout.information_detail_page, null);
				final Information information = mInformationFeed.getInformationList().get(position);
				final TextView informationDetailTextView = (TextView) detailPage.findViewById(R.id.infoDetail);
				informationDetailTextView.setText(information.getDescription());

				// add the image to the view
				final ImageView informationDetailImageView = (ImageView) detailPage
						.findViewById(R.id.informationDetailImage);
				final String iconUrl = mInformationFeed.getUrl() + information.getImage();
				// only add the image if the image resource string is present
				if (information.getImage() != null && information.getImage().length() > 1) {
					new AsyncTask() {
						@Override
						protected Object doInBackground(final Object... theParams) {
							try {
								Drawable scaledDrawable = null;
								if (mIsHdpiDevice) {
									scaledDrawable = DrawableManager.getInstance().fetchAndScaleDrawable(iconUrl,
											getApplicationContext(), mMetrics, true);
								}
								else {
									scaledDrawable = DrawableManager.getInstance().fetchDrawable(iconUrl, getApplicationContext());
								}
								return scaledDrawable;
							} catch (final Exception e) {
								e.printStackTrace();
								return e;
							}
						}

						@Override
						protected void onPostExecute(final Object theResult) {
							if (isFinishing() || isDestroyed()) {
								return;
							}
							if (theResult instanceof Exception) {
								showConnectionError();
							}
							else {
								informationDetailImageView.setImageDrawable((Drawable) theResult);
							}
						}
					}.execute((Object[]) null);
					informationDetailImageView.setVisibility(View.VISIBLE);
				}
				else {
					informationDetailImageView.setVisibility(View.GONE);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				// On any failure the connection error dialog is shown. Its OK button finishes the
				// activity.
				showConnectionError();
			}
			((ViewPager) collection).addView(detailPage, 0);
			return detailPage;
		}

		@Override
		public void destroyItem(final View view, final int position, final Object theView) {

			((ViewPager) view).removeView((LinearLayout) theView);
		}

		@Override
		public void finishUpdate(final View view) {
			// intentional -- nothing to implement
		}

		@Override
		public boolean isViewFromObject(final View theView, final Object theObject) {

			return theView == ((LinearLayout) theObject);
		}

		@Override
		public Parcelable saveState() {

			// No pager state is saved, so restoreState receives nothing to restore.
			return null;
		}

		@Override
		public void restoreState(final Parcelable theParcelable, final ClassLoader theClassLoader) {}

		private LayoutInflater inflater = null;

		private void showConnectionError() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
			builder.setMessage(R.string.connectToserverErrorMessage).setCancelable(true)
					.setTitle(InformationActivity.this.getString(R.string.connectToServerErrorTitle))
					.setPositiveButton(InformationActivity.this.getString(R.string.okButtonLabel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int id) {
									finish();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void resetContents() throws Exception {
		if (mLXModel != null) {
			// Clears the model before reloading. A successful load then calls loadInformationList,
			// which replaces the pager and rebuilds the list.
			mLXModel.reset();
		}
		initializeModelAndFeed();
	}

}
