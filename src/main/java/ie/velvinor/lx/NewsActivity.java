/*
 * Shows a news feed as a list that can be filtered by source, with a swipeable detail view. On
 * creation it finds the flipper, the list and four source toggle buttons, then loads the model and
 * feed on a background task and posts the outcome to a main-thread handler. On success the handler
 * restores the saved source filter, wires the toggles and fills the list. On failure it shows an
 * alert whose button closes the screen. The active filter is stored in a preference keyed by the
 * feed link key: both filter methods read it and the toggles write it. Tapping a row adds a pager
 * over the filtered items as the flipper's second child, and back returns to the list.
 */
package ie.velvinor.lx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.news.News;
import ie.velvinor.lx.feeds.news.NewsFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.DateUtil;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsActivity extends LXActivity implements GxObservable {

	/**
	 * Assigned on the background thread in initializeModelAndFeed and read later on the main
	 * thread; null until the first load assigns it.
	 */
	private LXModel lxModel;
	/**
	 * Supplies every list row and detail page; both filter methods iterate its news list, so they
	 * only work after LOAD_SUCCESS.
	 */
	private NewsFeed newsFeed;

	private ToggleButton allNewsToggleButton;
	private ToggleButton rssToggleButton;
	private ToggleButton twitterToggleButton;
	private ToggleButton hotelToggleButton;

	private ListView newsListView;
	/**
	 * Created on each row tap and kept so that the next tap or a new load can remove it from the
	 * flipper first; null until the first tap.
	 */
	private ViewPager newsViewPager;
	private ViewFlipper newsViewFlipper;
	private ProgressDialog progressDialog;
	/**
	 * True only if the custom title feature was granted; setUpCustomTitleBar does nothing
	 * otherwise.
	 */
	private boolean customTitleSupported;

	/**
	 * Codes the background task returns in Message.what for the handler's switch.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;
	@Override
	public void createActivity(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, and setFeatureInt in
		// setUpCustomTitleBar may only run after it, so this order is required.
		customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.news);

		setUpCustomTitleBar(feedLinkKey);

		newsViewFlipper = (ViewFlipper) findViewById(R.id.newsFlipper);
		newsViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		newsViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		newsListView = (ListView) findViewById(R.id.newsList);

		allNewsToggleButton = (ToggleButton) findViewById(R.id.allNewsButton);
		rssToggleButton = (ToggleButton) findViewById(R.id.rssButton);
		twitterToggleButton = (ToggleButton) findViewById(R.id.twitterButton);
		hotelToggleButton = (ToggleButton) findViewById(R.id.hotelButton);

		// Runs after the views are looked up, because the success handler uses them.
		initializeModelAndFeed();

	}

	/***
	 * Initialize the LXModel and feed
	 */
	private void initializeModelAndFeed(){
		// The indeterminate dialog stays up until the handler dismisses it or the screen pauses or
		// is destroyed.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingMessage), true);

		/*
		 * Asynchronously load the LXModel and the news feed.
		 */
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... objects) {
				// Any exception while building the model or fetching the feed skips the assignment
				// below, so the handler receives LOAD_FAILURE.
				int status = LOAD_FAILURE;

				try {
					lxModel = new LXModel(getApplicationContext());
					newsFeed = (NewsFeed) lxModel.getFeedDataFromWeb(feedLinkKey, getApplicationContext(),FormatEnum.News.saxHandlerClazz);
					status = LOAD_SUCCESS;
				} catch (Exception ex) {
				}

				// The Message only carries the status code; it is returned to onPostExecute rather
				// than sent from the worker thread.
				Message loadMessage = new Message();
				loadMessage.what = status;
				return loadMessage;
			}

			protected void onPostExecute(Object message) {
				super.onPostExecute(message);
				// onPostExecute runs on the main thread, and routing through the handler keeps all
				// view updates in one place.
				loadActivityHandler.sendMessage((Message) message);
			}
		}.execute((Object[]) null);
	}
	@Override
	public void resumeActivity() {
	}

	@Override
	public void pauseActivity() {
		// Dismissing here keeps the dialog from outliving the window when the screen is left
		// during a load.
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
		// Registered under the simple class name, so removeGxObservable must use the same key.
		activityController.addGxObservable(getClass().getSimpleName(), this);
	}

	@Override
	public void removeGxObservable() {
		activityController.removeGxObservable(getClass().getSimpleName());

	}

	/***
	 * Set feed specific page view value
	 */
	@Override
	public void setPageViewValue(){
		pageViewValue = "/News";
	}

	public boolean createOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean optionsItemSelected(MenuItem item) {
		return activityController.optionItemSelected(this, item);
	}

	public void setUpCustomTitleBar(String title){
		if(customTitleSupported){
			// Swaps in the custom title layout, whose titleCenter view then receives the given
			// text.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			TextView titleCenter = (TextView) findViewById(R.id.titleCenter);
			titleCenter.setText(title);
		}
	}

	/***
	 * Apply filter based on selected news source
	 * @return list of row data (date, shortened content, icon) for the news list
	 */
	private List<Map<String, Object>> applySelectedSourceFilter(){
		// The filter is stored per feed link key. A null value, or any value other than the three
		// named sources, keeps every item. For example, "TWITTER_NEWS_SOURCE" keeps only items
		// whose source is "twitter" in any case, and "HOTEL_NEWS_SOURCE" keeps only "manager"
		// items.
		String selectedSource = SharedPreferenceUtil.getInstance(getApplicationContext()).getString(feedLinkKey+"_ACTIVE_NEWS_FILTER", null);
		List<Map<String, Object>> newsItems= new ArrayList<Map<String,Object>>();

		for(News news : newsFeed.getNewsList()){
			boolean addItem = true;
			// These branches mirror applySelectedSourceFilterToNewsItems. Row positions from this
			// list are used as page indexes there, so both methods must keep the same rules and
			// order.
			if("RSS_NEWS_SOURCE".equals(selectedSource) && !"RSS".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}else if("TWITTER_NEWS_SOURCE".equals(selectedSource) && !"twitter".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}else if("HOTEL_NEWS_SOURCE".equals(selectedSource) && !"manager".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}
			if(addItem){
				Map<String, Object> newsItem = new HashMap<String, Object>();

				newsItem.put("date", DateUtil.localizeDate(news.getDate(), getApplicationContext()));
				String content = news.getContent();
				// For example, content of 100 characters becomes its first 70 characters plus
				// "...", 73 in all. Content of 70 characters or fewer, or null content, passes
				// through unchanged.
				if(content != null && content.length() > 70){
					content = content.substring(0, 70);
					content += "...";
				}
				newsItem.put("content",content);
				// The icon is stored as a drawable resource id. "manager" items and any unmatched
				// or null source get the app icon.
				if("twitter".equalsIgnoreCase(news.getSource())){
					newsItem.put("icon",  R.drawable.twitter_feed);
				}else if("RSS".equalsIgnoreCase(news.getSource())){
					newsItem.put("icon",  R.drawable.rss_feed);
				}else{
					newsItem.put("icon",  R.drawable.appicon);
				}

				// The keys "date", "content" and "icon" must match the ones
				// NewsListAdapter.getView reads.
				newsItems.add(newsItem); 
			}
		}

		return newsItems;
	}

	/**
	 * Returns the same items as applySelectedSourceFilter, in the same order, but as News objects
	 * for the detail pager.
	 */
	private List<News> applySelectedSourceFilterToNewsItems(){
		List<News> filteredNewsList = new ArrayList<News>();

		String selectedSource = SharedPreferenceUtil.getInstance(getApplicationContext()).getString(feedLinkKey+"_ACTIVE_NEWS_FILTER", null);

		for(News news : newsFeed.getNewsList()){
			boolean addItem = true;
			if("RSS_NEWS_SOURCE".equals(selectedSource) && !"RSS".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}else if("TWITTER_NEWS_SOURCE".equals(selectedSource) && !"twitter".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}else if("HOTEL_NEWS_SOURCE".equals(selectedSource) && !"manager".equalsIgnoreCase(news.getSource())){
				addItem = false;
			}
			if(addItem){
				filteredNewsList.add(news);
			}
		}
		return filteredNewsList;

	}
	/***
	 * Set active news filter availble in the shared preferences
	 */
	private void setActiveNewsSource(){
		SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(getApplicationContext());
		String selectedNewsSource = sharedPreferenceUtil.getString(feedLinkKey+"_ACTIVE_NEWS_FILTER", null);
		// Checks one toggle. A missing or unrecognised value, including "ALL_NEWS_SOURCE", selects
		// the all-news button.
		if(selectedNewsSource != null){
			if("RSS_NEWS_SOURCE".equals(selectedNewsSource)){
				rssToggleButton.setChecked(true);
			}else if("TWITTER_NEWS_SOURCE".equals(selectedNewsSource)){
				twitterToggleButton.setChecked(true);
			}else if("HOTEL_NEWS_SOURCE".equals(selectedNewsSource)){
				hotelToggleButton.setChecked(true);
			}else{
				allNewsToggleButton.setChecked(true);
			}
		}else{
			allNewsToggleButton.setChecked(true);
		}
	}
	/***
	 * Create a toggle listener to filter based on news source
	 * @param sourceToggleButton button selecting the source
	 * @param source source key stored as the active filter
	 * @param otherToggleButtons buttons to uncheck when this one is checked
	 */
	private void createNewsFilterToggleListener(final ToggleButton sourceToggleButton, final String source, 
			final ToggleButton[] otherToggleButtons) {
		sourceToggleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true consumes the touch when the button is already checked, so tapping
				// the selected source does not uncheck it.
				return sourceToggleButton.isChecked();
			}
		});
		sourceToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the newly checked button acts. Unchecking the other buttons fires their
				// listeners with false, and those calls do nothing.
				if (isChecked) {
					for (int i = 0; i < otherToggleButtons.length; i++) {
						ToggleButton otherToggleButton = otherToggleButtons[i];
						if (otherToggleButton.isChecked()) {
							otherToggleButton.setChecked(false);
						}
					}
					// Stores the key before rebuilding the list, because applySelectedSourceFilter
					// reads it back from the preferences.
					SharedPreferenceUtil
							.getInstance(getApplicationContext())
							.putString(feedLinkKey + "_ACTIVE_NEWS_FILTER",
									source);
					NewsListAdapter newsListAdapter = new NewsListAdapter(
							NewsActivity.this, applySelectedSourceFilter());
					newsListView.setAdapter(newsListAdapter);

					newsListView.invalidate();
				}
			}
		});	
	}
	@Override
	public void onBackPressed() {
		// Child 1 is the detail pager added on a row tap, so back returns to the list instead of
		// leaving the screen.
		if(newsViewFlipper.getDisplayedChild() == 1){
			newsViewFlipper.setDisplayedChild(0);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void resetContents() throws Exception {
		// lxModel is still null if no load has assigned it yet. The reload then replaces both the
		// model and the feed.
		if(lxModel != null){
			lxModel.reset();
		}
		initializeModelAndFeed();
		setUpCustomTitleBar(feedLinkKey);
	}

	/***
	 * Handler class to update the UI after the async task
	 * execution. 
	 */
	private final Handler loadActivityHandler = new Handler(){
		// Runs on the main thread, because the handler is created with the activity and binds to
		// that thread's looper.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FAILURE:
			{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				// A screen that is finishing or gone, e.g. on rotation, shows no alert.
				if(isFinishing() || isDestroyed()){
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NewsActivity.this);
				builder.setMessage(R.string.connectToserverErrorMessage)
				.setCancelable(true)
				.setTitle(
						getString(R.string.connectToServerErrorTitle))
				.setPositiveButton(
						getString(R.string.okButtonLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								// Confirming the alert closes the screen.
								finish();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
			break;

			case LOAD_SUCCESS:
			{
				// A pager left over from an earlier load, as after resetContents, is removed and
				// the list is shown again.
				if(newsViewPager != null){
					newsViewFlipper.removeView(newsViewPager);
				}
				newsViewFlipper.setDisplayedChild(0);
				// Runs before the listeners are attached, so on the first load restoring the
				// checked button neither writes the preference nor rebuilds the list.
				setActiveNewsSource();

				// Each button gets the other three to uncheck, which keeps the four buttons
				// mutually exclusive.
				createNewsFilterToggleListener(hotelToggleButton, "HOTEL_NEWS_SOURCE", new ToggleButton[]{rssToggleButton,twitterToggleButton,allNewsToggleButton });
				createNewsFilterToggleListener(rssToggleButton,"RSS_NEWS_SOURCE",new ToggleButton[]{twitterToggleButton,allNewsToggleButton,hotelToggleButton});
				createNewsFilterToggleListener(twitterToggleButton,"TWITTER_NEWS_SOURCE",new ToggleButton[]{rssToggleButton,allNewsToggleButton,hotelToggleButton});
				createNewsFilterToggleListener(allNewsToggleButton,"ALL_NEWS_SOURCE",new ToggleButton[]{twitterToggleButton,hotelToggleButton,rssToggleButton});

				final NewsListAdapter newsListAdapter = new NewsListAdapter(
						NewsActivity.this,applySelectedSourceFilter());

				newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> listView, View view,
							int pos, long id) {
						// Display the details
						if(newsViewPager != null){
							newsViewFlipper.removeView(newsViewPager);
						}
						// A new pager is built on each tap so that it pages through the filter in
						// force at that moment.
						newsViewPager =  new ViewPager(NewsActivity.this);
						newsViewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						newsViewFlipper.addView(newsViewPager);
						// Page indexes equal list positions because both filters keep the same
						// items in the same order, so setCurrentItem(pos) opens the tapped item.
						final NewsDetailPagerAdapter newsDetailPagerAdapter = new NewsDetailPagerAdapter(NewsActivity.this, applySelectedSourceFilterToNewsItems());
						newsViewPager.setAdapter(newsDetailPagerAdapter);
						// Moves from the list at child 0 to the pager just added at child 1.
						newsViewFlipper.showNext();
						newsViewPager.setCurrentItem(pos);
					}
				});

				newsListView.setAdapter(newsListAdapter);
				// The dialog is dismissed only after the list is filled and wired.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
			break;
			}
		}
	};

	/***
	 * The adapter for the news list view
	 *
	 */
	public class NewsListAdapter extends BaseAdapter {
		/**
		 * Rows arrive already filtered and formatted; the adapter only displays them.
		 */
		private final List<Map<String, Object>> newsItems;

		private LayoutInflater inflater = null;
		public NewsListAdapter(Context context, List<Map<String, Object>> data) {
			this.newsItems = data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return newsItems.size();
		}

		public Object getItem(int position) {
			return newsItems.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the id, because rows carry no key of their own.
			return position;
		}

		/***
		 * View holder for the list view objects
		 *
		 */
		public class ViewHolder {
			public ImageView sourceImage;
			public TextView content;
			public TextView date;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			ViewHolder holder;
			// A row is inflated and its child views looked up only when no recycled view is passed
			// in. The holder is kept as the view's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.news_row, null);

				holder = new ViewHolder();
				holder.sourceImage = (ImageView) vi
						.findViewById(R.id.newsImg);
				holder.content = (TextView) vi.findViewById(R.id.newsContent);
				holder.date = (TextView) vi.findViewById(R.id.newsDate);

				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			Map<String, Object> data = newsItems
					.get(position);


			// Casts the stored resource id back to Integer to load the drawable.
			holder.sourceImage.setImageDrawable(getResources().getDrawable(
					(Integer) data.get("icon")));
			holder.date.setText((CharSequence) data.get("date"));
			holder.content.setText((CharSequence) data.get("content"));


			return vi;
		}

	}
	/***
	 * PageView adapter to navigate between news item details
	 *
	 */
	private class NewsDetailPagerAdapter extends PagerAdapter{
		/**
		 * The filtered items, indexed by page position.
		 */
		private List<News> newsList;
		private LayoutInflater inflater= null;

		private NewsDetailPagerAdapter( Activity activity,List<News> newsList){
			inflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			this.newsList = newsList;
		}

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// Stays null if inflation throws.
			View newsDetailView =null;

			try{
				newsDetailView = inflater.inflate(R.layout.news_detail_layout, null);
				News news = newsList.get(position);

				TextView newsTextView= (TextView)newsDetailView.findViewById(R.id.newsDetail);
				newsTextView.setText(news.getContent());
				ImageView newsSourceImg= (ImageView)newsDetailView.findViewById(R.id.newsSourceImage);

				if("twitter".equalsIgnoreCase(news.getSource())){
					newsSourceImg.setImageResource(R.drawable.twitter_feed);
				}else if("RSS".equalsIgnoreCase(news.getSource())){
					newsSourceImg.setImageResource(R.drawable.rss_feed);
				}else{
					newsSourceImg.setImageResource(R.drawable.appicon);
				}

				TextView dateTextView = (TextView)newsDetailView.findViewById(R.id.newsDate);
				dateTextView.setText(DateUtil.localizeDate(news.getDate(), getApplicationContext()));

			}catch(Exception exception){
				// Any error while building the page is printed and reported with the connection
				// alert, whose button closes the screen.
				exception.printStackTrace();
				showConnectionError();
			}
			((ViewPager) container).addView(newsDetailView, 0);

			// The returned view is the key that isViewFromObject later compares against.
			return newsDetailView;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);

		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// The key is the page view itself, so an identity check matches a page to its view.
			return view == ((LinearLayout) obj);
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to restore.
			return null;
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}


		private void showConnectionError() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NewsActivity.this);
			builder.setMessage(R.string.connectToserverErrorMessage)
			.setCancelable(true)
			.setTitle(getString(R.string.connectToServerErrorTitle))
			.setPositiveButton(getString(R.string.okButtonLabel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
