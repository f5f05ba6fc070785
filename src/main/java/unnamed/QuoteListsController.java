package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class QuoteListsController {
	
	/**
	 * Number of sources still to report since the last start; the listener fires when it reaches
	 * zero.
	 */
	private int pendingCount;

    /**
     * The first source loader handles the user and super user quote lists.
     */
    private final OnlineQuoteListManager firstSource;

    /**
     * The second source loader handles the user and super user workspaces.
     */
    private final OnlineWorkspaceManager secondSource;

    /**
     * The listener which receives notifications about quote lists loading completion.
     */
    private final Listener listener;

    /**
     * Constructor.
     *
     * @param context the context providing the handler
     * @param queue the global queue to initiate requests
     * @param session the credentials of the requests
     * @param userName the name of the user
     * @param customerId the customer ID of the user to perform request for
     * @param executor the executor passed to the workspace source
     * @param appContext the application context passed to the workspace source
     * @param itemLookup the item lookup passed to both sources
     * @param listener the listener which receives notification when both sources have been loaded
     */
	public QuoteListsController(HasHandler context, ServerFactory queue, Credentials session, String userName,
							   String customerId, Executor executor, QuoteSource appContext, ItemLookup itemLookup, Listener listener) {

		this.listener = listener;
		this.pendingCount = 0;

        final OnlineQuoteListManager.QuoteListsListener callback1 = new OnlineQuoteListManager.QuoteListsListener() {
        	
			@Override
        	public void onListsLoaded(QuoteListRegistry userLists, QuoteListRegistry superUserLists) {
        		onSourceLoaded();
        	}
        };

        firstSource = new OnlineQuoteListManager(context, queue, session, userName, customerId, itemLookup);
        firstSource.addCallback(callback1);
        
        final OnlineWorkspaceManager.WorkspacesListener callback2 = new OnlineWorkspaceManager.WorkspacesListener() {
        	
			@Override
        	public void onWorkspacesUpdated(QuoteListTemplate userWorkspaces, QuoteListTemplate superUserWorkspaces) {
        		onSourceLoaded();
        	}
        };
    	secondSource = new OnlineWorkspaceManager(context, queue, session, executor, userName, customerId,
    			itemLookup, appContext);
        secondSource.addCallback(callback2);
	}

    public OnlineQuoteListManager getFirstSource() {
        return firstSource;
    }

    public OnlineWorkspaceManager getSecondSource() {
        return secondSource;
    }

    public void start() {
    	// The start runs on the handler thread of the first source.
    	final Handler handler = firstSource.getHandler();
    	final Runnable command = new Runnable() {
			
			@Override
			public void run() {
				// Set before either source runs, because a source may report during execute. A
				// start while loading resets the count.
				pendingCount = 2;
				firstSource.execute();
				secondSource.execute();
			}
		};
    	handler.post(command);
    }

    // Notifies the listener once both sources have been loaded.
    private void onSourceLoaded() {
    	pendingCount--;
    	// Fires only at exactly zero, so each source has to report once per start.
    	if (pendingCount == 0) {
    		final QuoteListRegistry firstList = firstSource.getUserLists();
        	// Both registries come from the first source; its super user lists are passed as the
        	// second list.
        	final QuoteListRegistry secondList = firstSource.getSuperUserLists();
    		final QuoteListTemplate firstWorkspace = secondSource.getUserWorkspaces();
    		final QuoteListTemplate secondWorkspace = secondSource.getSuperUserWorkspaces();
    		listener.onLoaded(firstList, secondList, firstWorkspace, secondWorkspace);
    	}
    }

    public interface Listener {

    	void onLoaded(QuoteListRegistry firstList, QuoteListRegistry secondList, QuoteListTemplate firstWorkspace,
				QuoteListTemplate secondWorkspace);
    }
}
