/*
 * Builds the information balloon shown for a map marker: a frame that holds a linear layout filled
 * from the balloon layout, with title and snippet text, a close button and a maps button. The
 * constructor wires the buttons once. The close button hides only the inner layout. The maps
 * button opens Google Maps at the marker's point when alternative mapping is switched on, and is
 * hidden otherwise. setData then fills the text from an overlay item and shows the layout again.
 */
package ie.velvinor.lx.overlays;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

import ie.velvinor.lx.feeds.LXFeedManager;

/**
 * A view representing a MapView marker information balloon.
 * <p>
 * The balloon content is inflated from layout/balloon_map_overlay.xml.
 * </p>
 */
public class BalloonOverlayView extends FrameLayout {
    
    private final LinearLayout layout;
    private final TextView title;
    private final TextView snippet;
    
    public BalloonOverlayView(final Context context, int balloonBottomOffset, final GeoPoint point) {
        super(context);
        // The bottom padding holds the balloon content balloonBottomOffset pixels above the bottom
        // edge of this view.
        setPadding(10, 0, 10, balloonBottomOffset);
        
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the inflated views are attached to layout, and layout itself is
        // returned, so v and layout are the same view.
        View v = inflater.inflate(R.layout.balloon_map_overlay, layout);
        
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
        
        ImageView closeImageView = (ImageView) v.findViewById(R.id.close_img_button);
        closeImageView.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Only the inner layout is hidden, not this frame; the next setData call makes it
        		// visible again.
        		layout.setVisibility(View.GONE);
        	}
        });
        
        ImageView googleMapsImageView = (ImageView) v.findViewById(R.id.google_maps_button);
        if(LXFeedManager.useAlternativeMapping){
            googleMapsImageView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// The E6 values are integer microdegrees; the cast before dividing avoids
            		// integer division, so 53349805 becomes 53.349805.
            		String latitude = Double.toString((double)point.getLatitudeE6() / 1000000);
                    String longitude = Double.toString((double)point.getLongitudeE6() / 1000000);
            		
            		// The title shown when tapped goes in parentheses after the coordinates, as
            		// the place label, encoded so its spaces, & or # keep to the query.
            		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=q&q="+latitude+","+longitude+"%20("+Uri.encode(title.getText().toString())+")"));
            		// The constructor's Context is used here, captured when the balloon was built.
            		context.startActivity(mapIntent);
            	}
            });
        }	        
        else{
        	 googleMapsImageView.setVisibility(View.GONE);	        	
        }
        
        
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }
    
    /**
     * Sets the view data from a given overlay item.
     * 
     * @param item The overlay item containing the relevant view data 
     * (title and snippet). 
     */
    public void setData(OverlayItem item) {
        // This undoes an earlier close, so reusing the balloon for another item shows it again.
        layout.setVisibility(VISIBLE);
        // Only a null title hides the view; an empty string still shows an empty TextView.
        if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(GONE);
        }
        if (item.getSnippet() != null) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(item.getSnippet());
        } else {
            snippet.setVisibility(GONE);
        }
    }
}
