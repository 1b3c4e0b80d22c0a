/*
 * Loads drawables off the calling thread: one lazily created instance owns a pool fixed at three
 * threads over an unbounded queue, so at most three loads run at once and the rest wait. Each task
 * fetches the drawable from DrawableManager and sends it to the caller's handler as the message
 * object; if fetching throws, the error is logged and no message is sent. shutdown stops new
 * tasks, after which awaitTermination waits up to 60 seconds for queued ones.
 */
package ie.velvinor.lx.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoaderExecutor {
	
	private static ThreadPoolExecutor threadPoolExecutor;
	private static ImageLoaderExecutor imageLoaderExecutor;
	private static LinkedBlockingQueue blockingQueue = new LinkedBlockingQueue();
	
	
	private ImageLoaderExecutor() {
		threadPoolExecutor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, blockingQueue);
	}
	
	/**
	 * Synchronized so concurrent first calls create only one pool.
	 */
	public synchronized static ImageLoaderExecutor getInstance() {
		if(imageLoaderExecutor == null) {
			imageLoaderExecutor = new ImageLoaderExecutor();
		}
		return imageLoaderExecutor;
	}
	
	public void execute(String imageUrl, Handler imageLoadHandler, Context context) {
		ImageLoaderTask imageLoaderTask = new ImageLoaderTask(imageUrl, imageLoadHandler, context);
		threadPoolExecutor.execute(imageLoaderTask);
	}
	
	public boolean awaitTermination() throws InterruptedException {
		return threadPoolExecutor.awaitTermination(60, TimeUnit.SECONDS);
	}
	
	public void shutdown() {
		threadPoolExecutor.shutdown();
	}
	
	class ImageLoaderTask implements Runnable {
		
		private Handler handler;
		private String imageUrl;
		private Context context;
		
		public ImageLoaderTask(String imageUrl, Handler handler, Context context) {
			this.handler = handler;
			this.imageUrl = imageUrl;
			this.context = context;
		}
		
		public void run() {
			try {
				Drawable d = DrawableManager.getInstance().fetchDrawable(imageUrl, context);
				Message msg = new Message();
				msg.obj = d;						
				handler.sendMessage(msg);
			} catch (Exception e) {
    				e.printStackTrace();
			}
		}
	}	
}
