/*
 * Fills a provider detail layout from one search result and wires its buttons: route navigation,
 * show on map, add to contacts, and a thumbnail that flips to a large image. The inner
 * thumbToDetailFlipper swaps between the thumbnail and the large image. Animation listeners swap
 * its in and out animations, so growing in and shrinking back use different sets. render ends by
 * switching the outer viewFlipper to detailViewIdx and sending an analytics page view. The
 * activity is cast to both Activity and ProviderSearchActivity, so it must be both.
 */
package dental.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;

import dental.ProviderSearchActivity;
import dental.feeds.find.SearchResult;
import dental.feeds.find.SearchResultsFeed;

import aldalin.mobile.R;

import ie.velvinor.lx.IOutAndAboutAdvancedActivity;
import ie.velvinor.lx.analytics.GoogleAnalyticsTask;
import ie.velvinor.lx.util.ImageLoaderExecutor;

public class ProviderDetailRenderer {

	private RelativeLayout relativeLayout;
	private SearchResult searchResult;
	private IOutAndAboutAdvancedActivity activity;
	private ViewFlipper viewFlipper;
	/**
	 * Index of the detail page in viewFlipper, shown at the end of render.
	 */
	private int detailViewIdx;
	/**
	 * Set through setFromMap before render; when it is true, render asks the activity to show its
	 * map view.
	 */
	private boolean fromMap;
	private ImageView largeDetailImage;
	private SearchResultsFeed searchResultsFeed;
	private ViewFlipper thumbToDetailFlipper;
	/**
	 * Grow plus fade-in, the flipper's in animation when moving from the thumbnail to the large
	 * image.
	 */
	private AnimationSet inAnimationSet;
	private Animation growAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation shrinkAnimation;
	/**
	 * Shrink plus fade-out, the flipper's out animation when the large image is dismissed.
	 */
	private AnimationSet backToDetailOutAnimation;

	
	public ProviderDetailRenderer(RelativeLayout relativeLayout, SearchResult searchResult, IOutAndAboutAdvancedActivity locActivity, 
																	ViewFlipper flipper, int detailViewIdx, SearchResultsFeed feed) {
		this.relativeLayout = relativeLayout;
		this.searchResult = searchResult;
		this.activity = locActivity;
		this.viewFlipper = flipper;
		this.detailViewIdx = detailViewIdx;
		this.largeDetailImage = (ImageView)relativeLayout.findViewById(R.id.largeDetailImage);
		this.searchResultsFeed = feed;
		this.thumbToDetailFlipper = (ViewFlipper)relativeLayout.findViewById(R.id.thumbToDetailFlipper);
		// Passing false lets each child animation keep its own interpolator.
		inAnimationSet = new AnimationSet(false);
		growAnimation = AnimationUtils.loadAnimation((Context)activity, R.anim.grow_outaboutfeature_image);
		fadeInAnimation = AnimationUtils.loadAnimation((Context)activity, R.anim.fade_in_anim);
		fadeOutAnimation = AnimationUtils.loadAnimation((Context)activity, R.anim.fade_out_anim);
		shrinkAnimation = AnimationUtils.loadAnimation((Context)activity, R.anim.shrink_outandaboutfeature_image);
		// When the shrink finishes, the large image is hidden and the grow-in pair is restored, so
		// the next thumbnail tap grows again.
		shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				largeDetailImage.setVisibility(View.INVISIBLE);
				resetThumbToDetailFlipperInOutAnimations();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
		});
		inAnimationSet.addAnimation(growAnimation);
		inAnimationSet.addAnimation(fadeInAnimation);
		backToDetailOutAnimation = new AnimationSet(false);
		backToDetailOutAnimation.addAnimation(shrinkAnimation);
		backToDetailOutAnimation.addAnimation(fadeOutAnimation);
		
		// When the grow finishes, the flipper is switched to its return animations: shrink and
		// fade-out for the large image, fade-in for the thumbnail.
		growAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				largeDetailImage.setVisibility(View.VISIBLE);
				thumbToDetailFlipper.setOutAnimation(backToDetailOutAnimation);
				thumbToDetailFlipper.setInAnimation(fadeInAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
		});
		
		// Tapping the large image flips back to the thumbnail, which runs whichever return
		// animations the grow listener installed.
		largeDetailImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				thumbToDetailFlipper.showPrevious();
			}
		});
		// Installs the grow-in pair before any flip, so the very first thumbnail tap is animated.
		resetThumbToDetailFlipperInOutAnimations();
	}
	
	private void resetThumbToDetailFlipperInOutAnimations() {
		thumbToDetailFlipper.setInAnimation(inAnimationSet);
		thumbToDetailFlipper.setOutAnimation(fadeOutAnimation);
	}
	
	/**
	 * Index 1 is the large image, so this goes back to the thumbnail only when the large image is
	 * showing.
	 */
	public void shrinkIfNecessary() {
		if (thumbToDetailFlipper.getDisplayedChild() == 1) {
			thumbToDetailFlipper.showPrevious();
		}
	}
	
	/**
	 * Loads the image asynchronously, fills every text field, wires the buttons, then shows the
	 * detail page and logs an analytics view.
	 */
	public void render(boolean showMapButton) throws Exception {
		ImageLoaderExecutor executor = ImageLoaderExecutor.getInstance();
		final ImageView imageView = (ImageView)relativeLayout.findViewById(R.id.providerDetailImage);
		boolean imageAvailable = false;
		
		String imageUrl;
		// Falls back to the category image when the result has none. Only a real detail image
		// makes the thumbnail tappable, so a fallback never flips to the large view.
		if (searchResult.detailImage != null && searchResult.detailImage.length() > 0) {
			imageUrl = searchResultsFeed.getBaseUrl() + searchResult.detailImage;
			imageAvailable = true;
		} else {
			imageUrl = searchResultsFeed.getBaseUrl() + searchResultsFeed.outAndAboutCategory.image;
		}
		
		// new Handler() binds to the calling thread's Looper, so render must run on a thread that
		// has one, such as the main thread. A null obj leaves both image views unchanged;
		// otherwise the same bitmap goes to the thumbnail and the large image.
		executor.execute(imageUrl, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					Bitmap bm = ((BitmapDrawable)msg.obj).getBitmap();
					imageView.setImageDrawable((Drawable)msg.obj);
					largeDetailImage.setImageBitmap(bm);
				}
			}
			
		}, ((Activity)activity).getApplicationContext());
		
		if (imageAvailable) {
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					thumbToDetailFlipper.showNext();
				}
				
			});
		}

		TextView providerText = (TextView)relativeLayout.findViewById(R.id.providerName);
		providerText.setText(searchResult.name);
		
		TextView providerOfficeText = (TextView)relativeLayout.findViewById(R.id.providerOfficeName);
		providerOfficeText.setText(searchResult.officeName);
		
		TextView providerDistance = (TextView)relativeLayout.findViewById(R.id.providerDistance);
		// The distance gets the localized miles suffix, or becomes empty when the result has no
		// distance.
		providerDistance.setText(searchResult.distance != null ? searchResult.distance + " " + ((Activity)activity).getResources().getString(R.string.milesAway) : "");
		
		TextView specialtyRowText = (TextView)relativeLayout.findViewById(R.id.specialtyText);
		specialtyRowText.setText(searchResult.specialtyName);
		
		TextView addressText = (TextView)relativeLayout.findViewById(R.id.addressText);
		addressText.setText(searchResult.address + "\n" + searchResult.searchResultLocation.city + ", "
				+ ((ProviderSearchActivity)activity).getStateById(searchResult.searchResultLocation.stateId));
		
		TextView phoneText = (TextView)relativeLayout.findViewById(R.id.phoneText);
		// With forcePad false, a non-empty phone, email or website is shown as is, and a null or
		// empty one becomes 10 spaces.
		phoneText.setText(insertOrPadField(searchResult.phone, 10, 0, false));
		
		TextView emailText = (TextView)relativeLayout.findViewById(R.id.emailText);
		emailText.setText(insertOrPadField(searchResult.email, 10, 0, false));

		TextView websiteText = (TextView)relativeLayout.findViewById(R.id.webSiteText);
		websiteText.setText(insertOrPadField(searchResult.webSite, 10, 0, false));

		TextView detailTextView = (TextView)relativeLayout.findViewById(R.id.detailText);
		// The description is padded to 80 characters when it is empty or shorter than 40. A
		// 25-character text gains 55 trailing spaces, while a 40-character one is kept unchanged.
		detailTextView.setText(insertOrPadField(searchResult.description, 80, 40, true));
		
		final ImageView routeButton = (ImageView)relativeLayout.findViewById(R.id.routeButton);
		routeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The navigation target is "lat,lng" built from the result's stored strings and
				// passed in a google.navigation URI.
				String uriString = searchResult.searchResultLocation.latitude + "," + searchResult.searchResultLocation.longitude;
				((Activity)activity).startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("google.navigation:q="+uriString)));
			}

		});

		ImageView mapButton = (ImageView)relativeLayout.findViewById(R.id.mapButton);
		mapButton.setVisibility(View.VISIBLE);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Converts to microdegrees for GeoPoint, so 53.5 becomes 53500000. A non-numeric
				// coordinate throws NumberFormatException when the button is tapped.
				GeoPoint point = new GeoPoint((int)(Double.parseDouble(searchResult.searchResultLocation.latitude)*1E6),
																			(int)(Double.parseDouble(searchResult.searchResultLocation.longitude)*1E6));
				activity.showButtonsInTitle();
				activity.performListMapButtonClick();
				// Grouped results are labelled by office name, others by provider name.
				activity.showSelectedLocationOnMap(searchResult.isPartOfGroup ? searchResult.officeName: searchResult.name, point);
			}

		});

		final ImageView contactsButton = (ImageView)relativeLayout.findViewById(R.id.contactsButton);
		contactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addToContacts(searchResult);
			}

		});
		
		activity.setCentreTitle(searchResult.name);
		// Title buttons stay hidden while the detail shows; the map button handler shows them
		// again.
		activity.hideButtonsInTitle();

		if (fromMap) {
			((ProviderSearchActivity)activity).setShowMapView();
		}

		viewFlipper.setDisplayedChild(detailViewIdx);
		String state = ((ProviderSearchActivity)activity).getStateById(searchResult.searchResultLocation.stateId);
		// Joins name, office and city with "/" after a "Viewed//" prefix, and adds the state only
		// when the lookup returns one.
		String analyticsPageString = "Viewed//" + searchResult.name + "/" + searchResult.officeName + "/" + searchResult.searchResultLocation.city
																																		+ (state == null ? "" : "/" + state);
		GoogleAnalyticsTask task = GoogleAnalyticsTask.trackEventPageView();
		task.execute(analyticsPageString, activity);
	}
	
	private String insertOrPadField(String value, int size, int minimumFieldSize, boolean forcePad) {
		// Returns the value unchanged unless it is null, empty, or (with forcePad) shorter than
		// minimumFieldSize. Those cases are padded on the right to size characters. Longer values
		// are never cut.
		if (value != null && value.length() > 0 && !(value.length() < minimumFieldSize && forcePad)) {
			return value;
		}
		return padRight(value, size);
	}

	private String padRight(String s, int n) {
		// Builds a format such as "%1$-10s", which left-aligns the text in a field of n
		// characters; null is treated as empty.
		return String.format("%1$-" + n + "s", s == null ? "" : s);
	}

	private void addToContacts(SearchResult result) {

		// Opens the contacts insert-or-edit screen pre-filled with name, phone, email and a postal
		// line made of the office name followed by the address.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.putExtra(Contacts.People.NAME, result.name);
		intent.putExtra(Contacts.Intents.Insert.PHONE, result.phone);
		intent.putExtra(Contacts.Intents.Insert.EMAIL, result.email);
		String postal = result.officeName + ", " + result.address;
		intent.putExtra(Contacts.Intents.Insert.POSTAL, postal);
		intent.setType("vnd.android.cursor.item/contact");

		((Activity)activity).startActivity(intent);
	}

	public boolean isFromMap() {
		return fromMap;
	}

	public void setFromMap(boolean fromMap) {
		this.fromMap = fromMap;
	}
}
