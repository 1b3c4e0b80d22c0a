/*
 * Shows a web page full screen inside the app, handing the web view and this screen's feed link
 * key to an InAppBrowserController, which does the loading. createActivity finds the web view
 * before the controller is made. resetContents resets the current controller's feed before a new
 * controller loads the view again.
 */
package ie.velvinor.lx;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import aldalin.mobile.R;

import ie.velvinor.lx.activities.LXActivity;
import ie.velvinor.lx.activities.controllers.InAppBrowserController;

public class InAppBrowserActivity extends LXActivity implements GxObservable {
	private WebView webView; 
	private boolean customTitleSupported;
	private ProgressDialog progressDialog;
	private InAppBrowserController inAppBrowserController;	
	
	public void resetContents() throws Exception {
		inAppBrowserController.resetFeed();		
		initializeModelAndFeed();

	}
	public void createActivity(Bundle savedInstanceState) {
		// Requested before setContentView, as the platform requires.
		customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.inappbrowser_layout);
		// Hides the status bar so the page fills the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		webView = (WebView) findViewById(R.id.webView);
		
		initializeModelAndFeed();
	}
	
	
	
	
	private void initializeModelAndFeed() {
		// Each call replaces the controller, so the one reset in resetContents is dropped right
		// after.
		this.inAppBrowserController = new InAppBrowserController();		
		this.inAppBrowserController.loadWebView(this, this.feedLinkKey, this.webView);		
	}
	public void resumeActivity() {

	}

	public void pauseActivity() {

	}

	public void destroyActivity() {

	}

	public void addGxObservable() {
		activityController.addGxObservable(this.getClass().getSimpleName(), this);
		
	}

	public void removeGxObservable() {
		activityController.removeGxObservable(this.getClass().getSimpleName());		
	}

	public void setPageViewValue() {
		pageViewValue = "/InAppBrowser";
	}

	public boolean createOptionsMenu(Menu menu) {
		return true;
	}

	public  boolean optionsItemSelected(MenuItem menuItem){
		
		// All menu handling goes to the controller.
		return activityController.optionItemSelected(this,menuItem);
	}

}
