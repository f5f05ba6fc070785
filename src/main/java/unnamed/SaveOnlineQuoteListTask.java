package unnamed;

import android.app.Activity;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the instruments of an online quote list to the server.
 * 
 */
public class SaveOnlineQuoteListTask extends ProgressAsyncTask {

	/*** REFERENCES *****/

	private final OnlineQuoteList preferenceItem;
	private final ItemLookup fidResolver;
	private final String userName;
	private final int changeFlags;

	/*** FIELDS *****/

	private Exception failure;
	private Gate latch;

	private Boolean hasError;
	private final Runnable onDone;

	/*** OPERATIONS *****/

	public SaveOnlineQuoteListTask(Activity activity, int changeFlags, String userName, OnlineQuoteList pref, Runnable onDone,
			ItemLookup fidResolver) {
		super(activity);
		this.changeFlags = changeFlags;
		this.preferenceItem = pref;
		this.userName = userName;
		this.onDone = onDone;
		this.fidResolver = fidResolver;
	}

	@Override
	public void onFinished(Exception e, Object result) {
		onTaskFinished(e, (Void) result);
	}

	protected void onTaskFinished(Exception e, Void result) {
		// Base handling runs first, then the error check, then onDone, whatever the outcome.
		super.onFinished(e, result);

		// Failure, no answer, or an error reported by the server.
		if (e != null || hasError == null || hasError) {
			// hasError is still null when handleEvent opened the gate without a parsed reply, so
			// that case also shows the toast.
			showErrorToast();
		}

		// Runs on success and on failure alike.
		if (onDone != null) {
			onDone.run();
		}
	}

	protected AbstractCommonApplication getCommonApplication() {
		return (AbstractCommonApplication) activity.getApplication();
	}

	@Override
	protected BaseApplication getBaseApplication() {
		return getCommonApplication();
	}

	@Override
	public final String getTaskName() {
		return "Exception while saving the online quote list instruments.";
	}

	@Override
	public Object doInBackground(RunState runState) throws Exception {
		return saveQuoteList(runState);
	}

	protected final Void saveQuoteList(RunState runState) throws Exception {
		try {
			// A new gate is made per call. This thread waits on it until either handler callback
			// opens it.
			latch = new Gate(false);
			JSONObject req = buildRequest();

			KeyValueHandler handler = new KeyValueHandler() {

				@Override
				public void handleEvent(int cmd, byte msg) {
					latch.open();
				}

				@Override
				public void handle(KeyValueResponse rsp) {
					try {
						JSONObject jo = new JSONObject(rsp.getKey());
						String d = jo.getString("error");
						// Only "true", in any case, counts as an error. A missing key or
						// unparsable text throws instead and lands in failure.
						hasError = d.equalsIgnoreCase("true");
					} catch (Exception ex) {
						failure = ex;
					} finally {
						latch.open();
					}
				}
			};
			sendRequest(req, handler);
			latch.await();
			// The handler cannot throw into this method, so its exception is carried in failure
			// and rethrown here after the wait.
			if (failure != null) {
				throw failure;
			}
		} finally {
			// Notify the tab even when the request failed.
			FlagDispatcher.getInstance().notifyFlags(changeFlags);
		}

		return null;
	}

	private void sendRequest(JSONObject request, KeyValueHandler onComplete) {
		String domainId = getCommonApplication().getTitle();
		// The request JSON, a pipe, then the application title, e.g. {...}|Title.
		String message = request.toString() + "|" + domainId;
		ServerFactory sf = ServerFactory.getInstance();
		sf.indexOfKeyWith(message, onComplete);
		sf.close();
	}

