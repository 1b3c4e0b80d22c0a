package ie.velvinor.lx.widgets;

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

import aldalin.mobile.R;

import ie.velvinor.lx.IOutAndAboutAdvancedActivity;
import ie.velvinor.lx.analytics.GoogleAnalyticsTask;
import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.util.ImageLoaderExecutor;
import ie.velvinor.lx.util.SharedPreferenceUtil;

/**
 * Fills the location detail layout of an out-and-about screen for one Location and shows it.
 * thumbToDetailFlipper has two children: 0 is the thumbnail and 1 is the enlarged image. Grow and
 * shrink animations are swapped in and out as it moves between them.
 */
public class OutAndAboutAdvancedDetailRenderer {

	private RelativeLayout relativeLayout;
	private Location location;
	private IOutAndAboutAdvancedActivity activity;
	private ViewFlipper viewFlipper;
	private int detailViewIdx;
	private ImageView largeDetailImage;
	private ViewFlipper thumbToDetailFlipper;
	private AnimationSet inAnimationSet;
	private Animation growAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation shrinkAnimation;
	private AnimationSet backToDetailOutAnimation;

	public OutAndAboutAdvancedDetailRenderer(RelativeLayout relativeLayout, Location location, IOutAndAboutAdvancedActivity locActivity,
			ViewFlipper flipper, int detailViewIdx) {
		this.relativeLayout = relativeLayout;
		this.location = location;
		this.activity = locActivity;
		this.viewFlipper = flipper;
		this.detailViewIdx = detailViewIdx;
		this.largeDetailImage = (ImageView) relativeLayout.findViewById(R.id.largeDetailImage);
		this.thumbToDetailFlipper = (ViewFlipper) relativeLayout.findViewById(R.id.thumbToDetailFlipper);
		// false means each child animation keeps its own interpolator.
		inAnimationSet = new AnimationSet(false);
		growAnimation = AnimationUtils.loadAnimation((Context) activity, R.anim.grow_outaboutfeature_image);
		fadeInAnimation = AnimationUtils.loadAnimation((Context) activity, R.anim.fade_in_anim);
		fadeOutAnimation = AnimationUtils.loadAnimation((Context) activity, R.anim.fade_out_anim);
		shrinkAnimation = AnimationUtils.loadAnimation((Context) activity, R.anim.shrink_outandaboutfeature_image);
		// When shrinking ends, the enlarged image is hidden and the forward animations are
		// restored, so the next showNext() grows again.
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

		// When growing ends, the animations for the return trip are installed: the enlarged image
		// shrinks and fades out while the thumbnail fades in.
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

		// Tapping the enlarged image goes back to the thumbnail.
		largeDetailImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				thumbToDetailFlipper.showPrevious();
			}
		});
		// The flipper starts in thumbnail state, so the forward pair must be set first.
		resetThumbToDetailFlipperInOutAnimations();
	}

	private void resetThumbToDetailFlipperInOutAnimations() {
		thumbToDetailFlipper.setInAnimation(inAnimationSet);
		thumbToDetailFlipper.setOutAnimation(fadeOutAnimation);
	}

	public void shrinkIfNecessary() {
		// Child 1 is the enlarged image. Calling this at other times has no effect.
		if (thumbToDetailFlipper.getDisplayedChild() == 1) {
			thumbToDetailFlipper.showPrevious();
		}
	}

	/**
	 * Fills the detail view and shows it as child detailViewIdx of the screen's flipper. Must run
	 * on the UI thread.
	 *
	 * @param fromList true when opened from a list row, where the map button leads to the
	 *            location's marker; false when opened from the marker's balloon, where Back
	 *            already returns to the map, so the map button is hidden
	 */
	public void render(boolean fromList) throws Exception {
		final Activity host = (Activity) activity;
		ImageLoaderExecutor executor = ImageLoaderExecutor.getInstance();
		final ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.locationDetailImage);
		boolean imageAvailable = false;

		String imageUrl;
		// Only the location's own detail image can be enlarged. Otherwise the default detail image
		// of its category is shown, and a tap does nothing.
		if (location.getCustomDetailImage() != null && location.getCustomDetailImage().length() > 0) {
			imageUrl = location.getBaseUrl() + location.getCustomDetailImage();
			imageAvailable = true;
		} else {
			imageUrl = location.getBaseUrl() + location.getDefaultDetailImage();
		}

		imageView.setImageDrawable(null);
		largeDetailImage.setImageDrawable(null);
		executor.execute(imageUrl, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null obj leaves both image views empty. A non-null obj must be a
				// BitmapDrawable.
				if (msg.obj != null) {
					Bitmap bm = ((BitmapDrawable) msg.obj).getBitmap();
					imageView.setImageDrawable((Drawable) msg.obj);
					largeDetailImage.setImageBitmap(bm);
				}
			}

		}, host.getApplicationContext());

		if (imageAvailable) {
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					thumbToDetailFlipper.showNext();
				}

			});
		} else {
			imageView.setOnClickListener(null);
		}

		TextView addressText = (TextView) relativeLayout.findViewById(R.id.locationDetailAddress);
		addressText.setText(location.getAddress() != null ? location.getAddress().trim() : "");

		TextView distanceText = (TextView) relativeLayout.findViewById(R.id.locationDistance);
		// In the unit the screens' lists use; empty until the user's position is known.
		String distanceMetric = SharedPreferenceUtil.getInstance(host).getString("DISTANCE_METRIC", "mls");
		distanceText.setText(location.getDistance() != null ? location.getDistance() + " " + distanceMetric : "");

		TextView phoneText = (TextView) relativeLayout.findViewById(R.id.locationPhoneText);
		// A value that is present is shown as is. An empty value is padded to 10 spaces.
		phoneText.setText(insertOrPadField(location.getPhoneNumber(), 10, 0, false));

		TextView emailText = (TextView) relativeLayout.findViewById(R.id.locationEmailText);
		emailText.setText(insertOrPadField(location.getEmailAddress(), 10, 0, false));

		TextView websiteText = (TextView) relativeLayout.findViewById(R.id.locationWebSiteText);
		websiteText.setText(insertOrPadField(location.getWebSiteAddress(), 10, 0, false));

		TextView detailTextView = (TextView) relativeLayout.findViewById(R.id.locationDetailText);
		// A description shorter than 40 characters is right-padded to 80.
		detailTextView.setText(insertOrPadField(location.getDescription(), 80, 40, true));

		final ImageView routeButton = (ImageView) relativeLayout.findViewById(R.id.routeButton);
		routeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The navigation target is "lat,lng" taken straight from the location's strings.
				String uriString = location.getLatitude() + "," + location.getLongitude();
				host.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" + uriString)));
			}

		});

		ImageView mapButton = (ImageView) relativeLayout.findViewById(R.id.mapButton);
		if (fromList) {
			mapButton.setVisibility(View.VISIBLE);
			mapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// GeoPoint takes microdegrees, truncated as the screens do when they place the
					// markers, so that the tap lands on the marker.
					GeoPoint point = new GeoPoint((int) (Double.parseDouble(location.getLatitude()) * 1E6),
							(int) (Double.parseDouble(location.getLongitude()) * 1E6));
					activity.showButtonsInTitle();
					activity.performListMapButtonClick();
					activity.showSelectedLocationOnMap(getOverlayType(), point);
				}

			});
		} else {
			mapButton.setVisibility(View.GONE);
		}

		final ImageView contactsButton = (ImageView) relativeLayout.findViewById(R.id.contactsButton);
		contactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addToContacts();
			}

		});

		activity.setCentreTitle(location.getTitle());
		activity.hideButtonsInTitle();

		viewFlipper.setDisplayedChild(detailViewIdx);
		GoogleAnalyticsTask task = GoogleAnalyticsTask.trackEventPageView();
		task.execute("Viewed//" + location.getTitle(), host.getApplicationContext());
	}

	/**
	 * The overlay type the screens give this location's marker: the base location's marker is
	 * "Properties", any other the title followed by the category.
	 */
	private String getOverlayType() {
		if (activity.getOutAndAboutAdvancedFeed() != null && activity.getOutAndAboutAdvancedFeed().getBaseLocation() == location) {
			return CategoryEnum.Properties.name();
		}
		return location.getTitle() + location.getCategory();
	}

	/**
	 * Returns value unchanged when it is non-empty, unless forcePad is set and it is shorter than
	 * minimumFieldSize. In that case it is padded to size.
	 */
	private String insertOrPadField(String value, int size, int minimumFieldSize, boolean forcePad) {
		if (value != null && value.length() > 0 && !(value.length() < minimumFieldSize && forcePad)) {
			return value;
		}
		return padRight(value == null ? "" : value, size);
	}

	private String padRight(String s, int n) {
		// "%1$-n s" left-justifies value in a field n wide. Longer strings are never cut.
		return String.format("%1$-" + n + "s", s);
	}

	private void addToContacts() {
		// Opens the contact insert-or-edit screen prefilled with the location's details.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.putExtra(Contacts.People.NAME, location.getTitle());
		intent.putExtra(Contacts.Intents.Insert.PHONE, location.getPhoneNumber());
		intent.putExtra(Contacts.Intents.Insert.EMAIL, location.getEmailAddress());
		intent.putExtra(Contacts.Intents.Insert.POSTAL, location.getAddress());
		intent.setType("vnd.android.cursor.item/contact");

		((Activity) activity).startActivity(intent);
	}
}
