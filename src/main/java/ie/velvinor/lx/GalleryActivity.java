/*
 * Shows a feed's pictures as a strip of thumbnails above one large picture, with an optional
 * switch to a list of videos. createActivity loads the feed, then building ImageAdapter starts one
 * background download per thumbnail plus one for the first full picture. Each thumbnail task
 * reports its URL to the adapter's handler, which fills a slot by index and gives the gallery its
 * adapter once every slot has reported. Tapping a thumbnail downloads that full picture and passes
 * it to loadSelectedImageHandler. progressDialog, galleryFeed and the selected-picture fields are
 * shared by these callbacks, which all run on the main thread.
 */
package ie.velvinor.lx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXListActivity;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.feeds.gallery.GalleryImage;
import ie.velvinor.lx.feeds.gallery.GalleryVideo;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.EmailUtil;
import ie.velvinor.lx.util.YouTubeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryActivity extends LXListActivity implements GxObservable {

	/**
	 * Message codes for loadSelectedImageHandler. LOAD_FAILURE is also sent to the thumbnail
	 * handler beside its INCREMENT code of 0, so the codes must stay distinct.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAILURE = 2;

	/**
	 * Screen size read in createActivity and passed to every thumbnail and scaled fetch, so it
	 * must be set before ImageAdapter is built.
	 */
	private DisplayMetrics metrics;
	/**
	 * True when the screen is taller than 480 pixels: 800 gives true, 480 gives false. Full
	 * pictures and video stills then use the scaling fetch.
	 */
	private boolean isHdpiDevice;
	
	/**
	 * The first full picture, stored by its background task and shown again once all thumbnails
	 * are in; destroyActivity clears its callback.
	 */
	private Drawable selectedImageDrawable;
	private ImageView selectedImage;
	/**
	 * Full-size URL and feed entry of the picture now chosen, set for the first image and on every
	 * tap. The email and information menu items read them, and they stay null for an empty feed.
	 */
	private String selectedImageUrl;	
	private GalleryImage selectedGalleryImage;
	
	private GalleryFeed galleryFeed;
	private ImageAdapter galleryImageAdapter;
	private Gallery gallery;	
	private LXModel lxModel;
	private boolean customTitleSupported;
	/**
	 * Holds only the most recently shown loading dialog; each dismiss closes that one, and a later
	 * show replaces the reference.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Runs on the thread that builds the activity, so it may touch views. Either outcome dismisses
	 * the progress dialog. On failure the alert's OK button finishes the activity. A screen that is
	 * finishing or gone takes neither.
	 */
	private final Handler loadSelectedImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing() || isDestroyed()){
				return;
			}

			switch(msg.what){
				case LOAD_SUCCESS:
					selectedImage.setImageDrawable((Drawable)msg.obj);
					
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					
					break;
				case LOAD_FAILURE:
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					
					// The alert can be cancelled with the back key, which leaves the screen open;
					// only OK finishes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
	    			builder.setMessage(R.string.connectToserverErrorMessage)
						       .setCancelable(true)
						       .setTitle(getString(R.string.connectToServerErrorTitle))
						       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                GalleryActivity.this.finish();
						           }
						       });
	    			AlertDialog alert = builder.create();
					alert.show();
					break;
			}
		}
	};
	
	public void createActivity(Bundle savedInstanceState){
		try {
			// requestWindowFeature must run before setContentView or the platform throws; its
			// result decides whether setUpCustomTitleBar does anything.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			setContentView(R.layout.gallery);		
			
			if (metrics.heightPixels > 480){
				isHdpiDevice = true;
			}
			
			lxModel = new LXModel(getApplicationContext());
			// The feed must be loaded before the title bar, which reads its video list, and before
			// ImageAdapter, which reads its image list.
			galleryFeed = (GalleryFeed) lxModel.getFeedData(getFeedLinkKey(),getApplicationContext(), FormatEnum.Gallery);
			
			setUpCustomTitleBar(getFeedLinkKey());
			
			// Both views must be found before the adapter is built: with an empty feed its
			// constructor calls gallery.setAdapter at once, and its handler later sets
			// selectedImage.
			selectedImage = (ImageView)findViewById(R.id.selectedGalleryImage);			
			gallery = (Gallery)findViewById(R.id.galleryLayout);
						
			// Building the adapter starts every thumbnail download and shows the loading dialog.
			// The gallery only receives this adapter once all thumbnails have reported back, or at
			// once when there are none.
			galleryImageAdapter = new ImageAdapter(getApplicationContext());
			
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					// position equals the index i that each thumbnail task reported into, so the
					// gallery slot and the feed list line up.
					GalleryImage galleryImage = galleryFeed.getGalleryImageList().get(position);
					String pictureUrl = galleryFeed.getBaseLocation() + galleryImage.getPicture();
					selectedImageUrl = pictureUrl;
					selectedGalleryImage = galleryImage;
					
					// This dialog replaces the reference held in progressDialog and is dismissed
					// by loadSelectedImageHandler.
					progressDialog = ProgressDialog.show(GalleryActivity.this, "", 
								getString(R.string.loadingMessage), true);
				
					new AsyncTask() {
				
						protected Object doInBackground(Object... objects) {
                            Drawable selectedPicture = null;
				
                            try {
                                // Loads the full picture, cache allowed, not as a thumbnail. A
                                // fetch that throws is logged and leaves null, which becomes
                                // LOAD_FAILURE.
                                selectedPicture = loadImageFromUrl((String)objects[0], true, false);
                            } catch (Exception e) {
                                Log.w("LX", "createActivity-> onItemClick", e);
                            }
				
                            return selectedPicture;
				        }
				
				        protected void onPostExecute(Object result) {	        
				        	Message message = new Message();
				        	
				        	if(result == null){
				        		message.what = LOAD_FAILURE;	
				        	}else{
				        		message.what = LOAD_SUCCESS;
				        		message.obj = result;	        		
				        	}
				        	
				        	// The message is queued rather than handled inline, so the handler
				        	// runs on a later pass of the main loop and checks then whether the
				        	// screen still exists.
				        	loadSelectedImageHandler.sendMessage(message);
				        }
				     }.execute(pictureUrl);			
				}
			});			
			
		} catch (Exception e) {
			// Any exception while building the screen, including a feed load that throws, ends in
			// the same alert, whose OK finishes the activity.
			Log.w("LX", "createActivity",e);
			showConnectionError();			
		}
	}	
	
	
	/**
	 * Reloads the feed and builds a new adapter, which restarts the thumbnail downloads and the
	 * loading dialog, and goes back to the pictures.
	 */
	public void resetContents() throws Exception{
		if(lxModel != null){
			lxModel.reset();
		}

		
		// Read after the reset, so the new adapter and the title bar both see this feed.
		galleryFeed = (GalleryFeed) lxModel.getFeedData(getFeedLinkKey(),getApplicationContext(), FormatEnum.Gallery);
		
		galleryImageAdapter = new ImageAdapter(getApplicationContext());
		((ViewFlipper) findViewById(R.id.galleryFlipper)).setDisplayedChild(0);
		setUpCustomTitleBar(getFeedLinkKey());
	}
	
	
	/**
	 * Generic error handler for connection problems.
	 */
	private void showConnectionError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
		builder.setMessage(R.string.connectToserverErrorMessage)
			       .setCancelable(true)
			       .setTitle(getString(R.string.connectToServerErrorTitle))
			       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                GalleryActivity.this.finish();
			           }
			       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows a dialog with image information
	 */
	private void showImageInformationDialog(GalleryImage galleryImage){
		// custom dialog
		View view = findViewById(R.id.galleryContainer);
		Context context = view.getContext();
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.gallery_information_layout);
		dialog.setTitle(galleryImage.getTitle());
 
		// set the image information
		TextView detailText = (TextView) dialog.findViewById(R.id.galleryImageInfoText);
		detailText.setText(galleryImage.getDescription());
		dialog.show();
	}	

	public void resumeActivity() {
	}

	public void pauseActivity() {
		// Only dismisses; the reference is kept, so a later dismiss from a handler acts on the
		// same dialog.
		if (progressDialog != null){
			progressDialog.dismiss();
		}
	}

	public void destroyActivity() {
		selectedImage = null;
		if(selectedImageDrawable != null){
			// Unhooks the drawable from the view it was drawn in before the references are
			// dropped.
			selectedImageDrawable.setCallback(null);
			selectedImageDrawable = null;
		}
		selectedImageUrl = null;		
		selectedGalleryImage = null;
		gallery = null;
		galleryImageAdapter = null;
		
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// cleanup memory references
		System.gc();
	}
	
	public void addGxObservable() {
		// Registered under the simple class name, the same key removeGxObservable uses, so the two
		// must stay in step.
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
		
	}

	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());
		
	}

	public void setPageViewValue() {
		// Same path form as the "/Video" value passed to trackPageView when the video list opens.
		pageViewValue = "/Gallery";
	}
	
	/**
	 * getView fetches each thumbnail again by URL with the cache enabled.
	 */
	class ImageAdapter extends BaseAdapter {
		/**
		 * Message code for one finished thumbnail; it must differ from LOAD_FAILURE, which shares
		 * this handler.
		 */
		private static final int INCREMENT = 0;
		/**
		 * Background resource read from the Gallery styleable and applied behind every thumbnail
		 * view.
		 */
		int mGalleryItemBackground;
		/**
		 * One URL slot per feed image, filled by index as downloads finish in any order.
		 */
		private String[] mThumbNailUrls = null;
		/**
		 * Counts successful reports; when it reaches numberOfThumbNails, the gallery gets its
		 * adapter.
		 */
		private int thumbNailLoadCount = 0;
		private TypedArray thumbNailArray;
		private int numberOfThumbNails;
		/**
		 * Called directly from each task's onPostExecute, on the main thread. arg1 carries the
		 * slot in mThumbNailUrls. With an empty image list no message ever arrives, so the
		 * adapter is not set from here. A screen that is finishing or gone takes no message.
		 */
		private final Handler thumbNailLoadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (isFinishing() || isDestroyed()){
					return;
				}
				
				switch(msg.what){
				case INCREMENT:
					thumbNailLoadCount++;
					// msg.obj is the thumbnail URL the task was given, and arg1 is its index.
					mThumbNailUrls[msg.arg1] = (String) msg.obj;
									
					/*
					 * When all of the thumbnails have been downloaded set the
					 * adapter on the view.
					 */
					if (thumbNailLoadCount == numberOfThumbNails){
						if (progressDialog != null){
							progressDialog.dismiss();
						}								
								
						gallery.setAdapter(galleryImageAdapter);
						// This may set null if the first full picture has not arrived yet; that
						// picture's own task sets it again when it does.
						selectedImage.setImageDrawable(selectedImageDrawable);  
					}
					break;
				case LOAD_FAILURE:
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
	    			builder.setMessage(R.string.connectToserverErrorMessage)
						       .setCancelable(true)
						       .setTitle(getString(R.string.connectToServerErrorTitle))
						       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                GalleryActivity.this.finish();
						           }
						       });
	    			AlertDialog alert = builder.create();
					alert.show();
					break;
				}
				
				super.handleMessage(msg);
			}
		};
		private final Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Read here and recycled at the end of the constructor, so the background id has to be
			// taken before recycle.
			thumbNailArray = obtainStyledAttributes(R.styleable.Gallery);
			loadGalleryThumbNails();
			mGalleryItemBackground = thumbNailArray.getResourceId(0, 0);
			thumbNailArray.recycle();
		}

		private void loadGalleryThumbNails() {						
			
			List<GalleryImage> galleryImages = galleryFeed.getGalleryImageList();
			// The count and the slot array are sized from the same list, so getCount equals the
			// number of images.
			numberOfThumbNails = galleryImages.size();
			mThumbNailUrls = new String[galleryImages.size()];		
			
			String baseLocation = galleryFeed.getBaseLocation();
			// Shown before any task starts. It is closed when the last thumbnail reports, on a
			// failure, or below when there are no images.
			progressDialog = ProgressDialog.show(GalleryActivity.this, "", 
							getString(R.string.loadingMessage), true);
			
			
			for(int i = 0; i < galleryImages.size(); i++){			
				
				final GalleryImage galleryImage = galleryImages.get(i); 
				
				// Each URL is the feed's base location joined with the image's relative path.
				String url = baseLocation + galleryImage.getThumbNail();
				
				new AsyncTask() {
					
					private Integer idx=null;
			
			        protected Object doInBackground(Object... objects) {	        	
			        	
			        	try {
			        		// The drawable itself is dropped; only success matters, since it
			        		// decides whether idx gets set.
			        		loadImageFromUrl((String)objects[0], true, true);
			        		// Set only after the fetch returns, so after a failed fetch idx stays
			        		// null. Unboxing it into arg1 then throws, the catch below shows the
			        		// connection error, and that slot is never counted.
			        		this.idx = (Integer) objects[1];
			            } catch (Exception e) {
			            	Log.w("LX", "ImageAdapter-> loadGalleryThumbNails-> loadGalleryThumbNails -> doInBackground", e);
			            }
			            // Returns the URL whether or not the fetch worked.
			            return objects[0];
			        }
			
			        protected void onPostExecute(Object result) {
			        	try{
			        		
			        		Message message = new Message();
			        		if(result == null){
			        			message.what = LOAD_FAILURE;	
			        		}else{
			        			message.what = INCREMENT;
			        			message.obj = result;
			        			message.arg1 = this.idx;	        		
			        		}
			        		
			        		thumbNailLoadHandler.handleMessage(message); 
			        	}catch(Exception e){
			        		Log.w("LX", "ImageAdapter-> loadGalleryThumbNails -> onPostExecute", e);
			        		showConnectionError();	
			        	}
			        }
			     }.execute(url, i);
			
				// initialise the first currently selected image; the picture itself is loaded in
				// the background and shown when it arrives
				if (i == 0){
					// Index 0 also becomes the selected picture, using its full-size path rather
					// than the thumbnail.
					url = baseLocation + galleryImage.getPicture();
					selectedImageUrl = url;
					selectedGalleryImage = galleryImage;
					
					new AsyncTask() {
						
						protected Object doInBackground(Object... objects) {
							try {
								return loadImageFromUrl((String)objects[0], true, false);
							} catch (Exception e) {
								Log.w("LX", "ImageAdapter-> loadGalleryThumbNails",e);
								// The exception is returned as the result so onPostExecute can
								// tell a failure from a drawable.
								return e;
							}
						}
						
						protected void onPostExecute(Object result) {
							if (isFinishing() || isDestroyed()){
								return;
							}
							if (result instanceof Exception){
								showConnectionError();
							}else{
								selectedImageDrawable = (Drawable) result;
								selectedImage.setImageDrawable(selectedImageDrawable);
							}
						}
					}.execute(url);
				}
			} 	
			
			// With no pictures no task reports back, so the loading ends here.
			if (numberOfThumbNails == 0){
				// The dialog shown above is still up, and the adapter is set here directly because
				// no handler call will do it.
				progressDialog.dismiss();
				gallery.setAdapter(this);
			}
												
		}

		public int getCount() {
			// Counts all slots; the adapter only reaches the gallery once every slot is filled, or
			// when there are none.
			return mThumbNailUrls.length;
		}

		public Object getItem(int position) {
			// Items are their own positions; the click listener reads the feed list by position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new view on every call; convertView is not reused.
			ImageView imageView = new ImageView(mContext);

			try {
				// A fetch that throws is logged and leaves the view with only its background.
				imageView.setImageDrawable(loadImageFromUrl(mThumbNailUrls[position], true, true));
			} catch (Exception e) {
				Log.w("LX", "getView", e);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(mGalleryItemBackground);

			return imageView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		String classSimpleName = this.getClass().getSimpleName(); 
				
		// The string id is also passed as the item id, and optionsItemSelected matches getItemId
		// against the same string ids.
		activityController.addMenuItem(classSimpleName, R.string.galleryMenuEmailTitle, 
				R.string.galleryMenuEmailTitle, android.R.drawable.ic_menu_send);
		
		activityController.addMenuItem(classSimpleName, R.string.galleryMenuInformationTitle, 
				R.string.galleryMenuInformationTitle, android.R.drawable.ic_menu_info_details);
		
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		// The controller sees every item first; its answer is returned unless one of this screen's
		// two items matches below.
		boolean result = activityController.optionItemSelected(this, menuItem);
		// An empty gallery has no picture to send or describe.
		if (selectedGalleryImage == null){
			return result;
		}
		
		switch(menuItem.getItemId()){
			case R.string.galleryMenuEmailTitle:
				
				// Sends the full-size URL of the chosen picture, not its thumbnail.
				EmailUtil.sendVirtualPostCard(this, 
									selectedImageUrl, 
									selectedGalleryImage.getTitle(), 
									galleryFeed.getLocationTitle(),
									lxModel);
				
				result = true;
				
				break;
			case R.string.galleryMenuInformationTitle:
				
				showImageInformationDialog(selectedGalleryImage);
				
				result = true;
				
				break;
		}
		
		return result;
	}
	
	private Drawable loadImageFromUrl(String url, boolean loadFromCache, boolean isThumbnail) throws Exception{
		
		// Thumbnails always use the thumbnail fetch. Full pictures are scaled on screens over 480
		// pixels tall and fetched plain otherwise, and the plain fetch is not given loadFromCache.
		return isThumbnail ? DrawableManager.getInstance().fetchThumbnailDrawable(url,getApplicationContext(), metrics, loadFromCache) :
						     isHdpiDevice ? DrawableManager.getInstance().fetchAndScaleDrawable(url,getApplicationContext(), metrics, loadFromCache) :
						     				DrawableManager.getInstance().fetchDrawable(url,getApplicationContext());				
	}
	
	public void setUpCustomTitleBar(String title){
		
		// Does nothing if requestWindowFeature refused the custom title, so no video switch
		// appears in that case.
		if(customTitleSupported){
			// inflate the title bar
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_layout);
			final TextView titleCenter = (TextView) findViewById(R.id.titleCenter);				 
			titleCenter.setText(title);	 
			
			// The video controls are set up only when the feed has at least one video; otherwise
			// the title buttons are left untouched.
			if(galleryFeed.getVideoList() != null && galleryFeed.getVideoList().size()> 0){
				final Button videoButton = (Button) findViewById(R.id.titleRight);
				videoButton.setVisibility(View.VISIBLE);
				videoButton.setText("Video");
				// The flipper's first child is the picture page and the next one is the video
				// list; Video moves forward and Back moves back.
				final ViewFlipper  viewFlipper = (ViewFlipper) findViewById(R.id.galleryFlipper);
			 
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				
				final Button backToGalleryButton = (Button) findViewById(R.id.titleLeft);
				backToGalleryButton.setText("Back");
				backToGalleryButton.setVisibility(View.GONE);
				
				videoButton.setOnClickListener(new View.OnClickListener() {
				 
				  public void onClick(View view) {
				 
				  viewFlipper.showNext();
				  titleCenter.setText(getString(R.string.videoGalleryTitle));
				  videoButton.setVisibility(View.GONE);
				  backToGalleryButton.setVisibility(View.VISIBLE);
				  activityController.trackPageView("/Video", getApplicationContext());
				  // The list adapter is rebuilt from the feed on each switch to videos.
				  setUpVideoList();
				  
				  }
				 
				  private void setUpVideoList() {
					  List<Map<String, String>> videoItems = new ArrayList<Map<String,String>>();
					  
					  for(GalleryVideo galleryVideo : galleryFeed.getVideoList()){
						    Map<String, String> videoItem = new HashMap<String, String>();
							// The keys title, summary and url are the ones VideoGalleryAdapter
							// reads.
							videoItem.put("title", galleryVideo.getTitle());
							videoItem.put("summary", galleryVideo.getDescription());
							videoItem.put("url", galleryVideo.getUrl());
							videoItems.add(videoItem);
					  }
					  
					  VideoGalleryAdapter videos = new VideoGalleryAdapter(GalleryActivity.this, videoItems);
					  setListAdapter(videos);						
				  }
				 });
				 
				backToGalleryButton.setOnClickListener(new View.OnClickListener() {
					 
				  public void onClick(View view) {
				 
				  viewFlipper.showPrevious();
				  // The title goes back to the feed link key, the same text setUpCustomTitleBar
				  // was given.
				  titleCenter.setText(getFeedLinkKey());
				  videoButton.setVisibility(View.VISIBLE);
				  backToGalleryButton.setVisibility(View.GONE);
				   
				  }
				 });
			}
		}
		
	}
	
	public class VideoGalleryAdapter extends BaseAdapter {
        
        private final List<Map<String, String>> videoItems;
        private final Activity activity;
        private LayoutInflater inflater=null;
  
        public VideoGalleryAdapter(Activity owner, List<Map<String, String>> items) { 
            this.activity = owner;
            videoItems = items;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
  
        public int getCount() {
            return videoItems.size();
        }
  
        public Object getItem(int position) {
            return position;
        }
  
        public long getItemId(int position) {
            return position;
        }
  
        public View getView(int position, View convertView, ViewGroup parent) {
        	final ViewHolder holder;
            View vi=convertView;
             
            // A row is inflated only when there is none to reuse. Its views are kept in a
            // ViewHolder stored as the tag, so reused rows skip the lookups.
            if(convertView==null){
            	vi = inflater.inflate(R.layout.gallery_video_row, null);
            	
            	holder = new ViewHolder();
            	
            	holder.title = (TextView)vi.findViewById(R.id.videoTitle);
            	holder.summary = (TextView)vi.findViewById(R.id.videoSummary);
            	holder.clipImage = (ImageView)vi.findViewById(R.id.videoClipImg);

            	vi.setTag( holder );
            }
            else{
                holder=(ViewHolder)vi.getTag();
            }
			                
			final Map<String, String> data = videoItems.get(position);
  
            // Setting all values in ViewHolder
            holder.title.setText( data.get("title") );
            holder.summary.setText( data.get("summary") );
            
            // The still is loaded in the background; a row reused meanwhile for another video
            // does not take it.
            holder.clipImage.setImageDrawable(null);
            // The URL tag marks which video the row now shows, and the background result is
            // applied only if the tag still matches.
            holder.clipImage.setTag(data.get("url"));
            new AsyncTask() {
            	
            	protected Object doInBackground(Object... objects) {
            		try {
            			Drawable drawable;
            			
            			if(isHdpiDevice){
            				// YouTubeHelper turns the video URL into the URL of a "default" still;
            				// tall screens use the scaled fetch with the cache allowed.
            				drawable = DrawableManager.getInstance().fetchAndScaleDrawable(YouTubeHelper.getThumbNailUrl(data.get("url"),"default",getApplicationContext()), 
            						getApplicationContext(), metrics, true);
            			}else{
            				drawable = DrawableManager.getInstance().fetchDrawable(YouTubeHelper.getThumbNailUrl(data.get("url"),"default",getApplicationContext()),
            						getApplicationContext());
            			}
            			
            			return drawable;
            		} catch (Exception e) {
            			e.printStackTrace();
            			// The exception becomes the result so onPostExecute can show the error.
            			return e;
            		}
            	}
            	
            	protected void onPostExecute(Object result) {
            		if (isFinishing() || isDestroyed()){
            			return;
            		}
            		if (result instanceof Exception){
            			// Calls this adapter's own showConnectionError, whose OK also finishes the
            			// activity.
            			showConnectionError();
            		}else if (data.get("url").equals(holder.clipImage.getTag())){
            			holder.clipImage.setImageDrawable((Drawable) result);
            		}
            	}
            }.execute();
				// Set on every bind so a reused row opens its current video; the URL goes to
				// whatever app handles ACTION_VIEW.
				holder.clipImage.setOnClickListener(new View.OnClickListener() {
				 
					  public void onClick(View view) {
					  startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(data.get("url"))));					  
					  }
					 });
            
            return vi;
        }

        private void showConnectionError(){
        	AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
        	builder.setMessage(R.string.connectToserverErrorMessage)
        		       .setCancelable(true)
        		       .setTitle(getString(R.string.connectToServerErrorTitle))
        		       .setPositiveButton(getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int id) {
        		                GalleryActivity.this.finish();
        		           }
        		       });
        	AlertDialog alert = builder.create();
        	alert.show();
        }

        public class ViewHolder {
        	public TextView title;
            public TextView summary;
            public ImageView clipImage;
        }
    }
}
