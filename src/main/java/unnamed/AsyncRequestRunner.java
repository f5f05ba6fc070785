/*
 * Runs a request through the held AccessToken on a new background thread, passes the raw response
 * to AppDataManager.handleResponse, and then reports the result to a RequestCallback. Each caught
 * exception type is routed to its own onError overload, and every callback runs on the worker
 * thread, not the caller's.
 */
package unnamed;

import android.os.Bundle;

import com.veldefen.api.share.facebook.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class AsyncRequestRunner {

	AccessToken session;
	
	public interface RequestCallback {
		public void onSuccess(String response, Object state);
		public void onError(FileNotFoundException e, Object state);
		public void onError(MalformedURLException e, Object state);
		public void onError(IOException e, Object state);
		public void onError(FacebookError e, Object state);
		public void onError(JSONException e, Object state);
	}
	
	public AsyncRequestRunner(AccessToken session) {
		this.session = session;
	}
	
	/**
	 * Returns at once; each call starts its own thread. The callback must be non-null, and state
	 * is handed back untouched so the caller can match replies to requests.
	 */
	public void executeAsync(final String path, 
			final Bundle parameters, 
			final String httpMethod,
			final RequestCallback callback, final Object state) {
		new Thread() {
            @Override public void run() {
            	try {
            		// If request or handleResponse throws one of the caught types, onSuccess is
            		// skipped. FileNotFoundException and MalformedURLException are caught before
            		// IOException because they are its subclasses. Unchecked exceptions end the
            		// thread with no callback.
            		String response = session.request(path, parameters, httpMethod);
            		AppDataManager.handleResponse(response);
	            	callback.onSuccess(response, state);
            	} catch (FileNotFoundException e) {
            		callback.onError(e, state);
	            } catch (MalformedURLException e) {
	            	callback.onError(e, state);
	            } catch (IOException e) {
	            	callback.onError(e, state);
	            } catch (JSONException e) {
	            	callback.onError(e, state);
	            } catch (FacebookError e) {
	            	callback.onError(e, state);
	            }
            }
		}.start();
	}
}