	private JSONObject buildRequest() throws JSONException {
		CodeMap codes = getCommonApplication().getFieldCodes();
		QuoteProvider prefContainer = preferenceItem.getContainer();

		List<OnlineQuoteList> prefItems = prefContainer.getItems();

		// Updating quote list instruments.
		JSONArray ary1 = new JSONArray();
		// This loop and the next walk prefItems in the same order, so Mask, Symbols and Cur
		// entries at one index describe the same item.
		for (int i = 0; i < prefItems.size(); ++i) {
			OnlineQuoteList qlWs = prefItems.get(i);
			ary1.put(buildInstrumentArray(qlWs, qlWs.getBaseFieldIndex(), codes, fidResolver));
		}

		// Updating quote list instrument references.
		JSONArray ary2 = new JSONArray();
		JSONArray ary3 = new JSONArray();
		for (int i = 0; i < prefItems.size(); ++i) {
			WorkspaceBase wb = prefItems.get(i);
			ary2.put(buildCurrencyArray(wb));

			QuoteBook group = wb.getChanges();
			String k = group.getCurrency();
			// Blank names become "", so Cur keeps exactly one entry per item.
			if (StringUtils.isBlank(k)) {
				k = "";
			}
			ary3.put(k);
		}

		// Storing updated instruments/references (workspace data).
		JSONObject dat = buildQuotePayload(ary1, ary2, ary3);

		// Setting up the complete request.
		JSONObject reqc = new JSONObject();
		reqc.put("androidSaveQuoteList", Long.toString(System.currentTimeMillis()));
		reqc.put("req_type", 22);
		reqc.put("user_name", userName);
		reqc.put("pref_type", "MMQL");
		reqc.put("pref_name", prefContainer.getId());
		reqc.put("pref_id", prefContainer.getName());
		reqc.put("pref_data", dat);
		return reqc;
	}

	public static JSONObject buildQuotePayload(JSONArray mask, JSONArray symbols, JSONArray hideSc) throws JSONException {
		JSONObject json = new JSONObject();
		// Keys differ from parameter names: hideSc goes to Cur, symbols to Symbols, mask to Mask.
		// HideSC is always 0.
		json.put("HideSC", 0);
		json.put("Cur", hideSc);
		json.put("Mask", mask);
		json.put("Symbols", symbols);
		return json;
	}

	/**
	 * Builds an array entry per quote list instrument.
	 * 
	 * @param qlWs
	 *            the group object, which wraps up the workspace. Symbols in this
	 *            workspace are saved to the array entry.
	 * @param pos
	 *            index, where the base field entry should be inserted.
	 * @param codes
	 *            field code resolver.
	 *            
	 * @return array entry
	 */
	public static JSONArray buildInstrumentArray(WorkspaceBase qlWs, Integer pos, CodeMap codes, ItemLookup lookup) throws JSONException {
		// Every array starts with the same fixed FID entry of width 20, ahead of the workspace
		// fields.
		JSONArray symbolMask = new JSONArray();
		// Setting up instrument symbol reference.
		symbolMask.put(buildFidWidth(1000001, 20));

		ItemList<ItemDescriptor> l1 = qlWs.getBasicWorkspace().getQuotesTable();
		for (int i = 0; i < l1.size(); ++i) {
			// The base field goes just before the field at index pos. With pos 2 and fields A, B,
			// C this gives fixed, A, B, base, C. A null pos or one at or past the size adds no
			// base entry.
			if (pos != null && pos.intValue() == i) {
				ItemDescriptor base = lookup.getItem(codes.getBaseCode());
				symbolMask.put(buildInstrumentEntry(base, codes));
			}

			ItemDescriptor sym = l1.get(i);
			symbolMask.put(buildInstrumentEntry(sym, codes));
		}

		return symbolMask;
	}

	/**
	 * Builds an array entry per quote list instrument currency reference.
	 * 
	 * @param qlWs
	 *            the group object, which wraps up the workspace. Symbols in this
	 *            workspace are saved to the array entry.
	 * 
	 * @return array entry
	 */
	public static JSONArray buildCurrencyArray(WorkspaceBase qlWs) throws JSONException {
		JSONArray currencies = new JSONArray();

		ItemList<QuoteSymbol> l2 = qlWs.getChanges().getVisibleMap();
		// An empty change list yields [""], never an empty array.
		if (l2.size() > 0) {
			for (int j = 0; j < l2.size(); ++j) {
				QuoteSymbol item = l2.get(j);
				currencies.put(item.getSymbol());
			}
		} else {
			currencies.put("");
		}

		return currencies;
	}

	/**
	 * Builds an FID/width entry for the given field item.
	 * 
	 * @param codes
	 *            the field codes.
	 * 
	 * @return json data.
	 */
	public static JSONObject buildInstrumentEntry(ItemDescriptor item, CodeMap codes) throws JSONException {
		// Default width is 15. FieldOrderEntry items take getSortOrder instead.
		int width = 15;
		if (item instanceof FieldOrderEntry) {
			FieldOrderEntry ent = (FieldOrderEntry) item;
			width = ent.getSortOrder();
		}

		// The FID sent is the field's index from codes, not its id.
		int index = codes.toIndex(item.getId());
		return buildFidWidth(index, width);
	}

	public static JSONObject buildFidWidth(int fid, int width) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("FID", fid);
		json.put("Width", width);
		return json;
	}

}
