package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

// Base class for requests with registered callbacks. If the request fails, onError() is posted to the handler of the
// context.
public abstract class AbstractCallbackRequest<CallbackType> {

	private static final Logger logger = Logger.getLogger(AbstractCallbackRequest.class.getName());
	
	protected final Credentials session;
	protected final ItemLookup itemLookup;
    protected final ServerFactory queue;
	protected final HasHandler context;
    /**
     * A plain list: the same callback may be added twice, and remove drops only its first
     * occurrence.
     */
    protected final List<CallbackType> callbacks;
	protected final String groupId;
	protected final String logKey;


	protected AbstractCallbackRequest(HasHandler context, ServerFactory queue, Credentials session, String groupId, String logKey,
	                                  ItemLookup itemLookup) {

		this.context = context;
        this.queue = queue;
		this.session = session;
		this.groupId = groupId;
		this.logKey = logKey;
		this.itemLookup = itemLookup;
        callbacks = new ArrayList<CallbackType>();
	}

	// Adds a new callback to the callback list.
    public final void addCallback(CallbackType callback) {
        callbacks.add(callback);
	}
    
    // Removes the specified callback.
    public final void removeCallback(CallbackType callback) {
        callbacks.remove(callback);
    }

    // Performs the request; on failure posts onError() to the handler and logs the exception.
    final void execute() {
        // Any exception, including runtime ones, is caught here and not rethrown to the caller.
        try {
            performRequest();
        } catch (Exception e) {
            // onError runs on the handler's thread, not inside execute.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onError();
                }
            });
            logger.log(Level.SEVERE, getLogMessage(), e);
        }
    }

    // Executes the request.
    protected abstract void performRequest() throws JSONException;

    // Returns the handler of the context.
    final Handler getHandler() {
        return context.getHandler();
    }

    // Notifies the listeners about the error of the operation.
    protected abstract void onError();

    // Returns the message logged when the request fails.
    protected abstract String getLogMessage();
}
