package ie.velvinor.lx.overlays;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import aldalin.mobile.R;

import ie.velvinor.lx.OutAndAboutActivity;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.model.CategoryDrawableEnum;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.model.YelpResponse;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.YelpUtils;

/**
 * Default handler for taps on a map overlay balloon; shows the location details in a dialog.
 *
 */
public class DefaultBalloonTapHandler implements BalloonTapHandler{
	
	protected Location location;
	protected LXModel lxModel;
	
	public DefaultBalloonTapHandler(Location location, LXModel lxModel){
		this.location = location;
		this.lxModel = lxModel;
	}

	@Override
	public void handleTap(int index, final MapView mapView) throws Exception {

		Context context = mapView.getContext();

		Dialog dialog = new Dialog(context, R.style.CategoryDetailTitle);
		dialog.setContentView(R.layout.category_detail_layout);
		dialog.setTitle(insertOrPadField(location.getTitle(), 0, 0, false));

		ImageView detailImage = (ImageView)dialog.findViewById(R.id.categoryDetailImage);
		// valueOf throws if the category is not exactly a constant name, and that stops the tap
		// before the dialog is shown.
		detailImage.setImageDrawable(getCategoryDetailDrawable(CategoryDrawableEnum.valueOf(location.getCategory()), mapView.getResources(), context.getApplicationContext()));
		
		// The review lookup runs only when reviews is "yes" in any case. Otherwise the whole
		// review container is hidden.
		if(location.getReviews() != null && location.getReviews().equalsIgnoreCase("yes")){
			try{
				// A failure anywhere in this block is only printed. The dialog still shows, with
				// the review views left as far as they got.
				final YelpResponse yelpResponse = YelpUtils.getYelpReview(location.getPhoneNumber(), lxModel);
				
				ImageView yelpImage = (ImageView)dialog.findViewById(R.id.yelpReviewImage);
				yelpImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(yelpResponse.getMobileUrl()));
						mapView.getContext().startActivity(myIntent);
					}
				});
				
				ImageView yelpRatingImage = (ImageView)dialog.findViewById(R.id.yelpRatingImage);
				yelpRatingImage.setImageDrawable(DrawableManager.getInstance().fetchDrawable(yelpResponse.getRatingImageUrl(), context.getApplicationContext()));
				
				TextView reviewCountText = (TextView)dialog.findViewById(R.id.yelpReviewCount);
				// Picks the plural form for the count, then inserts the count itself, e.g. 1 gives
				// the singular string.
				String reviews = mapView.getResources().getQuantityString(R.plurals.reviews, yelpResponse.getReviewCount());
				reviews = String.format(reviews, yelpResponse.getReviewCount());
				reviewCountText.setText(reviews);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else{
			View layout = dialog.findViewById(R.id.yelpContainer);			
			layout.setVisibility(View.GONE);
		}
		
		TextView addressText = (TextView)dialog.findViewById(R.id.categoryDetailAddress);
		addressText.setText(location.getAddress() != null ? location.getAddress().trim() : location.getAddress());

		TextView phoneText = (TextView)dialog.findViewById(R.id.categoryPhoneText);
		phoneText.setText(insertOrPadField(location.getPhoneNumber(), 10, 0, false));

		TextView emailText = (TextView)dialog.findViewById(R.id.categoryEmailText);
		emailText.setText(insertOrPadField(location.getEmailAddress(), 10, 0 , false));

		TextView webSiteText = (TextView)dialog.findViewById(R.id.categoryWebSiteText);
		webSiteText.setText(insertOrPadField(location.getWebSiteAddress(), 10, 0, false));

		TextView detailText = (TextView)dialog.findViewById(R.id.categoryDetailText);
		detailText.setText(insertOrPadField(location.getDescription(), 80, 40, true));

		dialog.show();

	}
	
	/**
	 * 
	 * Returns either the custom detail drawable or default detail drawable based on the enum passed in.
	 * 
	 * @return the drawable to show in the detail dialog
	 * @throws Exception
	 */
	protected Drawable getCategoryDetailDrawable(CategoryDrawableEnum categoryDrawableEnum, Resources resources, Context context) throws Exception{
		
		Drawable drawable;
		
		// A non-empty custom image name wins over the category default, and its URL is baseUrl
		// followed by the image name.
		if(location.getCustomDetailImage() != null && location.getCustomDetailImage().length() != 0){
			// Show custom image
			if(OutAndAboutActivity.isHdpiDevice){
				drawable = DrawableManager.getInstance().fetchAndScaleDrawable(location.getBaseUrl() + location.getCustomDetailImage(), context, resources.getDisplayMetrics(), false);
			}
			else{
				drawable = DrawableManager.getInstance().fetchDrawable(location.getBaseUrl() + location.getCustomDetailImage(), context);
			}
			
		}
		else{
			// Show default Image
			drawable = resources.getDrawable(categoryDrawableEnum.detailDrawableId);
			
		}
		
		return drawable;
		
	}
	
	/**
	 * If the field value is null or empty, or it is shorter than minFieldSize and forcePad is set, the value is
	 * right padded with spaces to padSize characters. Otherwise the value is returned as is.
	 * 
	 * @param fieldValue
	 * @param padSize
	 * @param minFieldSize
	 * @param forcePad
	 * @return the padded or unchanged value
	 */
	protected String insertOrPadField(String fieldValue, int padSize, int minFieldSize, boolean forcePad){
		
		// With padSize 0 the value comes back unchanged. For the description (80, 40, true), a
		// 25-character text is padded to 80, while one of 40 or more is left as is.
		return (fieldValue == null || fieldValue.length() == 0 || (fieldValue.length() < minFieldSize && forcePad == true)) ? padRight(fieldValue, padSize) : fieldValue;
		
	}

	private String padRight(String s, int n){
		// A zero width is not a valid format width
		if(n <= 0){
			return s;
		}
		// Left-justifies s in a field n wide, e.g. n=10 turns "abc" into "abc" followed by 7
		// spaces.
		return String.format("%1$-" + n + "s", s == null ? "" : s);  
	}

}
