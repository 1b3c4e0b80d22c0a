/*
 * Builds ACTION_SEND intents for offer, share, generic, postcard and forward emails and hands each
 * to a system chooser, so the user picks the mail app and this code never sends mail itself. Each
 * of the five sending methods records an analytics page view just before opening the chooser and
 * another in its catch block, so an exception thrown by startActivity records both. The postcard
 * and forward senders first copy an image resource from the model to a file under external storage
 * and attach it; if that copy throws, they fall back to an HTML-only body. getBase64EncodedImage
 * reads a resource into memory and returns it as Base64 text wrapped at 76 characters.
 */
package ie.velvinor.lx.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import aldalin.mobile.R;

import ie.velvinor.lx.analytics.GoogleAnalyticsTask;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.model.LXModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.iharder.Base64;

public class EmailUtil {
    
    /**
     * Addresses the mail to the exclusive offer's own email address and fills the single format
     * slot in the body string with the offer code; the subject comes straight from resources.
     */
    public static void sendEmailNowEmail(Activity activity, OfferFeed offerFeed) {
    
    	try {
           
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The text/html type goes with a body that Html.fromHtml turns from the HTML resource
            // string into styled text for EXTRA_TEXT.
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ offerFeed.getExclusiveOffer().getEmailAddress()});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.emailNowSubject));
            String body = activity.getString(R.string.emailNowBody);
            body = String.format(body, offerFeed.getExclusiveOffer().getCode());
            Spanned styledBody = Html.fromHtml(body);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
    		
    		// The sent event is recorded before startActivity, so it counts chooser launches, not
    		// delivered mail; if startActivity throws, the catch below also records /EmailFailed.
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailSent", activity.getApplicationContext());
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

        } catch (Exception e) {
        	
        	// Any exception, such as a null offer or location in the feed, is logged and reported
        	// as /EmailFailed instead of reaching the caller.
        	e.printStackTrace();
        	GoogleAnalyticsTask.trackEventPageView().execute("/EmailFailed", activity.getApplicationContext());
        } 
    }
    
    
    /**
     * Sets no recipient, so the user fills in the address in the mail app; the location title
     * serves as the app name in both subject and body.
     */
    public static void sendShareNowEmail(Activity activity, OfferFeed offerFeed) {
	    
    	try {
           
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            String subject = activity.getString(R.string.shareNowEmailSubject);
            String appName = offerFeed.getLocation().getTitle();
            subject = String.format(subject, appName);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            String body = activity.getString(R.string.shareNowEmail);
            String offerCode = offerFeed.getExclusiveOffer().getCode();
            String offerMessage = offerFeed.getExclusiveOffer().getMessage();
            String phoneNumber = offerFeed.getExclusiveOffer().getPhoneNumber();
            String email = offerFeed.getExclusiveOffer().getEmailAddress();
            String webAddress = offerFeed.getLocation().getWebSiteAddress(); 
            // Seven arguments in a fixed order: title, offer message, code, phone, email, web
            // address, title again; the shareNowEmail string must not use more placeholders than
            // this, or String.format throws and /EmailFailed is recorded.
            body = String.format(body, appName, offerMessage, offerCode, phoneNumber, email, webAddress, appName);
            Spanned styledBody = Html.fromHtml(body);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
    		
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailSent", activity.getApplicationContext());
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

        } catch (Exception e) {
        	
        	e.printStackTrace();
        	GoogleAnalyticsTask.trackEventPageView().execute("/EmailFailed", activity.getApplicationContext());
        } 
    }
    
    /**
     * Generic sender: the caller supplies recipient, subject and an HTML body, and categoryName
     * prefixes the analytics path, e.g. "Offers" gives "Offers/EmailSent". A null category becomes
     * an empty string first, so the path is "/EmailSent" rather than "null/EmailSent".
     */
    public static void sendEmail(String to, String subject, String body, Activity activity, String categoryName) {
    
    	try {
    		if(categoryName == null) {
    			categoryName = "";
    		}
           
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            Spanned styledBody = Html.fromHtml(body);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
    		
    		GoogleAnalyticsTask.trackEventPageView().execute(categoryName + "/EmailSent", activity.getApplicationContext());
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

        } catch (Exception e) {
        	
        	e.printStackTrace();
        	GoogleAnalyticsTask.trackEventPageView().execute(categoryName +"/EmailFailed", activity.getApplicationContext());
        } 
    }
    
    /**
     * Attaches the postcard image when it can be stored as a file, otherwise sends an HTML body
     * that carries the image URL instead.
     */
    public static void sendVirtualPostCard(Activity activity, String imageUrl, String locationTitle, String appTitle, LXModel model) {
    	
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	Uri postCardFileUri = null;
    	// The storage step has its own try so a failed copy only leaves the URI null and selects
    	// the fallback branch, rather than aborting the email.
    	try {
    		postCardFileUri = storeImageOnInternalStorage(imageUrl, model, "virtualpostcard.png");
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		// The fallback body takes four arguments (image URL, location title, app title twice),
    		// and the attachment body below takes the same minus the URL; each resource string
    		// must not use more placeholders than it is given.
    		if(postCardFileUri == null) {
    			emailIntent.setType("text/html");
        		String subject = activity.getString(R.string.virtualPostCardSubject);
        		subject = String.format(subject, appTitle);
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        		String body = activity.getString(R.string.virtualPostCardBodyAlternate);	
        		body = String.format(body, imageUrl, locationTitle, appTitle, appTitle);
        		Spanned styledBody = Html.fromHtml(body);
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
    		} else {
    			// image/png with EXTRA_STREAM makes the stored file an attachment, while
    			// EXTRA_TEXT still carries the styled body.
    			emailIntent.setType("image/png");
        		String subject = activity.getString(R.string.virtualPostCardSubject);
        		subject = String.format(subject, appTitle);
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        		String body = activity.getString(R.string.virtualPostCardBody);
        		body = String.format(body, locationTitle, appTitle, appTitle);
        		Spanned styledBody = Html.fromHtml(body);
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
        		emailIntent.putExtra(Intent.EXTRA_STREAM, postCardFileUri);
    		}
    		
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailSent", activity.getApplicationContext());
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    	} catch(Exception e) {
    		e.printStackTrace();
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailFailed", activity.getApplicationContext());
    	}
    }
    
	/**
	 * Same two-branch flow as sendVirtualPostCard, but the subject and body strings take no format
	 * arguments, and its own file name keeps a forwarded image from overwriting the stored
	 * postcard.
	 */
	public static void forwardToAFriend(Activity activity, String imageUrl, String locationTitle, String appTitle, LXModel model) {
    	
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	Uri postCardFileUri = null;
    	try {
    		postCardFileUri = storeImageOnInternalStorage(imageUrl, model, "forwardToAFriend.png");
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		if(postCardFileUri == null) {
    			emailIntent.setType("text/html");
        		String subject = activity.getString(R.string.forwardToAFriendSubject);
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        		String body = activity.getString(R.string.forwardToAFriendBodyAlternate);	
        		Spanned styledBody = Html.fromHtml(body);
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
    		} else {
    			emailIntent.setType("image/png");
        		String subject = activity.getString(R.string.forwardToAFriendSubject);
        		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        		String body = activity.getString(R.string.forwardToAFriendBody);
        		Spanned styledBody = Html.fromHtml(body);
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, styledBody);
        		emailIntent.putExtra(Intent.EXTRA_STREAM, postCardFileUri);
    		}
    		
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailSent", activity.getApplicationContext());
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    	} catch(Exception e) {
    		e.printStackTrace();
    		GoogleAnalyticsTask.trackEventPageView().execute("/EmailFailed", activity.getApplicationContext());
    	}
    }
    
    
    /**
     * Copies the model resource named by imageUrl into a fixed-name file under the external
     * storage directory and returns a file URI to it. Calling again with the same fileName
     * overwrites the previous copy. Exceptions from opening or reading propagate to the caller,
     * which treats them as no attachment; only errors while closing are swallowed here.
     */
    private static Uri storeImageOnInternalStorage(final String imageUrl, final LXModel model, String fileName) throws Exception {
    	
    	File storageDir = new File(Environment.getExternalStorageDirectory(), "Android/data/ie.velvinor.lx/flotsam");
		// mkdirs creates missing parent directories too; if the directory cannot be made, opening
		// the FileOutputStream below throws.
		if(!storageDir.exists()) {
			storageDir.mkdirs();
		}
		
		File imageFile = new File(storageDir, fileName);
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		try {
			fileOutputStream = new FileOutputStream(imageFile);
			inputStream = model.getResourceAsStream(imageUrl);
			byte[] buffer = new byte[8096];
			int readBytes = 0;
			// read returns -1 at end of stream; bytes are copied in chunks of up to 8096, and only
			// the count actually read is written.
			while((readBytes = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, readBytes);
			}
		} finally {
			try {
				if(fileOutputStream != null) {
					fileOutputStream.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return Uri.fromFile(imageFile);
    }	
	
	
	/**
	 * Reads the whole resource into memory one byte at a time, Base64-encodes it, and inserts a
	 * newline after every 76 encoded characters, the Base64 line length used in MIME mail. The
	 * 8096 below is only the buffer's starting capacity; it grows as needed.
	 */
	public static String getBase64EncodedImage(String imageUrl, LXModel model) throws Exception {
		
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			inputStream = model.getResourceAsStream(imageUrl);
			byteArrayOutputStream = new ByteArrayOutputStream(8096);
			int c;
			while ((c = inputStream.read()) != -1) {
				byteArrayOutputStream.write(c);
			}			
			
			String base64EncodedString = Base64.encodeBytes(byteArrayOutputStream.toByteArray());
			
			StringBuilder emailReadyBase64String = new StringBuilder(base64EncodedString);
			
			// Break the encoded text into lines of 76 characters
			boolean go = true;
            // pos is where the next newline goes in the growing builder and moves 77 ahead after
            // each insert, 76 characters plus the newline just added; loopCount is added to the
            // original length to allow for inserted newlines. For 200 encoded characters: 76 <=
            // 201 inserts at 76, 153 <= 202 inserts at 153, 230 <= 203 stops, leaving lines of 76,
            // 76 and 48.
            int pos = 76;
            int yetToLoop = base64EncodedString.length();
            int loopCount = 0;
            while (go) {
                    loopCount++;
                    if (pos <= (yetToLoop + loopCount)) {
                            emailReadyBase64String.insert(pos, "\n");
                            pos += 77;
                    } else {
                            go = false;
                    }
            }
			
			return emailReadyBase64String.toString();			
		} finally {
			// Streams are closed even when encoding throws, and the exception still reaches the
			// caller.
			if(inputStream != null) {
				inputStream.close();
			}
			if(byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}
}
