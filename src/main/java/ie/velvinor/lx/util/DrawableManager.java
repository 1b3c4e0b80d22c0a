/*
 * Loads images by URL through three tiers: an in-memory map of soft references, files on internal
 * storage via CacheUtils, and an HTTP download. The three fetch methods share one map keyed by URL
 * alone, so whichever method first caches a URL decides what later calls get from memory. The
 * scaled and thumbnail variants resize only freshly downloaded bitmaps, so stored files are
 * already at their final size. With persistOnDisk false, those two variants skip both cache reads
 * and the storage write but still put the result in the map.
 */
package ie.velvinor.lx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import ie.velvinor.lx.client.SimpleHttpClient;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class DrawableManager {

	/**
	 * Created on the first getInstance call and held in a static field, so the map lives as long
	 * as the class.
	 */
	private static DrawableManager drawableManager;
	private DrawableManager(){

	}
	private static final String TAG = "DrawableManager";
	/**
	 * Soft references let the garbage collector reclaim drawables when memory runs low. A cleared
	 * entry is removed on its next lookup and the image is reloaded.
	 */
	private final Map<String, SoftReference<Drawable>> drawableMap = new HashMap<String, SoftReference<Drawable>>();

	public static DrawableManager getInstance(){
		if(drawableManager == null){
			drawableManager = new DrawableManager();			
		}
		return drawableManager;
	}
	public Drawable fetchDrawable(String urlString, Context context) throws Exception {
		System.gc();
		Drawable drawable = null;
		if (drawableMap.containsKey(urlString)) {
			Log.i(TAG, "Cache hit in fetchDrawable for "+urlString);
			SoftReference<Drawable> softReference = drawableMap.get(urlString);
			drawable = softReference.get();
			if(drawable == null){
				drawableMap.remove(urlString);
			}			
		}
		if(drawable == null){
			Log.i(TAG, "Cache miss in fetchDrawable for "+urlString);	
			Bitmap drawableBitmap = null;
			try {
				Log.i(TAG, "Attempting read from storage for "+urlString);
				// A storage read that throws is logged and handled like a miss, falling through to
				// the download.
				drawableBitmap =  CacheUtils.readImageFromInternalStorage(urlString, context);
			} catch (Exception e1) {
				Log.e(TAG, "Failed to load image from storage "+e1.getMessage());
			}
			if (drawableBitmap == null){
				Log.i(TAG, "Failed to read from storage for "+urlString);	
				// Download errors are not caught here and propagate to the caller. A downloaded
				// bitmap is written to storage before use.
				drawableBitmap = getBitMap(urlString);	
				if(drawableBitmap != null) {
					CacheUtils.storeImageOnInternalStorage(drawableBitmap, urlString, context);
				}
			}

			if (drawableBitmap != null) {
				// If wrapping the bitmap runs out of memory, the error is printed, nothing is
				// cached and null is returned.
				try{
					drawable = new BitmapDrawable(drawableBitmap);
					drawableMap.put(urlString, new SoftReference<Drawable>(drawable));
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}	
			} else {
				Log.w(TAG, "Something has gone seriously wrong loading image "+urlString);
			}
		}
		return drawable;
	}

	/**
	 * A new client is created for every download.
	 */
	private static Bitmap getBitMap(String urlString) throws Exception {
		SimpleHttpClient httpClient = SimpleHttpClient.createSimpleHttpClient();
		return httpClient.downloadBitmap(urlString);
	}

	public Drawable fetchAndScaleDrawable(String urlString, Context context, DisplayMetrics displayMetrics, boolean persistOnDisk) throws Exception {
		System.gc();
		Drawable drawable = null;
		// The memory lookup happens only when persistOnDisk is true, yet the result goes into the
		// map either way.
		if (persistOnDisk && drawableMap.containsKey(urlString)) {
			Log.i(TAG, "Cache hit in fetchDrawable for "+urlString);
			SoftReference<Drawable> softReference = drawableMap.get(urlString);
			drawable = softReference.get();
			if(drawable == null){
				drawableMap.remove(urlString);
			}			
		}
		if(drawable == null){
			Log.i(TAG, "Cache miss in fetchDrawable for "+urlString);	
			Bitmap drawableBitmap = null;
			if(persistOnDisk){
				try {
					Log.i(TAG, "Attempting read from storage for "+urlString);
					drawableBitmap =  CacheUtils.readImageFromInternalStorage(urlString, context);
				} catch (Exception e1) {
					Log.e(TAG, "Failed to load image from storage "+e1.getMessage());
				}
			}
			if (drawableBitmap == null){
				Log.i(TAG, "Failed to read from storage for "+urlString);	
				drawableBitmap = getBitMap(urlString);
				// scale freshly downloaded images by the screen density
				if(drawableBitmap != null) drawableBitmap = resize(drawableBitmap, displayMetrics);
				// Only the resized bitmap is stored, so a later storage read returns it already
				// scaled and it is not scaled again.
				if (persistOnDisk && drawableBitmap != null) {
					CacheUtils.storeImageOnInternalStorage(drawableBitmap, urlString, context);
				}
			}

			if (drawableBitmap != null) {
				try{
					drawable = new BitmapDrawable(drawableBitmap);
					((BitmapDrawable)drawable).setTargetDensity(displayMetrics);
					drawableMap.put(urlString, new SoftReference<Drawable>(drawable));
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}	
			} else {
				Log.w(TAG, "Something has gone seriously wrong loading image "+urlString);
			}
		}
			
		
		return drawable;
	}
	/**
	 * Scales both sides by the display density with filtering; for example, 100 by 50 pixels at
	 * density 1.5 becomes 150 by 75. The input bitmap is recycled, so callers must use only the
	 * returned one.
	 */
	private static Bitmap resize(Bitmap origBitMap, DisplayMetrics  displayMetrics) throws Exception{
		int width = origBitMap.getWidth();
		int height = origBitMap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(displayMetrics.density,displayMetrics.density);
		Bitmap resizedBitmap = Bitmap.createBitmap(origBitMap, 0, 0, width, height, matrix, true);
		origBitMap.recycle();
		System.gc();
		return resizedBitmap;
	}


	/**
	 * Maps two known source widths to fixed thumbnail sizes, ignoring the source height. Width 216
	 * becomes 96 by 64, or 64 by 43 on a screen exactly 320 wide and 480 high; width 144 becomes
	 * 64 by 96, or 43 by 64 on that screen. Other widths go to createScaledBitmap at their own
	 * size. The input bitmap is recycled.
	 */
	private static Bitmap resizeThumbnail(Bitmap origBitmap, DisplayMetrics  displayMetrics){
		int height = origBitmap.getHeight();
		int width = origBitmap.getWidth();
		if(width == 216 ){
			if(displayMetrics.heightPixels ==480 && displayMetrics.widthPixels == 320){
				width = 64;
				height = 43;
			}else{
				width = 96;
				height = 64;
			}
		}else if(width == 144){
			if(displayMetrics.heightPixels ==480 && displayMetrics.widthPixels == 320){
				width = 43;
				height = 64;
			}else{
				width = 64;
				height = 96;
			}
		}		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(origBitmap, width, height, false);
		origBitmap.recycle();
		System.gc();
		return resizedBitmap;
	}

	/** 
	 * Fetches a thumbnail, invoking a http call if it's not already cached. A downloaded image is resized
	 * to the thumbnail size for the screen before being cached. Different thumbnail sizes are assumed
	 * to be served from different URLs.
	 */
	public Drawable fetchThumbnailDrawable(String urlString, Context context, DisplayMetrics  displayMetrics, boolean persistOnDisk) throws Exception {
		System.gc();
		Drawable drawable = null;
		// Same rule as fetchAndScaleDrawable: memory and storage are consulted only when
		// persistOnDisk is true.
		if (persistOnDisk && drawableMap.containsKey(urlString)) {
			Log.i(TAG, "Cache hit in fetchDrawable for "+urlString);
			SoftReference<Drawable> softReference = drawableMap.get(urlString);
			drawable = softReference.get();
			if(drawable == null){
				drawableMap.remove(urlString);
			}			
		}
		if(drawable == null){
			Log.i(TAG, "Cache miss in fetchDrawable for "+urlString);	
			Bitmap drawableBitmap = null;
			if(persistOnDisk){
				try {
					Log.i(TAG, "Attempting read from storage for "+urlString);
					drawableBitmap =  CacheUtils.readImageFromInternalStorage(urlString, context);
				} catch (Exception e1) {
					Log.e(TAG, "Failed to load image from storage "+e1.getMessage());
				}
			}
			if (drawableBitmap == null){
				Log.i(TAG, "Failed to read from storage for "+urlString);	
				drawableBitmap = getBitMap(urlString);
				// Thumbnail sizing applies only to downloads, so a file read from storage is used
				// as stored.
				if(drawableBitmap != null) drawableBitmap = resizeThumbnail(drawableBitmap, displayMetrics);
				if (persistOnDisk && drawableBitmap != null) {
					CacheUtils.storeImageOnInternalStorage(drawableBitmap, urlString, context);
				}
			}

			if (drawableBitmap != null) {
				// As in the other fetch methods, an OutOfMemoryError here leaves the result null
				// and uncached.
				try{
					drawable = new BitmapDrawable(drawableBitmap);
					((BitmapDrawable)drawable).setTargetDensity(displayMetrics);
					drawableMap.put(urlString, new SoftReference<Drawable>(drawable));
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}	
			} else {
				Log.w(TAG, "Something has gone seriously wrong loading image "+urlString);
			}
		}
		// Null when storage and download both yielded nothing or memory ran out while wrapping the
		// bitmap.
		return drawable;
	}
}
