package ie.velvinor.lx.activities.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import aldalin.mobile.R;

import ie.velvinor.lx.feeds.brand.BrandFeed;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.util.DrawableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the Branding feed and lays out its images in the layout of the feed's format. It is built
 * off the UI thread: the feed and the images are fetched there, and setUpBrandView only puts them
 * on the screen.
 */
public class BrandFormatController {

	/** The layout for the feed's format, for setContentView. */
	public int brandLayout;

	private final LXModel model;
	/** The image views of brandLayout, in the feed's image order. */
	private final int[] imageViewIds;
	/** The feed's images, in its order; an image that failed to load is null. */
	private final List<Drawable> images = new ArrayList<Drawable>();

	public BrandFormatController(Activity activity, String feedLinkKey, DisplayMetrics displayMetrics) throws Exception {
		Context context = activity.getApplicationContext();
		model = new LXModel(context);
		BrandFeed brandFeed = (BrandFeed) model.getFeedData(feedLinkKey, context, FormatEnum.Branding);
		if (brandFeed == null) {
			throw new Exception("No Branding feed for " + feedLinkKey);
		}

		String format = brandFeed.getFormat();
		if (BrandFeed.HORIZONTAL.equalsIgnoreCase(format)) {
			brandLayout = R.layout.branded_horizontal;
			imageViewIds = new int[] {R.id.brandedHorizontalTopImage, R.id.brandedHorizontalBottomImage};
		} else if (BrandFeed.VERTICAL.equalsIgnoreCase(format)) {
			brandLayout = R.layout.branded_vertical;
			imageViewIds = new int[] {R.id.brandedVerticalLeftImage, R.id.brandedVerticalRightImage};
		} else if (BrandFeed.SQUARED.equalsIgnoreCase(format)) {
			brandLayout = R.layout.branded_squared;
			imageViewIds = new int[] {R.id.brandedSquaredTopLeftImage, R.id.brandedSquaredTopRightImage,
					R.id.brandedSquaredBottomLeftImage, R.id.brandedSquaredBottomRightImage};
		} else if (BrandFeed.FOUR_HORIZONTAL.equalsIgnoreCase(format)) {
			brandLayout = R.layout.branded_four_horizontal;
			imageViewIds = new int[] {R.id.brandedFourHorizontalOneImage, R.id.brandedFourHorizontalTwoImage,
					R.id.brandedFourHorizontalThreeImage, R.id.brandedFourHorizontalFourImage};
		} else {
			// single, and any format this version does not know
			brandLayout = R.layout.branded_single;
			imageViewIds = new int[] {R.id.brandedSingleImage};
		}

		List<String> names = brandFeed.getImages();
		for (int i = 0; i < imageViewIds.length && i < names.size(); i++) {
			Drawable drawable = null;
			try {
				drawable = DrawableManager.getInstance().fetchAndScaleDrawable(
						brandFeed.getBaseLocation() + names.get(i), context, displayMetrics, true);
			} catch (Exception e) {
				// one missing image leaves its place empty
				e.printStackTrace();
			}
			images.add(drawable);
		}
	}

	/**
	 * Puts the images into brandLayout, which must be the activity's content view. Runs on the UI
	 * thread.
	 */
	public void setUpBrandView(Activity activity) throws Exception {
		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = (ImageView) activity.findViewById(imageViewIds[i]);
			if (images.get(i) != null) {
				imageView.setImageDrawable(images.get(i));
			}
		}
	}

	/** Drops the loaded feed, so that the next load reads it again. */
	public void resetFeed() throws Exception {
		model.reset();
	}
}
