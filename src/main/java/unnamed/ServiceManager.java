package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the use of the different services used by the application.
 */
public abstract class ServiceManager {
	private static final Logger LOG = Logger.getLogger(ServiceManager.class.getName());

	private QuoteMonitor service;

	private final Executor executor;
	private final AppSettings callbacks;

	/**
	 * Each slot holds at most one entry, and a new set replaces the previous one.
	 */
	private Pair<Class<?>, QuoteView> handlerEntry;
	private Pair<Class<?>, WorkspaceBase> uiHandlerEntry;

	/**
	 * Application login information
	 */
	private CurrencyConverter loginRecord;

	protected ServiceManager(Executor executor, AppSettings callbacks) {
		this.executor = executor;
		this.callbacks = callbacks;
	}

	/**
	 * Method used to create a connection
	 * 
	 * @param context
	 *            The context to create the connection from.
	 * @param connectionName
	 *            The name of the connection to create.
	 * @param codeMap
	 *            The code map for the connection.
	 * @return The newly created connection group.
	 */
	public WorkspaceGroup createConnection(final Context context, final String connectionName, final CodeMap codeMap) {
		// Retrieve the current connection's settings and the application's
		// settings.
		UserAccount conn = getConnectionSettings();
		FeedManager session = getAccountSettings();
		String quotesUrl = session.getSettings().getDateFormat();
		String countryCode = conn.getIsoCountryCode();
		String username = conn.getEmailValue();

		// Create the store that will hold the connection's information and The
		// first connection group.
		QuoteListSaver store = new QuoteListSaver(context, username);

		QuoteGroup group = WorkspaceBase.createWorkspace(store.uniqueWorkspaceName(connectionName, false, session), true, quotesUrl, countryCode, session, codeMap);
		group.setCaption(connectionName);
		Workspace workspace = new Workspace(group, true);
		WorkspaceGroup workspacesGroup = new WorkspaceGroup(workspace);

		return workspacesGroup;
	}

	public final void setHandler(Class<?> key, QuoteView handler) {
		handlerEntry = new Pair<Class<?>, QuoteView>(key, handler);
	}

	/**
	 * Store the UI handler
	 * 
	 * @param key
	 * @param handler
	 */
	public final void setUiHandler(Class<?> key, WorkspaceBase handler) {
		uiHandlerEntry = new Pair<Class<?>, WorkspaceBase>(key, handler);
	}

	/**
	 * Hands the handler over only when the key is the same Class object, and empties the slot. Any
	 * other key returns null and keeps the entry.
	 */
	public final WorkspaceBase takeUiHandler(Class<?> key) {
		Pair<Class<?>, WorkspaceBase> entry = null;

		if (uiHandlerEntry != null && uiHandlerEntry.getKey() == key) {
			entry = uiHandlerEntry;
			uiHandlerEntry = null;
		}

		return entry != null ? entry.getValue() : null;
	}

	public final QuoteView takeHandler(Class<?> key) {
		Pair<Class<?>, QuoteView> entry = null;

		if (handlerEntry != null && handlerEntry.getKey() == key) {
			entry = handlerEntry;
			handlerEntry = null;
		}

		return entry != null ? entry.getValue() : null;
	}

	/**
	 * Retrieves the login session information which contains user credentials.
	 */
	public UserAccount getConnectionSettings() {
		return AppContext.getInstance().getDataSource();
	}

	/**
	 * Retrieves the current session information.
	 */
	public FeedManager getAccountSettings() {
		return AppContext.getInstance().getSession();
	}

	/**
	 * Retrieves the state of the current login.
	 */
	public final ServerFactory getLoginState() {
		return ServerFactory.getInstance();
	}

	/**
	 * @return the service
	 */
	public QuoteMonitor getServiceWrapper() {
		return service;
	}

	/**
	 * @param source
	 */
	public void setServiceSource(ItemFilter source) {
		// Each call wraps the source in a new QuoteMonitor, replacing the previous one.
		this.service = new QuoteMonitor(source);
	}

	/**
	 * Retrieves logged in user information
	 */
	public CurrencyConverter getLoginRecord() {
		return loginRecord;
	}

	/**
	 * Stores the logged in key
	 * 
	 * @param loginRecord
	 */
	public void setLoginRecord(CurrencyConverter loginRecord) {
		this.loginRecord = loginRecord;
	}

	/**
	 * Starts the SWS services on the executor when there is an account to
	 * start them for.
	 * 
	 * @param context
	 * @param startArgs
	 * @return whether the services were started
	 */
	public final boolean startServices(final Context context, final GroupSettings startArgs) {
		boolean result = false;
		final UserAccount account = getConnectionSettings();

		// Without a connectable state and an account with an email, nothing runs and false is
		// returned.
		if (getLoginState().isIdle() && account != null && account.getEmailValue() != null) {

			// Create the task to be runned.
			final ServiceStartTask startTask = new ServiceStartTask(context, startArgs) {
				@Override
				protected void startTask(RunState args, Context context, GroupSettings startArgs) throws Exception {
					runServices(args, context, startArgs);
				}
			};

			// Run the start task with the provided executor.
			executor.execute(startTask);
			// True means the task was queued, not that the services started. Failures in the task
			// are only logged.
			result = true;
		}
		return result;
	}

