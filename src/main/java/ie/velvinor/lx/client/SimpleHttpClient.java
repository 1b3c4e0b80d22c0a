package ie.velvinor.lx.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * For the given service request, posts a simple HTTP get,
 * and returns the response stream for further processing.
 */
public class SimpleHttpClient {
	
	// the HTTP client to use for GET
	public static HttpClient client;
		
	private static final String TAG = "SimpleHttpClient";
	
	/**
	 * There is one shared instance, created lazily by createSimpleHttpClient; the static client is
	 * reassigned whenever the constructor runs.
	 */
	private static SimpleHttpClient instance;

	private SimpleHttpClient(){
		client = createHttpClient();
	}

	/**
	 * Executes an HTTP GET to the service endpoint.
	 *
	 * @return InputStream the response stream of the request
	 * @throws Exception 
	 */
	public InputStream streamHttpGet(String url) throws Exception{

		HttpGet httpGet = new HttpGet();

		InputStream inputStream = null;

		HttpEntity entity = null;

		boolean consumeEntity = false;
		// A failure is retried once with a new HttpGet, because an aborted request cannot be
		// executed again. A second failure is rethrown to the caller.
		try{
		   Log.i(TAG, "Executing request for " + url);
		   inputStream = doExecuteRequest(url, httpGet, entity);
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e(TAG,"Error occurred executing request for " + url + 
							". Cause: " + e.getMessage());
			Log.e(TAG,"Aborting request and retrying for " + url);
		    httpGet.abort();
		    // just retry once
		    try{
		    	HttpGet tryAgainHttpGet = new HttpGet();
		    	entity = null;	    	
		    	inputStream = doExecuteRequest(url, tryAgainHttpGet, entity);
		    }
			catch(Exception e2){
				e2.printStackTrace();
				Log.e(TAG,"Failed on second attempt to execute request for " + url + 
						". Cause: " + e.getMessage());
				Log.e(TAG,"Aborting request and throwing up exception for " + url);
			    throw e2;
			}
		    
		}
		finally {
            if (consumeEntity){
                 entity.consumeContent();
            }
		}
		
		// Null here means a non-200 status, so callers must check for null before reading.
		if (inputStream == null){
			Log.e(TAG,"Empty or null stream returned for " + url);
		}
		
		return inputStream;
	}

    /**
     * Actually does the work of executing the http get and constructing the stream.
     * 
     * @param url
     * @param get
     * @param entity
     * @return
     * @throws Exception
     */
    private InputStream doExecuteRequest(String url, HttpGet get,
                                        HttpEntity entity) throws Exception {
       // set uri for request             
       get.setURI(new URI(url));
       // execute request on the resource
       HttpResponse response = execute(get);
       
       Log.d("<<<=== SimpleHttpClient ===>>>", get.getURI().getPath()+"?"+get.getURI().getQuery());
       
       // 200 = success, anything else and we have trouble
      int statusCode = response.getStatusLine().getStatusCode();
      InputStream is = null;
      if (statusCode != 200) {
          Log.w(TAG,"Error " + statusCode + " while executing request for " + url);
          // releases the connection, or the pool runs dry after a few errors
          EntityUtils.consume(response.getEntity());
      }
      else{
          Log.i(TAG,"Success " + statusCode + " while executing request for " + url);
          entity = response.getEntity();
          // BufferedHttpEntity copies the whole body into memory, so the returned stream stays
          // readable after the connection goes back to the pool.
          BufferedHttpEntity bufEntity = new BufferedHttpEntity(entity);
          is = bufEntity.getContent();
      }  
      
      return is;
    }
    
    /**
     * Downloads the bitmap at the given URL.
     * 
     * @param url
     * 			Url for the bitmap
     * @return
     * 			the bitmap in question or null if not available
     */
    public Bitmap downloadBitmap(String url) {    		
        // Returns null on a non-200 status or on any exception, including a bad url or a decode
        // failure.
        HttpGet getRequest = new HttpGet(url);
        try {
        	HttpResponse response = client.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                Log.w(TAG,"Error " + statusCode + " while retrieving bitmap from " + url); 
                // gives the connection back to the pool
                EntityUtils.consume(response.getEntity());
                return null;
            }
            
            Log.i(TAG,"Success " + statusCode + " while retrieving bitmap from " + url);
            
            HttpEntity entity = response.getEntity();
            
            HttpEntity bufEntity = new BufferedHttpEntity(entity);
            
            Bitmap bitmap = null;
            if (entity != null) {
                try {
                    // The decode reads the buffered copy. consumeContent then releases the
                    // connection even if decoding throws.
                    bitmap = BitmapFactory.decodeStream(bufEntity.getContent());
                }
                finally {
                    entity.consumeContent();
                }
             }
             return bitmap;
        } catch (Exception e) {
            getRequest.abort();
            Log.w(TAG, "Error while retrieving bitmap from " + url, e);
        } 
        return null;
    }

    /**
     * This is lazy, unsynchronised initialisation; every caller gets the same instance and the
     * same pooled client.
     */
    public static SimpleHttpClient createSimpleHttpClient(){
        if(instance == null){
            instance = new SimpleHttpClient();
        }
        return instance;
    }
	
	private HttpResponse execute(HttpGet httpGet) throws Exception{
            return client.execute(httpGet);
	}

	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params,
				HTTP.DEFAULT_CONTENT_CHARSET);
		// Expect: 100-continue only affects requests with a body, so it has no effect on the GETs
		// sent here.
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Connecting gives up after 5 s, and reading waits up to 20 s between packets.
        // connection timeout
		HttpConnectionParams.setConnectionTimeout(params, 5000);
        // socket read timeout
		HttpConnectionParams.setSoTimeout(params, 20000);
		// At most 5 pooled connections are shared across threads by the thread-safe manager.
		// Further requests wait for one to be released.
		ConnManagerParams.setMaxTotalConnections(params, 5);

		// register standard protocols
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only http on 80 and https on 443 are registered, so any other scheme in a url fails at
		// execute.
		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(clientConnectionManager, params);
	}

}