	/**
	 * Stops the SWS services
	 * 
	 * @param context
	 */
	public final void stopServices(final Context context, final boolean forwardSettings) {
		final ServiceStopTask stopTask = new ServiceStopTask(context, forwardSettings) {
			@Override
			protected void stopTask(RunState args, boolean forwardSettings) {
				stopAllServices(args, forwardSettings);
			}
		};

		// Run the stop task with the provided executor.
		executor.execute(stopTask);
	}

	/**
	 * Runs the SWS services
	 * 
	 * @param args
	 * @param context
	 * @param parameters
	 * @throws Exception
	 */
	protected void runServices(final RunState args, final Context context, final  GroupSettings parameters)
			throws Exception {
		final UserAccount connectionSettings = getConnectionSettings();

		// Preferences are per user. Through startServices, the email is known to be non-null here.
		SharedPreferences sharedPreferences = QuoteListSaver.getPreferencesFor(context, connectionSettings.getEmailValue());
		final CommunicationRequester communicationRequester = new CommunicationRequester(sharedPreferences, executor, parameters, getServiceName());
		communicationRequester.requestSync(null, callbacks);
	}

	/**
	 * Stops all the SWS services
	 * 
	 * @param args
	 * @param forwardSettings
	 */
	public void stopAllServices(final RunState args, final boolean forwardSettings) {
		AppNavigator.setActive(false);

		// Cancel any active pending alert data retrieval request
		getLoginState().applyValues(BaseApplication.pendingAlertId,
				BaseApplication.pendingPriceAlertId);
		AlternateServerFactory.getInstance().applyValues(
				BaseApplication.pendingAlertId,
				BaseApplication.pendingPriceAlertId);

		// Clean the alert export variables
		BaseApplication.pendingAlertId = -1;
		BaseApplication.pendingPriceAlertId = -1;

		// Make sure the blocks that didn't get fetches are stamped as fetched.
		CalendarManager.getInstance().stampUnfetchedBlocks();

	}

	public abstract ItemFilter getItemFilter();

	/**
	 * Retrieves all alerts for the specified key
	 * 
	 * @param key
	 */
	public ArrayList<QuoteAlert> getPendingItems(String key) {
		// This base returns null rather than an empty list.
		return null;
	}

	/**
	 * Retrieves the name of the service
	 */
	public abstract String getServiceName();

	/**
	 * {@link Runnable} to use when doing a start task.
	 * 
	 * 
	 */
	static abstract class ServiceStartTask extends ExclusiveTask {

		private final Context context;
		private final GroupSettings startArgs;

		/**
		 * Public constructor for creating the start task.
		 * 
		 * @param context
		 *            Context to perform the CommunicationRequester to start
		 *            communication from.
		 * @param startArgs
		 *            GroupArguments for starting communications
		 */
		public ServiceStartTask(Context context, GroupSettings startArgs) {
			this.context = context;
			this.startArgs = startArgs;
		}

		/**
		 * Actually runs the start task using the arguments and context this
		 * {@link Runnable} wraps.
		 * 
		 * @param args
		 * @param context
		 * @param startArgs
		 * @throws Exception
		 */
		protected abstract void startTask(RunState args, Context context, GroupSettings startArgs)
				throws Exception;

		@Override
		protected void execute() {
			try {
				startTask(this, context, startArgs);
			} catch (Exception exception) {
				// Exceptions are logged and not rethrown, so the executor never sees them.
				LOG.log(Level.SEVERE, "Exception while starting the SWS services.", exception);
			}
		}

	}

	/**
	 * Runnable to use when doing a stop task.
	 * 
	 * 
	 */
	abstract class ServiceStopTask extends ExclusiveTask {

		private final Context context;
		private final boolean forwardSettings;

		public ServiceStopTask(Context context, boolean forwardSettings) {
			this.context = context;
			this.forwardSettings = forwardSettings;
		}

		/**
		 * Actually runs the stop task using the provided {@link RunState}
		 * ...
		 * 
		 * @param args
		 * @param forwardSettings
		 */
		protected abstract void stopTask(RunState args, boolean forwardSettings);

		@Override
		protected final void execute() {
			try {
				stopTask(this, forwardSettings);
				// Statistics update only when stopTask completes without throwing.
				BaseApplication.statistics.update(context);

			} catch (Exception exception) {
				LOG.log(Level.SEVERE, "Exception while stoping the SWS services.", exception);
			}

		}

	}
}
