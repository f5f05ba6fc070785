/*
 * Builds and drives the editing screen for one alert inside an activity. For an ACTIVE alert it
 * inflates an edit layout with condition rows, contact rows and detail value labels. For a
 * TRIGGERED alert it shows a read-only summary. When the alert's condition is a TrailingCondition,
 * the editor finds or adds a shared ChartRequest in the data source's history and subscribes to
 * it; chart callbacks then recompute a projected value from the condition's slope. Saving goes
 * through setAlert, which checks contacts and conditions, sends one MapObject request per distinct
 * condition, and updates the primary alert list and any open alert panels. saveOriginalValues puts
 * back trailing values that were changed if the editor is left without a successful save.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.alerts.component.AlertContact;
import com.veldefen.alerts.component.ContactFields;
import com.veldefen.alerts.component.Device;
import com.veldefen.bridge.Alert;
import com.veldefen.core.alerts.component.Sign;
import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.datastorage.notifications.AdditionalInfos;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.alert.ConditionView;
import com.veldefen.ui.alert.ContactView;
import com.veldefen.ui.views.HoloButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AlertEditor implements ChartRenderTarget {

    private TextView titleLabel;
    private TextView symbolLabel;
    private TextView typeLabel;
    private TextView valueLabelsHolder;
    private TextView addConditionButtonHolder;
    private TextView descriptionLabel;
    private HoloButton saveDefaultsButton;
    private HoloButton loadDefaultsButton;
    private HoloButton saveButton;
    private HoloButton cancelButton;
    private TextView addConditionButton;
    private TextView addContactButton;
    private ScrollView conditionScroll;
    private LinearLayout conditionContainer;
    private LinearLayout contactContainer;
    private ScrollView scrollView;
    private LinearLayout detailsContainer;
    /**
     * Number of conditions sent during the current setAlert pass. It is reset to 0 at the start of
     * the pass and on each early contact failure, and it picks the "saved" suffix of the result
     * message.
     */
    private int savedCount;
    /**
     * Written by the validation runnable on the main thread and read by the background thread in
     * saveDefaultContacts after its wait returns.
     */
    private boolean contactValid;
    private MessageProgressDialog progressDialog;
    /**
     * Set just before a successful save finishes an AlertActivity, so saveOriginalValues does not
     * undo the values that were just saved.
     */
    private boolean finishRequested;
    /**
     * The contact picker most recently built. Opening a new picker dismisses the old one if it is
     * still showing, and updateContactNames pushes refreshed labels into it.
     */
    public CustomDialog currentDialog;
    /**
     * Picker labels rebuilt from availableContacts. For the names to line up with the positions
     * the picker handlers use, each available contact must have produced one label.
     */
    CharSequence[] contactNames;
    /**
     * Series index of the trailing condition's reference time, set by updateTargetPrice and passed
     * to Alert.isPointOnLine by isUniqueCondition.
     */
    double endIndex;
    /**
     * Index of the newest point used for the projection, kept one below the last point when it
     * would equal endIndex.
     */
    double lastIndex;
    /**
     * Slope times the distance between lastIndex and endIndex, plus startValue. It is formatted
     * into every condition row as its base price.
     */
    double estimatedValue;
    public Handler handler = new Handler();
    public Vector<ContactView> contactViews = new Vector<ContactView>();
    final String paramSeparator = "&";
	final String valueSeparator = "~";
    final String itemSeparator = "^";
    
	private LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    public Vector<ConditionView> conditionViews = new Vector<ConditionView>();
    /**
     * Conditions that isUniqueCondition rejected, mapped to their row. These rows stay on screen
     * after a save and each gets a line in the result message.
     */
    private Hashtable<AbstractCopyable, ConditionView> failedConditions = new Hashtable<AbstractCopyable, ConditionView>();
	private Vector<ConditionView> pendingConditions = new Vector<ConditionView>();
    /**
     * Rows whose condition matches an earlier row through isSameAs. They are skipped when sending
     * and left on screen afterwards.
     */
    private Vector<ConditionView> duplicateConditions = new Vector<ConditionView>();
    /**
     * Positions of duplicateConditions within conditionViews. The send loop checks these by index.
     */
    private Vector<Integer> duplicateIndexes = new Vector<Integer>();
    
    private Hashtable<ContactFields, String> contactFieldValues = new Hashtable<ContactFields, String>();
    /**
     * Rebuilt for each condition sent. Emails are joined by ";" and the trailing separator is
     * trimmed before storing.
     */
    private String emailRecipients = "";
    /**
     * Device ids joined by "," and trimmed the same way as the email list.
     */
    private String deviceRecipients = "";
    /**
     * Detail value labels. Each one is tagged with the Integer field code it displays, so
     * refreshValues and updateTargetPrice can look the code up.
     */
    private Vector<TextView> valueLabels = new Vector<TextView>();

    /**
     * Shared by every value label and colored row, so one change here affects all of them.
     */
    private LinearLayout.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Shared label params. buildDetailRows sets a left margin on this single object.
     */
    private LinearLayout.LayoutParams labelLayoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Shared row params. buildDetailRows sets right gravity on it before each row is added.
     */
    private LinearLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Contacts the picker can offer, rebuilt by loadAvailableContacts. Devices already used by a
     * contact row are excluded.
     */
    Vector<AlertContact> availableContacts = new Vector<AlertContact>();
	/**
	 * Contacts already seen in the current send pass. A second equal contact aborts the save with
	 * a toast.
	 */
	Vector<AlertContact> selectedContacts = new Vector<AlertContact>();
    /**
     * True only when the alert's condition is a TrailingCondition. It switches layout, validation,
     * uniqueness and serialization between the trailing and threshold paths.
     */
    public boolean editingExisting = false;
    /**
     * -1 until updateTargetPrice stores the trailing line's value at its reference point.
     */
    double startValue = -1;
    /**
     * Zero unless updateTargetPrice needs more history, in which case it holds the point count to
     * ask for.
     */
    private int wantedPointCount = 0;
    String message = "";
    /**
     * Starts at 5 and is replaced by bar.getHigh() or series.getEnd() in the chart callbacks.
     * updateTargetPrice passes it as the third argument of PriceFormat.formatValue.
     */
    int precision = 5;
    /**
     * Trailing values captured in the constructor, each -1 until captured. saveOriginalValues
     * writes them back.
     */
    private double originalTime = -1;
	private double originalValue = -1;
	private double originalSlope = -1;
    private Activity activity;
	private ViewGroup parentView;
    private QuoteView quoteView;
	UserAlert alert;
    /**
     * When true, the view shows Update and Delete, loads the alert's own data through
     * loadExistingAlert, and sends with the alert's id. When false, it builds a fresh alert with
     * default contacts. setAlert can clear it when the alert id is no longer listed.
     */
    public boolean isNewAlert;
    private Alert.AlertType alertType;
    /**
     * When true, rootView is placed in parentView below the header; otherwise the caller attaches
     * it.
     */
    private boolean addToParent;
    private LayoutInflater inflater;
    /**
     * The inflated edit or triggered layout. reload replaces it.
     */
    View rootView;
    /**
     * Chart request shared through the data source history. It is only set when editingExisting,
     * and getSeriesRequestId and updateTargetPrice need it to be non-null.
     */
    public ChartRequest dataRequest;
    
    /**
     * Stores the inputs and decides trailing versus threshold mode from the condition type. For
     * ACTIVE it prepares chart data and builds the views in a fixed order; for TRIGGERED it shows
     * the summary. Afterwards, a y2 extra other than -1 pre-fills the first condition row.
     */
    public AlertEditor(Activity activity, ViewGroup parentView, QuoteView quoteWrapper, UserAlert simpleAlert, Alert.AlertType type, boolean newAlert, boolean addToParent) {
            	
		this.activity = activity;
		this.parentView = parentView;
		this.quoteView = quoteWrapper;
		this.alert = simpleAlert;
		this.isNewAlert = newAlert;
		this.alertType = type;
		this.addToParent = addToParent;
		// The condition type alone decides editingExisting. A null simpleAlert selects threshold
		// mode.
		if(simpleAlert != null && simpleAlert.getCondition().getCondition() instanceof TrailingCondition) {
			editingExisting = true;
		}
		else {
			editingExisting = false;
		}
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (type) {
			case ACTIVE:{
				// Without a supplied quote view, one is resolved from the condition's instrument,
				// which requires simpleAlert to be non-null here.
				if (quoteView == null) {
					this.quoteView = getDataSourceQuote(simpleAlert.getCondition().getCondition());
				}
				// Inflated with attachToRoot false so the params come from parentView. The cast to
				// RelativeLayout params below depends on that.
				rootView = inflater.inflate(R.layout.alert_edit, parentView, false);
				if(editingExisting) {
					// Save stays disabled until updateTargetPrice's main-thread runnable enables
					// it again, so nothing can be saved before a target has been computed.
					rootView.findViewById(R.id.save_button).setEnabled(false);
					TrailingCondition trailing = (TrailingCondition) simpleAlert.getCondition().getCondition();
					
					// Unless the intent carries not_modified as true, the trailing line's current
					// values are captured as originals and may then be replaced by values from the
					// intent.
					if(!activity.getIntent().getBooleanExtra("com.veldefen.not_modified", false)) {
						if(isNewAlert) {
							originalTime = trailing.getReferenceValue();
							originalSlope = trailing.getUpperBound();
							// The same choice updateTargetPrice makes: with a nonzero slope the
							// value comes from computeLimitTarget, otherwise from the stored limit
							// value.
							if(originalSlope != 0) {
								originalValue = trailing.computeLimitTarget();
							}
							else {
								originalValue = trailing.getLimitValue();
							}
							double startTime = activity.getIntent().getDoubleExtra("com.veldefen.t2", Double.NaN);
							double startValue = activity.getIntent().getDoubleExtra("com.veldefen.y2", Double.NaN);
							double slope = activity.getIntent().getDoubleExtra("com.veldefen.slope", Double.NaN);
							// All three extras must be present, since NaN is the default for a
							// missing extra. The t2 time is divided by 1000 because
							// updateTargetPrice multiplies the reference value by 1000 before
							// comparing it with chart times; for example, 5000 is stored as 5.0.
							if(!Double.isNaN(startTime) && !Double.isNaN(startValue) && !Double.isNaN(slope)) {
								int direction = trailing.getType();
								float width = trailing.getValue();
								String style = trailing.getSign();
								// Type, width and sign are saved and set to -1, 0 and "+" so that
								// setValues runs with those neutral settings, and then they are
								// restored.
								trailing.setAll(-1, 0, "+");
								trailing.setValues(startTime/1000.0, startValue, slope);
								trailing.setAll(direction, width, style);
							}
						}
					}
					
					// An enabled alert uses the direction value as the interval; a disabled one
					// uses it times 60. For example, 5 gives 5 or 300.
					int interval = (simpleAlert.enabled ? trailing.getDirection() : trailing.getDirection() * 60);
					
					// The request is keyed by "symbol|market" and interval. An equal request
					// already in history is reused, so several editors share one series.
					ChartRequest temp = new ChartRequest(trailing.getInstrument().getSymbol() + "|" + trailing.getInstrument().getMarket(), interval);
					for (ChartRequest el : AppContext.getInstance().getDataSource().getHistory()) {
						if (el.equals(temp)) {
							dataRequest = el;
							break;
						}
					}
					// No match was found: the new request goes into history and a series is
					// requested with this editor as its render target.
					if(dataRequest == null) {
						dataRequest = temp;
						AppContext.getInstance().getDataSource().getHistory().add(dataRequest);
						
						temp.series = InstanceHolder.getInstance().requestSeries(this.quoteView.getQuote().getSymbol(), this.quoteView.getQuote().getExchange(), dataRequest.timescale, this);
					}
					// Subscribing lets chart callbacks (addMarker, addOverlay) reach this editor.
					dataRequest.subscribers.add(this);
					// A series that is already synchronized will not call back, so the target is
					// computed straight away.
					if(dataRequest.series.isSynchronized()) {
						updateTargetPrice();
					}
				}
				if(addToParent) {
					((RelativeLayout.LayoutParams)rootView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.alert_header);
					parentView.addView(rootView);
				}
				// initViews must run before setListeners, loadExistingAlert and buildDetailRows,
				// because they all use the views it looks up and the first condition row it adds.
				loadAvailableContacts();
				initViews(isNewAlert);
				setListeners();
				// An existing alert loads its own condition and contacts, which include the detail
				// rows. A fresh one only builds detail rows and later takes default contacts.
				if(isNewAlert) {
					loadExistingAlert();
				}
				else {
					buildDetailRows();
				}
				// Fills detail labels with current values. It returns at once in trailing mode.
				refreshValues(true);
				if(!isNewAlert) {
					loadDefaultContacts(null);
				}
				break;
			}
			case TRIGGERED:{
				showTriggeredView();
				break;
			}
			default:
				break;
		}
		
		// The y2 extra, with -1 meaning absent, seeds the first condition row: focusActive is set,
		// the raw value becomes the base price text, and a formatted value is shown. Trailing rows
		// then take the location extra as their side; threshold rows take it as their sign.
		double activateAt = activity.getIntent().getDoubleExtra("com.veldefen.y2", -1);
		if(activateAt != -1 && !conditionViews.isEmpty()) {
			ConditionView conditionView = conditionViews.firstElement();
			conditionView.focusActive = true;
			
			conditionView.basePriceText = String.valueOf(activateAt);
			ViewSettings viewSettings = AppContext.getInstance().getProfile().getFormatSettings();
			if(editingExisting) {
				// Trailing mode formats with code 104, threshold mode with code 10, both at the
				// quote's sort index.
				conditionView.setValueText(PriceFormat.formatValue((short) 104, activateAt, quoteView.getQuote().getSortIndex(), viewSettings));
				conditionView.setSide(activity.getIntent().getStringExtra("com.veldefen.location"));
			}
			else {
				conditionView.setValueText(PriceFormat.formatValue((short) 10, activateAt, quoteView.getQuote().getSortIndex(), viewSettings));
				conditionView.setSign(activity.getIntent().getStringExtra("com.veldefen.location"));
			}
		}
    }
    
    /**
     * Rebuilds the ACTIVE editor from a fresh layout, swapping the old root out of parentView, and
     * goes through the same setup as the constructor with isNewAlert forced true. The original
     * values captured in the constructor are not recaptured.
     */
    public void reload() {
    	
		switch (alertType) {
			case ACTIVE:{
				if (quoteView == null) {
					this.quoteView = getDataSourceQuote(alert.getCondition().getCondition());
				}
				View oldRoot = rootView;
				rootView = inflater.inflate(R.layout.alert_edit, parentView, false);
				if(addToParent) {
					parentView.removeView(oldRoot);
					((RelativeLayout.LayoutParams)rootView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.alert_header);
					parentView.addView(rootView);
				}
				// Forcing true makes initViews show Update and Delete and routes loading through
				// loadExistingAlert.
				isNewAlert = true;
				// dataRequest keeps its value from construction. The history search can still swap
				// in an equal entry, and a new series is requested only when dataRequest is still
				// null.
				if(editingExisting) {
					TrailingCondition trailing = (TrailingCondition) alert.getCondition().getCondition();
					int interval = (alert.enabled ? trailing.getDirection() : trailing.getDirection() * 60);
					
					ChartRequest temp = new ChartRequest(trailing.getInstrument().getSymbol() + "|" + trailing.getInstrument().getMarket(), interval);
					for (ChartRequest el : AppContext.getInstance().getDataSource().getHistory()) {
						if (el.equals(temp)) {
							dataRequest = el;
							break;
						}
					}
					if(dataRequest == null) {
						dataRequest = temp;
						AppContext.getInstance().getDataSource().getHistory().add(dataRequest);
						
						temp.series = InstanceHolder.getInstance().requestSeries(this.quoteView.getQuote().getSymbol(), this.quoteView.getQuote().getExchange(), dataRequest.timescale, this);
					}
					if(dataRequest.series.isSynchronized()) {
						updateTargetPrice();
					}
					dataRequest.subscribers.add(this);
				}
				// Both lists are cleared because initViews and loadExistingAlert append rows for
				// the new layout.
				conditionViews.clear();
				contactViews.clear();
				initViews(isNewAlert);
				setListeners();
				if(isNewAlert) {
					loadExistingAlert();
				}
				else {
					buildDetailRows();
				}
				refreshValues(true);
				if(!isNewAlert) {
					loadDefaultContacts(null);
				}
				break;
			}
			case TRIGGERED:{
				showTriggeredView();
				break;
			}
			default:
				break;
		}
    }
    
	/**
	 * Looks up every view from rootView, applies the theme colors and typeface, creates the first
	 * condition row for the quote's default type, and switches buttons between edit and create
	 * mode. It ends by preparing the non-cancelable progress dialog.
	 */
	private void initViews(boolean editing) {
    	saveButton = (HoloButton) rootView.findViewById(R.id.save_button);
    	cancelButton = (HoloButton) rootView.findViewById(R.id.delete_button);
        addConditionButton = (TextView) rootView.findViewById(R.id.add_condition_button);
        addContactButton = (TextView) rootView.findViewById(R.id.add_contact_button);
        titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        symbolLabel = (TextView) rootView.findViewById(R.id.symbol_label);
        typeLabel = (TextView) rootView.findViewById(R.id.type_label);
        valueLabelsHolder = (TextView) rootView.findViewById(R.id.value_label);
        addConditionButtonHolder = (TextView) rootView.findViewById(R.id.add_condition_holder);
        descriptionLabel = (TextView) rootView.findViewById(R.id.description_label);
        saveDefaultsButton = (HoloButton) rootView.findViewById(R.id.save_defaults_button);
        loadDefaultsButton = (HoloButton) rootView.findViewById(R.id.load_defaults_button);
        conditionScroll = (ScrollView) rootView.findViewById(R.id.condition_scroll);
        // Touching the condition area clears focus from any value input. Returning false lets the
        // ScrollView still scroll.
        conditionScroll.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					for (ConditionView cView : conditionViews) {
						if(cView.valueInput.hasFocus()) {
							cView.valueInput.clearFocus();
						}
					}
					return false;
				}
			});
        detailsContainer = (LinearLayout) rootView.findViewById(R.id.details_container);
        // The -1 tag marks this holder apart from value labels, whose tags are field codes.
        addConditionButtonHolder.setTag(-1);

        if(BaseApplication.regularTypeface != null) {
        	symbolLabel.setTypeface(BaseApplication.regularTypeface);
        	titleLabel.setTypeface(BaseApplication.regularTypeface);
        	typeLabel.setTypeface(BaseApplication.regularTypeface);
        	valueLabelsHolder.setTypeface(BaseApplication.regularTypeface);
    	}
        descriptionLabel.setTextColor(AppNavigator.getQuoteCache().padding());
        titleLabel.setTextColor(AppNavigator.getQuoteCache().padding());
        symbolLabel.setTextColor(AppNavigator.getQuoteCache().padding());
        typeLabel.setTextColor(AppNavigator.getQuoteCache().padding());
        valueLabelsHolder.setTextColor(AppNavigator.getQuoteCache().padding());
        // Trailing mode supports one condition only, so the add button is hidden.
        if(editingExisting) {
        	addConditionButton.setVisibility(View.GONE);
        }
        // Uses the same view id as conditionScroll, so both fields refer to one ScrollView.
        scrollView = (ScrollView) rootView.findViewById(R.id.condition_scroll);
        conditionContainer = (LinearLayout) rootView.findViewById(R.id.condition_container);
        contactContainer = (LinearLayout) rootView.findViewById(R.id.contact_container);
		scrollView.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		
        ConditionView conditionView = null;
        // getDefaultConditionType returns -1 when no preferred field is available, and the quote's
        // sort group is used instead.
        int type = getDefaultConditionType();
        if(type == -1 && quoteView.getQuote() != null) {
            type = quoteView.getQuote().getSortGroup();
        }
        if(quoteView.getQuote() != null) {
        	// With event items loaded, the row is built from the codes of the last entry whose key
        	// equals the type. If no key matches, no row is created and the container stays empty.
        	// With no event items, the row gets an empty code list.
        	if(AppContext.getInstance().getEventItems().size() > 0) { 
        		for (ValueList value : AppContext.getInstance().getEventItems()) {
        			if(value.getKey() == type) {
						conditionView = new ConditionView(activity, false, quoteView, type, conditionContainer, value.getValues(), editingExisting);
					}
				}
        	}
    		else {
                conditionView = new ConditionView(activity, false, quoteView, type, conditionContainer, new Vector<Integer>(), editingExisting);
        	}
            
        }
        
        // editing is the isNewAlert flag. True relabels the buttons Update and Delete and hides
        // the defaults bar; false hides the description instead.
        if(editing) {
        	saveButton.setText(BaseApplication.resources.getString(R.string.update));
        	cancelButton.setText(BaseApplication.resources.getString(R.string.delete));
        	saveDefaultsButton.setVisibility(View.GONE);
        	loadDefaultsButton.setVisibility(View.GONE);
        	((LinearLayout)rootView.findViewById(R.id.defaults_bar)).setVisibility(View.GONE);
        }
        else {
        	descriptionLabel.setVisibility(View.GONE);
        }
        
        if (conditionView != null) {

        	// In trailing mode the row is filled from the condition's current values.
        	if(editingExisting) {
        		TrailingCondition trailing = (TrailingCondition) alert.getCondition().getCondition();
        		
        		conditionView.loadFromData(trailing);
        	}
        	
            conditionViews.add(conditionView);
			conditionContainer.addView(conditionView.rootView, defaultLayoutParams);
        }
        // Shown while saveDefaultContacts works in the background. It cannot be cancelled, so it
        // stays until that work dismisses it.
        progressDialog = new MessageProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(BaseApplication.resources.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    private void setListeners() {
        saveDefaultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDefaultContacts(v);
            }
        });
        loadDefaultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDefaultContacts(v);
            }
        });
        // Adds another condition row once the quote and its name source are available, picking the
        // type the same way initViews does. A type with no matching event items adds nothing.
        addConditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(quoteView.getQuote() == null) {
                    return;
                }
                if(quoteView.getNameSource() == null) {
                    return;
                }
                ConditionView cView = null;
                int type = getDefaultConditionType();
                if (type == -1) {
                    type = quoteView.getQuote().getSortGroup();
                }
				if(AppContext.getInstance().getEventItems().size() > 0) {
					for (ValueList value : AppContext.getInstance().getEventItems()) {
							if(value.getKey() == type) {
									cView = new ConditionView(activity, !isNewAlert, quoteView, type, conditionContainer, value.getValues(), editingExisting);
								}
						}
				}
				else {
					cView = new ConditionView(activity, !isNewAlert, quoteView, type, conditionContainer, new Vector<Integer>(), editingExisting);
				}
				if(cView == null) {
					return;
				}
				// The background alternates with the row's position. With 0 existing rows the new
				// one gets the grid color, with 1 it gets the border color, matching
				// updateConditionColors.
				if(conditionViews.size() % 2 == 0) {
	            	cView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
	            }
	            else {
	            	cView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
	            }
                conditionViews.add(cView);
                conditionContainer.addView(cView.rootView, defaultLayoutParams);
                // Fills the new row's value right away.
                refreshValues(true);
                
                // Scrolls by one row height: inside the editor's own scroll for a fresh alert, and
                // inside the alert manager's active list when editing an existing one.
                if(!isNewAlert) {
	                conditionScroll.smoothScrollBy(0, conditionContainer.getChildAt(0).getHeight());
                }
                else {
                	AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE).groupList.smoothScrollBy(conditionContainer.getChildAt(0).getHeight(), 300);
                }
            }
        });
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				showContactPicker(false, null);
            }
        });
        // Saving is refused while the global alert state is not clear. On success, the alert's
        // status and the caller's fragId are returned as the activity result.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!BaseApplication.isAlertStateClear()) {
                	if(activity instanceof BaseActivity) {
                		((BaseActivity) activity).showMessageDialog(1, R.string.error_title, R.string.cannot_save_alert);
                	}
                	return;
                }
				if(setAlert()) {
					Intent intent = new Intent().putExtra("com.veldefen.alert_req_id", alert.status);
					
					activity.setResult(Activity.RESULT_OK, intent.putExtra("fragId", activity.getIntent().getIntExtra("fragId", 0)));
					// A standalone AlertActivity is finished. Otherwise the alert's group is
					// collapsed in the manager list.
					if(activity instanceof AlertActivity) {
						finishRequested = true;
						activity.finish();
					}
					else {
						int id = 0;
						AlertListView aw = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
						// The position is looked up in the filtered list when it has entries,
						// otherwise in the full list. The last identity match wins, and 0 is used
						// when nothing matches.
						if(!aw.adapter.filteredAlerts.isEmpty()) {
							for(int i = 0, j = aw.adapter.filteredAlerts.size(); i < j; i++) {
								if(alert == aw.adapter.filteredAlerts.get(i)) {
									id = i;
								}
							}
							aw.groupList.collapseGroup(id);
						}
						else {
							for(int i = 0, j = aw.adapter.alerts.size(); i < j; i++) {
								if(alert == aw.adapter.alerts.get(i)) {
									id = i;
								}
							}
							aw.groupList.collapseGroup(id);
						}
					}
				}
            }
        });
        // In an AlertActivity with a fresh alert, cancel just closes. Otherwise it asks to delete,
        // subject to the same alert-state check as save.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(activity instanceof AlertActivity && !isNewAlert) {
                	activity.finish();
                }
                else {
	                if (!BaseApplication.isAlertStateClear()) {
              		  	if(activity instanceof BaseActivity) {
          		  			((BaseActivity) activity).showMessageDialog(1, R.string.error_title, R.string.cannot_delete_alert);
              		  	}
	                    return;
	                }
    				showDeleteConfirm(BaseApplication.resources.getString(R.string.delete_alert_title),
    		        				BaseApplication.resources.getString(R.string.delete_alert_message));
                }
            }
        });
    }
    
    /**
     * Shows a confirmation in which the negative button, labelled OK, deletes the alert and
     * updates every open list. The positive button, labelled Cancel, only closes the dialog. The
     * title is skipped when null or empty.
     */
    private void showDeleteConfirm(String title, String message) {
		CustomDialog deleteDialog = new CustomDialog(activity);
		if(title != null && !"".equals(title)) {
			deleteDialog.setTitle(title);
		}
		
		deleteDialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE,
						R.string.ok,
					new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// The group to collapse starts as the alert's position in the primary
						// list. While a search is pending, the first filtered entry with the same
						// id is removed and its position is used instead.
						int index = AppContext.getInstance().getDataSource().getPrimaryAlerts().indexOf(alert);
						if(AppNavigator.alertManagerActivity != null) {
							AlertListView aw = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
							if(AppNavigator.pendingAlert != null) {
								for(int i = 0; i < aw.adapter.filteredAlerts.size(); i ++) {
									if(aw.adapter.filteredAlerts.get(i).getAlertId() == alert.getAlertId()) {
										aw.adapter.filteredAlerts.remove(i);
										index = i;
										break;
									}
								}
							}
							aw.groupList.collapseGroup(index);
						}
						// deleteAlert returns a localized record, which goes into the tertiary
						// list. Only the first primary entry with the same id is removed, after
						// its count is decremented.
						LocalizedAlert localizedAlert = Alert.deleteAlert(alert, (byte) 1, true);
						for(int i = 0; i < AppContext.getInstance().getDataSource().getPrimaryAlerts().size(); i ++) {
							UserAlert currentAlert = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
							if(currentAlert.getAlertId() == alert.getAlertId()) {
								AppContext.getInstance().getDataSource().decrementCountFor(currentAlert);
								AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(i);
								break;
							}
						}
						AppContext.getInstance().getDataSource().getTertiaryAlerts().add(localizedAlert);
						// The active panel is refreshed. The deleted panel is refreshed and
						// re-sorted, and any pending search is run again there.
						if(AppNavigator.alertManagerActivity != null) {
							AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE).adapter.refresh();
							AlertListView aw2 = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.DELETED);
							aw2.adapter.refresh();
							aw2.sortAlerts(null, null);
							if(AppNavigator.pendingAlert != null) {
								aw2.adapter.startSearch(AppNavigator.pendingAlert);
							}
						}
						if(AppNavigator.getWorkspace() != null) {
							AppNavigator.getWorkspace().notifyDataChanged();
						}
						if(AppNavigator.getFullQuoteActivity() != null) {
							AppNavigator.getFullQuoteActivity().syncChartData();
						}
						// RESULT_CANCELED together with the alert id tells the caller a deletion
						// happened.
						activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("alertId", alert.getAlertId()).putExtra("fragId", activity.getIntent().getIntExtra("fragId", 0)));
						dialog.dismiss();
						// The activity is closed only when no alert manager screen is open.
						if(isNewAlert && AppNavigator.alertManagerActivity == null) {
							activity.finish();
						}
					}
				});
		deleteDialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
		deleteDialog.setMessage(message);
		deleteDialog.show();
	}

    /**
     * The view's position in its list is used as the child index in its container, which relies on
     * the two being kept in the same order. The child is removed before the list entry because the
     * index is read from the list. Colors are then reassigned by the new positions.
     */
    public void removeContactOrCondition(View view) {
        if(view instanceof ContactView) {
            contactContainer.removeViewAt(contactViews.indexOf(view));
            contactViews.remove(view);
            updateContactColors();
        }
        if(view instanceof ConditionView) {
        	conditionContainer.removeViewAt(conditionViews.indexOf(view));
            conditionViews.remove(view);
            updateConditionColors();
        }
    }
    
    /**
     * Validates contacts, removes duplicate rows, then sends each remaining condition as its own
     * request and updates local alert lists. It returns true only when every row was sent.
     * Otherwise it leaves failed and duplicate rows on screen with a message, so the caller does
     * not close. Some failures return partway through the loop, after earlier conditions have
     * already been sent.
     */
    private boolean setAlert() {
		//TEST 1 - Fail if no contacts
    	if(contactViews.size() < 1) {
    		// The bookkeeping is reset even on this early exit, so a later attempt starts clean.
    		Toast.makeText(activity, BaseApplication.resources.getString(R.string.no_active_contacts), Toast.LENGTH_LONG).show();
    		failedConditions.clear();
            duplicateConditions.clear();
            pendingConditions.clear();
            duplicateIndexes.clear();
            savedCount = 0;
    		return false;
    	}
    	//TEST2 - Fail if all contacts are devices which are not active
    	boolean hasActiveDevice = false;
    	// Counts every device contact, but hasActiveDevice is only set for rows whose spinner is
    	// enabled and whose device is active.
    	int deviceCount = 0;
    	for (Iterator<ContactView> ite = contactViews.iterator(); ite.hasNext();) {
			ContactView view = ite.next();
			if(view.getSelectedContact().getContactField() == ContactFields.DEVICE) {
				if(view.spinner.isEnabled() && view.getSelectedContact().getDevice() != null) {
					if(view.getSelectedContact().getDevice().isActive) {
						hasActiveDevice = true;
					}
				}
				++deviceCount;
			}
		}
    	// Fails only when every contact is a device and none qualifies. Two inactive devices fail;
    	// one email plus one inactive device passes.
    	if(!hasActiveDevice && deviceCount > 0 && deviceCount == contactViews.size()) {
    		Toast.makeText(activity, BaseApplication.resources.getString(R.string.no_active_contacts), Toast.LENGTH_LONG).show();
    		failedConditions.clear();
            duplicateConditions.clear();
            pendingConditions.clear();
            duplicateIndexes.clear();
            savedCount = 0;
    		return false;
    	}
    	// Threshold mode needs the quote's name source to read current values; trailing mode does
    	// not.
    	if(quoteView.getQuote() == null || (!editingExisting && quoteView.getNameSource() == null)) {
    		return false;
    	}
        // The alert lives one year. Adding 12 months and dividing the millisecond gap by 86400000
        // gives 365, or 366 across a leap day.
        Calendar calendar = Calendar.getInstance();

        Date expiratonDate = calendar.getTime();
        calendar.add(Calendar.MONTH, 12);
        Date endDate = calendar.getTime();

        // The symbol key is split on "|" into symbol and market. For example, "ABC|X" gives "ABC"
        // and "X", so the key must contain a pipe.
        String symbol = new String(quoteView.getQuote().getSymbolKey().split("\\|")[0]);
        String market = new String(quoteView.getQuote().getSymbolKey().split("\\|")[1]);
        String name = quoteView.getQuote().getName();
        int daysUntilDue = (int) ((endDate.getTime() - expiratonDate.getTime()) / 86400000L);
        String userId = AppContext.getInstance().getDataSource().getEmailValue();


        // Cleared before the pass so results from a previous attempt do not leak in.
        failedConditions.clear();
        duplicateConditions.clear();
        pendingConditions.clear();
        duplicateIndexes.clear();
        savedCount = 0;

        // Compares every pair (i, j) with j after i and records the later row as the duplicate.
        // With rows A, B, A2 where A2 matches A, A2 at index 2 is skipped and A is kept. Three
        // equal rows put the third one in twice, which the contains checks tolerate.
        for (int i = 0; i < conditionViews.size() - 1; i++) {

            for(int j = i + 1; j < conditionViews.size(); j++) {

				if (i == j) {
					continue;
				}

                ConditionView liftedCView = conditionViews.get(i);
                if (liftedCView.isSameAs(conditionViews.get(j))) {
                	duplicateConditions.add(conditionViews.get(j));
                }

            }

        }

        for (ConditionView el : duplicateConditions) {
            if(conditionViews.contains(el)) {
            	duplicateIndexes.add(conditionViews.indexOf(el));
            }
        }
        
        // One record is reused for every condition view, and each threshold condition view gets
        // its own condition and instrument. Each iteration overwrites their fields before serializing.
        AlertRecord record = new AlertRecord();
        ThresholdCondition thresholdCondition = new ThresholdCondition();
		Instrument instrument = new Instrument(symbol, market, name);
		TrailingCondition trailingCondition = null;
        thresholdCondition.setInstrument(instrument);
        if(editingExisting) {
        	trailingCondition = (TrailingCondition) (alert.getCondition().getCondition());
        }

        // One request is sent per row that is not a duplicate and passes the checks below.
        for (int i = 0; i<conditionViews.size(); i++) {
            if(duplicateIndexes.contains(i)) continue;
            ConditionView cView = conditionViews.get(i);

            // A trailing row cannot be saved without chart data.
            if(cView.isNewAlert && dataRequest == null) {
            	return false;
            }
            // Only the first row hides its icon.
            if(i == 0) {
            	cView.setIconVisibility(false);
            }
            else {
            	cView.setIconVisibility(true);
            }

            // An "N/A" current value for the row's field aborts the whole save.
            if (!editingExisting &&"N/A".equals(quoteView.getNameSource().getName((short) cView.getTypeCode()))) {
                return false;
            }

            // In trailing mode without a name source the value is 0. Otherwise the current field
            // value is parsed, and an unparsable value aborts.
            Double threshold = (editingExisting && quoteView.getNameSource() == null) ? Double.valueOf(0) : getConditionValue((short) cView.getTypeCode());
            if (threshold == null) {
                return false;
            }
            double value = threshold;
            // Threshold rows must pass their own check against the current value before sending.
            if(!editingExisting) {
            	if(!cView.isConditionMet(value, true, true)) {
            		return false;
            	}
            }
            // A threshold row gets new condition and instrument objects each time, so every
            // failedConditions key is a separate object. The instrument id carries the row's field
            // code, the label its sign, and the threshold its base price.
            if(!cView.isNewAlert) {
            	instrument = new Instrument(symbol, market, name);
            	thresholdCondition = new ThresholdCondition();
            	thresholdCondition.setInstrument(instrument);
            	instrument.setId(cView.getTypeCode());
            	thresholdCondition.setLabel(cView.getSign().toString());
            	thresholdCondition.setThreshold(cView.getBasePriceValue());

            	if (!isUniqueCondition(thresholdCondition)) {
            		failedConditions.put(thresholdCondition, cView);
            		continue;
            	}
            }
            else {
            	// The trailing condition is the alert's own object and is changed in place. It is
            	// first reset to -1, 0, "+" and then given the row's direction, value and sign
            	// only when the row's option is checked.
            	if(trailingCondition == null) return false;
            	trailingCondition.setLabel(cView.side);
            	trailingCondition.setAll(-1, 0, "+");
            	if(cView.isConditionChecked()) {
            		trailingCondition.setAll(cView.getDirectionCode(), (float) cView.getValue(), cView.getDirectionSign());
            	}
            	
            	if (!isUniqueCondition(trailingCondition)) {
            		failedConditions.put(trailingCondition, cView);
            		continue;
            	}
            }
            
            if(!cView.isNewAlert) {
            	record.setCondition(thresholdCondition);
            }
            else {
            	record.setCondition(trailingCondition);
        	}
        	
        	// If the alert id is no longer in the primary list, isNewAlert becomes false. This row
        	// and the rest are then sent as new alerts and appended.
        	if(alert != null) {
	        	UserAlert tmpAlert = AlertConverter.findAlertById(alert.getAlertId(), new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts()));
	        	if (tmpAlert == null) {
	        		isNewAlert = false;
	        	}
        	}
        	
            MapObject mapObject;
            // An existing alert keeps its id, enabled flag, condition timestamp and days-to-live.
            // A new one is stamped with the current time and the one-year days-to-live.
            if(isNewAlert) {
            	mapObject = new MapObject(14);
            	mapObject.putInt(Fields.ALERT_ID.ordinal(), alert.getAlertId());
            	mapObject.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), alert.enabled);
            	record.setTimestamp(alert.getCondition().getTimestamp());
            	record.setId(alert.getDaysUntilDue());
            	daysUntilDue = alert.getDaysUntilDue();
            }
            else {
            	mapObject = new MapObject(6);
            	mapObject.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), true);
            	record.setId(daysUntilDue);
            	record.setTimestamp(System.currentTimeMillis());
            }
            // Serialized only after record has its condition for this row.
            String encoded = ConditionParser.serializeCondition(record);
            
            // Recipients are rebuilt from the contact rows for every condition.
            emailRecipients = "";
            deviceRecipients = "";            
            contactFieldValues.clear();
            selectedContacts.clear();

            for (Iterator<ContactView> ite = contactViews.iterator(); ite.hasNext();) {
   				ContactView view = ite.next();
   				
   				
   				// A contact that fails validation aborts the save.
   				if(!view.validate(true, true)) {
   					return false;
   				}
   				// Contacts are compared with equals. A repeat shows a toast with its email and
   				// aborts.
   				if(selectedContacts.contains(view.getSelectedContact())) {
	   				Toast.makeText(activity, BaseApplication.resources.getString(R.string.duplicate_contact, view.getSelectedContact().getEmail()), Toast.LENGTH_LONG).show();
					selectedContacts.clear();
					return false;
   				}
				selectedContacts.add(view.getSelectedContact());
				
				switch (view.getSelectedContact().getContactField()) {
	   			case EMAIL_ADDRESS: {
	   				// For example, emails a and b give "a;b;", which is trimmed to "a;b" below.
	   				emailRecipients += view.getSelectedContact().getEmail() + ";";
	   				break;
	   			}
	   			case DEVICE: {
	   				if(view.getSelectedContact().getDevice() == null) {
		   				return false;
		   			}
	   				deviceRecipients += view.getSelectedContact().getDevice().deviceId + ",";
	   				break;
	   			}
	   			default:
	   				break;
   				}
   			}
			// The condition is sent as "SHOW|" followed by the encoded record.
			String conditionValue = "SHOW" + "|" + encoded;
            
            
            if (deviceRecipients.length() > 0)
            	deviceRecipients = deviceRecipients.substring(0, deviceRecipients.length() - 1);
            
            // Device ids go into two fields, and PUSH_DEVICES is written only when the list is not
            // empty.
            mapObject.putStringIfNotEmpty(Fields.PUSH_DEVICES_ID.ordinal(), deviceRecipients);
            mapObject.putInt(Fields.PUSH_MESSAGE_TYPE.ordinal(), AdditionalInfos.MessageTypes.PRICE_ALERT.ordinal());
            if(deviceRecipients.length() > 0) {
            	mapObject.putString(Fields.PUSH_DEVICES.ordinal(), deviceRecipients);
            }
            
            
            if (emailRecipients.length() > 0)
            	emailRecipients = emailRecipients.substring(0, emailRecipients.length() - 1);
            mapObject.putStringIfNotEmpty(Fields.EMAIL_ADDRESS.ordinal(), emailRecipients);
            
            mapObject.putStringIfNotEmpty(Fields.EMAIL_FROM.ordinal(), "no-reply@mailer.example");
            // The placeholder in the subject, and those in the body below, are kept as literal
            // text in the request.
            mapObject.putStringIfNotEmpty(Fields.EMAIL_SUBJECT.ordinal(), "${INSTRUMENT} " + BaseApplication.resources.getString(R.string.email_subject));
            mapObject.putString(Fields.USER_ID.ordinal(), userId);
            mapObject.putString(Fields.ALERT_CONDITION.ordinal(), conditionValue.toString());
            mapObject.putInt(Fields.DAYS_TO_LIVE.ordinal(), daysUntilDue);
            // The email body lists the instrument, the condition type, the entered value,
            // placeholders for the current value and date, and the row's message when one is set.
            StringBuilder contentBuilder = new StringBuilder();
            contentBuilder.append(BaseApplication.resources.getString(R.string.instrument));
            contentBuilder.append(": ");
            contentBuilder.append(name);
            contentBuilder.append("\n");
            contentBuilder.append(BaseApplication.resources.getString(R.string.condition));
            contentBuilder.append(": ");
            contentBuilder.append(cView.getTypeName());
            contentBuilder.append("\n");
            contentBuilder.append(BaseApplication.resources.getString(R.string.value));
            contentBuilder.append(":");
            contentBuilder.append(cView.getBasePriceValue());
            contentBuilder.append("\n");
            contentBuilder.append(BaseApplication.resources.getString(R.string.current_value));
            contentBuilder.append(": ");
			contentBuilder.append("${CURRENT_VALUE}");
            contentBuilder.append("\n");
            contentBuilder.append(BaseApplication.resources.getString(R.string.date));
            contentBuilder.append(": ");
            contentBuilder.append("${DATE}");
            if(cView.getExtraText() != null && !cView.getExtraText().equals("")) {
            	contentBuilder.append("\n");
                contentBuilder.append(BaseApplication.resources.getString(R.string.message));
                contentBuilder.append(" ");
                contentBuilder.append(cView.getExtraText());
            }
            mapObject.putStringIfNotEmpty(Fields.EMAIL_CONTENT.ordinal(), contentBuilder.toString());
            // The salt from AlertConfig is sent as the cookie field.
            mapObject.putStringIfNotEmpty(Fields.COOKIE.ordinal(), AlertConfig.randomSalt);
			MapObjectPacket alertObject = new MapObjectPacket(mapObject);
			
            // The status returned by the send is stored on both the settings record and the
            // rebuilt alert.
            int status = Alert.sendRequest(alertObject);
            
            // A settings record is added for every condition sent; threshold rows also carry their
            // value, type name, sign and current threshold.
            AlertSettings tempAlert = new AlertSettings();
            if(!cView.isNewAlert) {
	            tempAlert.tolerance = cView.getBasePriceValue();
	            tempAlert.description = cView.getTypeName();
	            tempAlert.symbolName = name;
	            tempAlert.threshold = getConditionValue(((short)cView.getTypeCode()));
	            tempAlert.sign = cView.getSign();
            }
            else {
            	tempAlert.enabled = true;
            }
            
            tempAlert.type = status;
            AppContext.getInstance().getDataSource().getItems().add(tempAlert);
            // The alert kept locally is rebuilt from the same map that was sent, so it matches the
            // request.
            UserAlert newAlert = AlertConverter.toAlertObject(AlertConverter.readAlertBean(mapObject));
            newAlert.status = status;

			// An existing alert replaces the first primary entry with its id, and the manager
			// panel is pointed at the updated list. A new alert is appended and its symbol's count
			// is incremented.
			if(isNewAlert) {
				for(int j = 0; j < AppContext.getInstance().getDataSource().getPrimaryAlerts().size(); j++) {
					if(AppContext.getInstance().getDataSource().getPrimaryAlerts().get(j).getAlertId() == newAlert.getAlertId()) {
						AppContext.getInstance().getDataSource().getPrimaryAlerts().set(j, newAlert);
						break;
					}
				}
				alert = newAlert;
				if(AppNavigator.alertManagerActivity != null) {
					AlertListView aw = AppNavigator.alertManagerActivity.getPanels().get(Alert.AlertType.ACTIVE);
					aw.adapter.alerts = AppContext.getInstance().getDataSource().getPrimaryAlerts();
					if(AppNavigator.pendingAlert != null) {
						aw.adapter.startSearch(AppNavigator.pendingAlert);
					}
					else {
						aw.adapter.refresh();
					}
				}
			}
			else {
				alert = newAlert;
				AppContext.getInstance().getDataSource().getPrimaryAlerts().add(newAlert);
				AppContext.getInstance().getDataSource().incrementCount(quoteView.getQuote().getSymbolKey());
			}
            
        	// Counted only after the request and the list updates.
        	savedCount += 1;
        
        }

		// The workspace quote list is redrawn so alert markers reflect the change.
		if(AppNavigator.getWorkspace() != null && AppNavigator.getWorkspace().getListView() != null) {
			if(AppNavigator.getWorkspace().getListView().getQuoteAdapter() != null) {
				AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
			}
		}
        
        contactFieldValues.clear();
        selectedContacts.clear();

        // Full success: every row was sent and none was a duplicate.
        if(failedConditions.isEmpty() && duplicateConditions.isEmpty()) {
            return true;
        }

        String errorMsg = "";

        // Goes backwards so removing a row never shifts the rows still to be visited. Rows that
        // were sent are removed from the screen; failed and duplicate rows stay and each adds a
        // line to the message.
        for(int i = conditionViews.size() -1; i >=0; i--) {
            ConditionView cView = conditionViews.get(i);
			if(!failedConditions.containsValue(cView) && !duplicateConditions.contains(cView)) {
				conditionContainer.removeView(cView.rootView);
				conditionViews.remove(cView);
			}
            else {
                errorMsg += BaseApplication.resources.getString(R.string.alert_not_saved, name, cView.getTypeName(),
                    Sign.values()[cView.getSign().ordinal()], cView.getBasePriceValue()) ;
            }
        }
        
        updateConditionColors();
	    
	    // The row now first loses its icon, as in the send loop.
	    if(!conditionViews.isEmpty() && conditionViews.get(0) != null)	{
	    	conditionViews.get(0).setIconVisibility(false);
	    }

    	// One sent condition adds the singular note, more than one the plural note.
    	if (savedCount > 1) {
    		errorMsg = errorMsg + BaseApplication.resources.getString(R.string.alerts_saved);
    	} else if (savedCount == 1) {
    		errorMsg = errorMsg + BaseApplication.resources.getString(R.string.alert_saved);
    	}
        if ("".equals(errorMsg)) return false;

        showMessage(errorMsg);

        // Returns false even after a partial save, so the editor stays open for the rows left.
        return false;
    }

    /**
     * Reads the current raw string for a field code from the quote's name source and parses it.
     */
    private Double getConditionValue(short code) {
        return parsePrice(quoteView.getNameSource().getName(code));
    }

    /**
     * Strips one pair of surrounding brackets and requires NumberUtils.isNumeric before parsing.
     * For example, "[12.5]" gives 12.5 and "N/A" gives null. A parse failure also gives null.
     */
    public static Double parsePrice(String str) {
        if (str.length() > 0 && (str.charAt(0) == '[') && (str.charAt(str.length() - 1) == ']')) {
            str = str.substring(1, str.length() - 1);
        }

        if(!NumberUtils.isNumeric(str)) {
            return null;
        }

        double value;

        try {
           value = Double.parseDouble(str);
        } catch (NumberFormatException ex) {
            return null;
        }

        return value;
    }

    /**
     * Compares a new condition with each primary alert of the same condition type. Threshold mode
     * rejects an exact match on market, symbol, label and threshold, but only while isNewAlert is
     * false. Trailing mode returns true early when there is no series or the reference time is
     * older than the first point. Otherwise it asks Alert.isPointOnLine about the old line.
     */
    private boolean isUniqueCondition(AbstractCopyable newAlert) {

    	ThresholdCondition newThresholdAlert = null;
		TrailingCondition newTrailingAlert = null;
		double newValue = 0;
    	if(!editingExisting) {
    		newThresholdAlert = (ThresholdCondition) newAlert;
        }
    	else {
    		newTrailingAlert = (TrailingCondition) newAlert;
    		newValue = newTrailingAlert.getUpperBound();
    	}
        double[] series = null;
        if(dataRequest != null) {
        	// The series array fetched with 100 is the time axis that the reference value is
        	// searched in below.
        	series = dataRequest.series.getDataArray(100);
        }
        AlertRecord record;
        boolean checkMarket;
        boolean checkSymbol;
        boolean checkLabel;
        boolean checkValue;
        for(UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
        	record = alert.getCondition();
        	
        	if(editingExisting) {
        		if(!(record.getCondition() instanceof TrailingCondition)) continue;
        		
        		TrailingCondition oldAlert = (TrailingCondition) record.getCondition();
        		
        		checkMarket = false;
	            checkSymbol = false;
	            
	            if(oldAlert.getInstrument().getMarket().equals(newTrailingAlert.getInstrument().getMarket())) {
	                checkMarket = true;
	            }
	            if(oldAlert.getInstrument().getSymbol().equals(newTrailingAlert.getInstrument().getSymbol())) {
	                checkSymbol = true;
	            }
	            if(series == null) {
	            	return true;
	            }
	            double refVal = oldAlert.getReferenceValue();
	            double limVal = oldAlert.getLimitValue();
	            if(refVal < series[0]) {
	            	return true;
	            }
	    		// index of the reference time, or series.length when it is not in the series
	    		int index = 0;
	    		while(index < series.length && series[index] != refVal) {
	    			index++;
	    		}
	    		// Passes the old alert's reference index and limit value together with this
	    		// editor's endIndex, startValue and the new slope.
	    		if(checkMarket && checkSymbol && Alert.isPointOnLine(index, limVal, endIndex, startValue, newValue)) {
	    			return true;
	    		}
        	}
        	else {
        		if(!(record.getCondition() instanceof ThresholdCondition)) continue;
        		
        		ThresholdCondition oldAlert = (ThresholdCondition) record.getCondition();
        		checkMarket = false;
	            checkSymbol = false;
	            checkLabel = false;
	            checkValue = false;
	            if(oldAlert.getInstrument().getMarket().equals(newThresholdAlert.getInstrument().getMarket())) {
	                checkMarket = true;
	            }
	            if(oldAlert.getInstrument().getSymbol().equals(newThresholdAlert.getInstrument().getSymbol())) {
	                checkSymbol = true;
	            }
	            if(oldAlert.getLabel().equals(newThresholdAlert.getLabel())) {
	                checkLabel = true;
	            }
	            // Thresholds are compared with exact double equality, so 10.0 and 10.00001 count
	            // as different.
	            if(oldAlert.getThreshold() == newThresholdAlert.getThreshold()) {
	            	if(!isNewAlert) {
	            		checkValue = true;
	            	}
	                
	            }
	            if(checkMarket && checkSymbol && checkLabel && checkValue) {
	                return false;
	            }
        	}
        }

        return true;
    }



    /**
     * Fills detail labels and unfocused condition rows with current quote values. It does nothing
     * in trailing mode, where updateTargetPrice fills the labels, or while the quote or name
     * source is missing.
     */
    public void refreshValues(final boolean init) {

		if (quoteView.getQuote() == null || editingExisting) {
			return;
		}
    	if(quoteView.getNameSource() == null) {return;}

		ViewSettings viewSettings = AppContext.getInstance().getProfile()
				.getFormatSettings();

		for (TextView textView : valueLabels) {
			// The tag is the Integer code set by buildDetailRows.
			short code = ((Integer) textView.getTag()).shortValue();
			String rawValue = quoteView.getNameSource().getName(code);
			if(rawValue != null) {
				textView.setText(PriceFormat.formatPrice(code, rawValue, quoteView.getQuote().getSortIndex(), viewSettings));
			}
		}
		// Only rows of a fresh threshold alert are refreshed. Without focusActive a row shows the
		// raw value; with focusActive its condition is re-checked against the parsed value, or NaN
		// when the value is "N/A" or not numeric.
		if(!isNewAlert && !editingExisting) {
			for (ConditionView cView : conditionViews) {
				String rawValue = quoteView.getNameSource().getName((short) cView.getTypeCode());
				if (!cView.hasFocus() && !cView.focusActive) {
					cView.setValueText(rawValue);
				} else if (!cView.hasFocus() && cView.focusActive) {
					Double conditionValue = parsePrice(rawValue);
					if (!"N/A".equals(rawValue) && conditionValue != null) {
						cView.isConditionMet(conditionValue, false, true);
					} else {
						cView.isConditionMet(Double.NaN, false, true);
					}
				}
			}
		}
	}
    
    /**
     * Fills the first condition row and the contact rows from the alert. A threshold condition
     * gives type, sign and formatted value; any other condition marks the row as trailing and
     * computes the target. It then adds one contact row per email and per known device. The row
     * list must already hold the row added by initViews.
     */
    private void loadExistingAlert() {
    	ThresholdCondition cond = null;
        AbstractCopyable condition = alert.getCondition().getCondition();
        if(condition instanceof ThresholdCondition) {
        	cond = (ThresholdCondition) condition;
        }
        // An existing alert keeps exactly one condition, so adding is hidden.
        addConditionButton.setVisibility(View.GONE);
		if(quoteView.getQuote() == null) {return;}
		refreshValues(false);
		buildDetailRows();
		descriptionLabel.setVisibility(View.INVISIBLE);
		// firstElement throws on an empty Vector, so this needs initViews to have created a row.
		ConditionView cView = conditionViews.firstElement();
		if(cond != null) {
			cView.selectType(cond.getInstrument().getId());
			cView.setSign(cond.getLabel());

			ViewSettings viewSettings = AppContext.getInstance().getProfile()
					.getFormatSettings();
			cView.setValueText(PriceFormat.formatValue(
							(short) cond.getInstrument().getId(),
							cond.getThreshold(),
							quoteView.getQuote().getSortIndex(),
							viewSettings));
		}
		else {
			cView.isNewAlert = true;
			updateTargetPrice();
		}
        // A message equal to the literal placeholder is treated as no message.
        if(!alert.getMessage().equals("${MESSAGE}")) {
            cView.setExtraText(alert.getMessage());
        }
        cView.hideHelpView();
        // Only the list is cleared here; the container is expected to be empty after initViews.
        contactViews.clear();
        for (String rawEmail : alert.getEmailAddresses()) {
            ContactView contactView = new ContactView(activity, true, contactContainer, true);
			contactView.selectContact(new AlertContact(ContactFields.EMAIL_ADDRESS, rawEmail));
			// Rows alternate colors by position, as elsewhere.
			if(contactViews.size() % 2 == 0) {
            	contactView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
            }
            else {
            	contactView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
            }
            contactViews.add(contactView);
            contactContainer.addView(contactView.rootView);
        }

        String[] devices = alert.getRecipients();
        DevicePushManager manager = DevicePushManager.getInstance();
		for(String device : devices) {
			// Recipient ids are parsed as ints, and devices the push manager does not know are
			// left out.
			if(!manager.isUnknownDevice(Integer.parseInt(device))) {
                ContactView contactView = new ContactView(activity, true, contactContainer, true);
				contactView.selectDevice(Integer.parseInt(device), "", "", "");
	            if(contactViews.size() % 2 == 0) {
	            	contactView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
	            }
	            else {
	            	contactView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
	            }
                contactViews.add(contactView);
                contactContainer.addView(contactView.rootView);
            }
		} 
    }
    
    /**
     * Checks the contact rows on a background thread and stores them as the user's default list
     * under DEFAULT_ALERT_CONTACTS. A failed validation or a repeated contact stops without
     * storing anything. The progress dialog covers the work and a confirmation follows.
     */
    public void saveDefaultContacts(View view) {
    	progressDialog.setMessage(BaseApplication.resources.getString(R.string.please_wait));
        progressDialog.show();
    	new Thread(new Runnable() {

			@Override
			public void run() {
                SharedPreferences prefs = QuoteListSaver.getPreferencesFor(activity, AppContext.getInstance().getDataSource().getEmailValue());
				Vector<AlertContact> tempList = new Vector<AlertContact>();
				for (Iterator<ContactView> ite = contactViews.iterator(); ite.hasNext();) {
					final ContactView view = ite.next();
					// A new lock for each contact. The worker holds it while posting, and the
					// main-thread runnable cannot enter its block until wait releases it, so the
					// notify cannot come before the wait.
					final Object lock = new Object();
					contactValid = true;
					// validation runs on the main thread while this thread waits for it
					synchronized (lock) {
						BaseApplication.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (lock) {
									if(!view.validate(true, true)) {
										contactValid = false;
										lock.notify();
										return;
									}
									lock.notify();
								}
							}
						});
						try {
							lock.wait();
						} catch (InterruptedException e) {
							// An interrupt stops the save without storing anything and without
							// dismissing the dialog.
							e.printStackTrace();
							return;
						}
					}
					// An invalid contact ends the save and leaves the stored defaults unchanged.
					if(!contactValid) {
						progressDialog.dismiss();
						return;
					}
					
					// Duplicates are found with AlertContact equals, and the toast is shown on the
					// main thread.
					if(tempList.contains(view.getSelectedContact())) {
						BaseApplication.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
				   				Toast.makeText(activity, BaseApplication.resources.getString(R.string.duplicate_contact, view.getSelectedContact().getEmail()), Toast.LENGTH_LONG).show();
							}
						});
			   			return;
			   		}
					tempList.add(view.getSelectedContact());
				}
				SharedPreferences.Editor edit = prefs.edit();
	            edit.putString("DEFAULT_ALERT_CONTACTS", StringUtils.serializeToBase64(tempList));
	            // commit writes synchronously, which is acceptable on this background thread.
	            edit.commit();
	            BaseApplication.mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						AppUtils.showResourceDialog(activity, 
								0, R.string.defaults_saved);
					}
				});
	        }
			
        }).start();
    }
    
    /**
     * Replaces all contact rows with the saved default list, or an empty list when none is stored.
     * Saved push settings containing a "1|0" entry bring up the push dialog. With no push settings
     * and no saved defaults, the active device, if any, becomes the only default.
     */
    public void loadDefaultContacts(View view) {
    	SharedPreferences prefs = QuoteListSaver.getPreferencesFor(activity, AppContext.getInstance().getDataSource().getEmailValue());
        boolean contains = prefs.contains("DEFAULT_ALERT_CONTACTS");
        
        String rawData = prefs.getString("DEFAULT_ALERT_CONTACTS", null);
        Vector<AlertContact> contactsVector = null;
        if(rawData != null) {
        	contactsVector = (Vector<AlertContact>) AppUtils.deserializeFromBase64(rawData);
		} else {
			contactsVector = new Vector<AlertContact>();
		}
        
        List<String> savedPushSources = null;
        if(prefs.contains("PUSH_NOTIFS")) {
        	try {
        		// A push setting that cannot be deserialized is ignored and treated as absent.
        		savedPushSources = (List<String>) AppUtils.deserializeFromBase64(prefs.getString("PUSH_NOTIFS", null));
			} catch (Exception e) {
			}
        }
        if(savedPushSources != null) {
        	for (Iterator<String> ite = savedPushSources.iterator(); ite.hasNext();) {
				String[] singleString = ite.next().split("\\|");
				// Entries have the form "a|b". The first entry equal to "1|0" shows the dialog
				// once.
				if(singleString[0].equals("1") && singleString[1].equals("0")) {
					showPushDialog();
					break;
				}
			}
        }
        else if(!contains) {
        	Device activeDevice = DevicePushManager.getInstance().getActiveDevice();
	        if(activeDevice != null) {
	        	contactsVector.add(new AlertContact(ContactFields.DEVICE, activeDevice));
	        }
        }
        if(contactsVector == null) {
        	return;
        }
        // The current rows are dropped so the defaults replace them rather than being added to
        // them.
        contactViews.clear();
        contactContainer.removeAllViews();
		for (Iterator<AlertContact> it = contactsVector.iterator(); it.hasNext();) {
			ContactView cView = new ContactView(activity, true, contactContainer, isNewAlert);
			cView.selectContact(it.next());

			if(contactViews.contains(cView)) {
            	continue;
            }
            // Colors alternate by the position the new row will take.
            if(contactViews.size() % 2 == 0) {
            	cView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
            }
            else {
            	cView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
            }
            contactViews.add(cView);
            contactContainer.addView(cView.rootView);
		}
    }
    
    void showMessage(String message) {
		AppUtils.showMessageDialog(activity, null, message);
    }

    /**
     * Chooses a default condition type from which of three fields have a value other than "N/A": 2
     * when all three do, 0 when the second and third do, 1 when only the first does, and -1
     * otherwise. For example, the first missing with the other two present gives 0. The first
     * field also counts as missing when settings.matches accepts the quote.
     */
    private int getDefaultConditionType() {
		AppEnvironment settings = AppContext.getInstance().getSettings();
        CodeMap codes = settings.getFieldCodes();
        if (quoteView == null || quoteView.getNameSource() == null) {
            return -1;
        }

        boolean hasPrice = !quoteView.getNameSource().getName(codes.getNameCode()).equals("N/A") && !settings.matches(quoteView);
        boolean hasRange = !quoteView.getNameSource().getName(codes.getTypeCode()).equals("N/A");
        boolean hasVolume = !quoteView.getNameSource().getName(codes.getVisibleCode()).equals("N/A");

        if(hasPrice && hasRange && hasVolume) {
            return 2;
        }
        if(hasRange && hasVolume) {
            return 0;
        }
        if(hasPrice) {
            return 1;
        }
        return -1;
    }

    /**
     * Builds the detail rows of label and value under the header. In threshold mode it adds one
     * pair per field code of the matching event item, two pairs to a row. In trailing mode it adds
     * a single pair for code 10. Values start as "N/A" and are filled in later.
     */
    private void buildDetailRows() {
        if (quoteView == null) {
            return;
        }

		descriptionLabel.setText(quoteView.getQuote().getName());

        // A 5 dp left margin, converted to pixels with the screen density.
        labelLayoutParams.leftMargin = (int) (BaseApplication.density * 5);

        detailsContainer.setOrientation(LinearLayout.VERTICAL);
		// Old labels are dropped so refreshes only touch the labels of the current rows.
		valueLabels.clear();
        
        int type = getDefaultConditionType();
        if(type == -1) {
            type = quoteView.getQuote().getSortGroup();
        }
        
        
        if(AppContext.getInstance().getEventItems().size() > 0 && !editingExisting) {
        	for (ValueList value : AppContext.getInstance().getEventItems()) {
    			if(value.getKey() == type) {

                    int size = value.getValues().size();
                    LinearLayout layout = null;
                    TextView valueLabel;
                    TextView label;
    				for (int i = 0; i < size; i++) {
    					int code = value.getValues().get(i);
                        // A new row starts at each even index, so each row holds two pairs. Five
                        // codes give three rows, the last with one pair.
                        if(i % 2 == 0) {
                            layout = new LinearLayout(activity);
                            layout.setGravity(Gravity.RIGHT);
                        }
    					label = new TextView(activity);
    					valueLabel = new TextView(activity);
    					
    					if(BaseApplication.regularTypeface != null) {
    						label.setTypeface(BaseApplication.regularTypeface);
    						valueLabel.setTypeface(BaseApplication.regularTypeface);
    					}
						label.setLayoutParams(labelLayoutParams);
						valueLabel.setLayoutParams(valueLayoutParams);
                        CodeMap codes = AppContext.getInstance().getSettings()
                                .getFieldCodes();
						
						// The label is the alert-type label for the code, or the item's own label
						// when that is empty. A code with no news item keeps an empty label.
						for (LabeledCode addInfo : AppContext.getInstance().getNewsItems()) {
							if(code == addInfo.getCode()) {
								
							    String labelText = AlertConverter.getAlertTypeLabel(codes
								    		    					.toCode((short) addInfo.getCode()));
							    if(labelText.length() == 0) {
							    	labelText = addInfo.getLabel();
							    }
								label.setText(labelText + ": ");
							}
						}
						// Shows "N/A" until refreshValues or updateTargetPrice fills it. The tag
						// lets those methods look up the code.
						valueLabel.setText("N/A");
						valueLabel.setTag(code);
						
						label.setTextColor(AppNavigator.getQuoteCache().padding());
						valueLabel.setTextColor(AppNavigator.getQuoteCache().padding());
						valueLabels.add(valueLabel);	
                        

                        layout.addView(label);
                        layout.addView(valueLabel);
                        
                        // Only the first pair of a row finds the row without a parent, so each row
                        // is added once. All rows share rowLayoutParams.
                        if(layout.getParent() == null) {
                            rowLayoutParams.gravity = Gravity.RIGHT;
                            layout.setLayoutParams(rowLayoutParams);
                            detailsContainer.addView(layout);
                        }
    				}
    			}
    		}
        }
        else if(editingExisting) {
        	   // Trailing mode shows one pair for code 10, which updateTargetPrice fills with the
        	   // last series value.
        	   LinearLayout layout = new LinearLayout(activity);
                   layout.setGravity(Gravity.RIGHT);
                   TextView valueLabel;
                   TextView label;
   					label = new TextView(activity);
   					valueLabel = new TextView(activity);
   					
   					if(BaseApplication.regularTypeface != null) {
   						label.setTypeface(BaseApplication.regularTypeface);
   						valueLabel.setTypeface(BaseApplication.regularTypeface);
   					}
						label.setLayoutParams(labelLayoutParams);
						valueLabel.setLayoutParams(valueLayoutParams);
						CodeMap codes = AppContext.getInstance().getSettings()
                                .getFieldCodes();
   					
						for (LabeledCode addInfo : AppContext.getInstance().getNewsItems()) {
							if(10 == addInfo.getCode()) {
								
							    String labelText = AlertConverter.getAlertTypeLabel(codes
								    		    					.toCode((short) addInfo.getCode()));
							    if(labelText.length() == 0) {
							    	labelText = addInfo.getLabel();
							    }
								label.setText(labelText + ": ");
							}
						}
   					valueLabel.setText("N/A");
   					valueLabel.setTag(10);
   					
   					label.setTextColor(AppNavigator.getQuoteCache().padding());
   					valueLabel.setTextColor(AppNavigator.getQuoteCache().padding());
   					valueLabels.add(valueLabel);	
                           

                       layout.addView(label);
                       layout.addView(valueLabel);
                       
                       if(layout.getParent() == null) {
                           rowLayoutParams.gravity = Gravity.RIGHT;
                           layout.setLayoutParams(rowLayoutParams);
                           detailsContainer.addView(layout);
                       }
        }
		
    }

	
	/**
	 * Finds the quote for the condition's instrument by its "symbol|market" key, creating a new
	 * QuoteSymbol when none is loaded, and wraps it in a view from the connection's service. Only
	 * threshold and trailing conditions supply an instrument here.
	 */
	private QuoteView getDataSourceQuote(AbstractCopyable condition) {
		Instrument instrument = null;
		if(condition instanceof ThresholdCondition) {
			instrument = ((ThresholdCondition) condition).getInstrument();
		}
		else if(condition instanceof TrailingCondition) {
			instrument = ((TrailingCondition) condition).getInstrument();
		}
		String symbolKey = instrument.getSymbol() + "|" + instrument.getMarket();
		QuoteSymbol quoteSource = null;
		for (QuoteSymbol quote : AppContext.getInstance().getDataSource().getQuotes()) {
			if(quote.getSymbolKey().equals(symbolKey)) {
				quoteSource = quote;
				break;
			}
		}
		if(quoteSource == null) {
			quoteSource = new QuoteSymbol(symbolKey, instrument.getDisplayName(), ServerFactory.getInstance());
		}
		QuoteView q = ((BaseApplication)activity.getApplication()).getConnectionChecker().getServiceWrapper()
				.getOrCreateView(quoteSource);
		return q;
	}
	
	/**
	 * Inflates the triggered layout and fills a read-only list: a header, the email content, a
	 * spacer, then the notification channels. Those are on-screen when set, the joined emails, and
	 * the names of recipient devices found among active or inactive devices. Both action buttons
	 * are hidden.
	 */
	private void showTriggeredView() {
        		
		rootView = inflater.inflate(R.layout.alert_triggered, parentView, false);
		Button updateButton = (Button) rootView.findViewById(R.id.update_button);
    	Button unsubscribeButton = (Button) rootView.findViewById(R.id.unsubscribe_button);
    	RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.triggered_root);
    	root.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
    	TableLayout table = (TableLayout) rootView.findViewById(R.id.triggered_table);
    	LinearLayout detailsLayout = (LinearLayout) rootView.findViewById(R.id.triggered_details);
    	updateButton.setVisibility(View.GONE);
    	unsubscribeButton.setVisibility(View.GONE);
    	
    	alert.getCondition();
    	
    	detailsLayout.addView(createColoredRow(BaseApplication.resources.getString(R.string.triggered_header), "", AppNavigator.getQuoteCache().fillColor()));
    	
    	detailsLayout.addView(createRow(alert.getEmailContent(), ""));
    	detailsLayout.addView(createRow("", ""));
    	detailsLayout.addView(createColoredRow(BaseApplication.resources.getString(R.string.notifications), "", AppNavigator.getQuoteCache().fillColor()));
    	
    	if(alert.isOnScreen()) {detailsLayout.addView(createRow(BaseApplication.resources.getString(R.string.on_screen) + " ", ""));}
    	if(alert.getEmailAddresses().length > 0) {
    		String emailsLine = "";
    		for(String s : alert.getEmailAddresses()) {
    			emailsLine += s + ";";
    		}
    		detailsLayout.addView(createRow(BaseApplication.resources.getString(R.string.email) + " ", emailsLine));
    	}
    	
    	List<Device> activeDevices = DevicePushManager.getInstance().getActiveDevices();
    	List<Device> inactiveDevices = DevicePushManager.getInstance().getInactiveDevices();
    	
    	if(alert.getRecipients().length > 0) {
    		String secondColumn = "";
    		for(String s : alert.getRecipients()) {
    			for(Device d : activeDevices) {
					// Recipient ids are parsed to ints. An id matching no device adds nothing, and
					// one found in both lists is named twice.
					if(d.deviceId == Integer.parseInt(s)) {
						secondColumn += d.deviceName + ";";
					}
				}
				for(Device d : inactiveDevices) {
					if(d.deviceId == Integer.parseInt(s)) {
						secondColumn += d.deviceName + ";";
					}
				}
    		}
    		detailsLayout.addView(createRow(BaseApplication.resources.getString(R.string.devices) + " ", secondColumn));
    	}


    }
	/**
	 * Builds a horizontal row of two texts that share one params object with a 5 dp left margin,
	 * themed like the rest of the editor.
	 */
	private View createRow(String title, String value) {
		TextView left = new TextView(activity);
		TextView right = new TextView(activity);
		LinearLayout rowLayout = new LinearLayout(activity);
		if(BaseApplication.regularTypeface != null) {
			left.setTypeface(BaseApplication.regularTypeface);
			right.setTypeface(BaseApplication.regularTypeface);
		}
		LinearLayout.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (BaseApplication.density * 5), 0, 0, 0);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		left.setLayoutParams(params);
		left.setText(title);
		left.setTextColor(AppNavigator.getQuoteCache().padding());
		right.setLayoutParams(params);
		right.setText(value);
		right.setTextColor(AppNavigator.getQuoteCache().padding());
		rowLayout.addView(left, params);
		rowLayout.addView(right, params);
		return rowLayout;
	}

	/**
	 * Like createRow, but both texts take the given color and use the shared value params with no
	 * margin.
	 */
	private View createColoredRow(String title, String value, int color) {
		TextView left = new TextView(activity);
		TextView right = new TextView(activity);
		LinearLayout rowLayout = new LinearLayout(activity);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		if(BaseApplication.regularTypeface != null) {
			left.setTypeface(BaseApplication.regularTypeface);
			right.setTypeface(BaseApplication.regularTypeface);
		}
		left.setText(title);
		left.setTextColor(color);
		right.setText(value);
		right.setTextColor(color);
		rowLayout.addView(left, valueLayoutParams);
		rowLayout.addView(right, valueLayoutParams);
		return rowLayout;
	}
	/**
	 * Asks to enable web push. A BaseActivity shows its own dialog 13. Otherwise OK starts a
	 * thread that sets "1|1" as push sources for the stored device id, rewrites the saved
	 * PUSH_NOTIFS list and refreshes the device id.
	 */
	private void showPushDialog() {
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).showDialog(13, null);

        } else {

            CustomDialog builder = new CustomDialog(activity);
		    builder.setMessage(activity.getResources().getString(R.string.enable_web_push));
		    builder.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
			    }
		    });
		    builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    new Thread(new Runnable() {
					    @Override
					    public void run() {
                            SharedPreferences prefs = QuoteListSaver.getPreferencesFor(BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
                            int currentDeviceID = PushPreferences.getStoredDeviceId(activity, AppContext.getInstance().getDataSource().getEmailValue());
						    PushSync.setPushSources(new String[] {"1|1"}, currentDeviceID);
						    SharedPreferences.Editor edit = prefs.edit();
						    List<String> notifs = null;
						    if(prefs.contains("PUSH_NOTIFS")) {
						        try {
						        	notifs = (List<String>) AppUtils.deserializeFromBase64(prefs.getString("PUSH_NOTIFS", null));
						        } catch (Exception e) {
						        }
						    }
						    List<String> connections = null;
						    if(notifs != null) {
						    	connections = new ArrayList<String>();
						    	// Any saved entry whose first part is 1 becomes "1|1". For
						    	// example, "1|0" becomes "1|1" and "3|0" stays as it is.
						    	for (Iterator<String> iterator = notifs.iterator(); iterator.hasNext();) {
                                    String rawSource = iterator.next();
									String[] splitSource = rawSource.split("\\|");
									int marketID = Integer.parseInt(splitSource[0]);
									if(marketID == 1) {
										rawSource = "1|1";
									}
									connections.add(rawSource);
								}
						    }
						    else {
						        // With nothing saved, the list is built from the market snapshots.
						        // Id 1 is forced to enabled, and others follow their default, so
						        // id 4 enabled by default gives "4|1".
						        connections = new ArrayList<String>();
						        for(MarketItem source : AppContext.getInstance().getSnapshots()) {
						        	if(source.getId() != 1) {
						        		connections.add(source.getId() + "|" + (source.isDefaultEnabled() ? 1 : 0));
						        	}
						        	else {
						        		connections.add(source.getId() + "|1");
						        	}
						        }
						    }

						    try {
						        // A failure while serializing or committing is ignored.
						        edit.putString("PUSH_NOTIFS", StringUtils.serializeToBase64(connections)).commit();
						    } catch (Exception ex) {
						
						    }
						    PushPreferences.refreshDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());

					    }
				    }).start();
			    }
		    });
		    builder.show();
        }

	}

	/**
	 * Refreshes the available contacts and offers them by name. Email entries are labelled with
	 * the enum name, and devices by their name unless a row already uses them. With replaceContact
	 * the pick goes into the given row; otherwise a new row is added, and a single choice is added
	 * straight away without showing the dialog. Any earlier picker still showing is dismissed.
	 */
	public void showContactPicker(final boolean replaceContact, final ContactView contactView) {
		CustomDialog picker = new CustomDialog(activity);
		final Vector<String> temp = new Vector<String>();
		
		loadAvailableContacts();
		// The neutral button opens the push device preferences screen.
		picker.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.push_settings, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent push = new Intent();
				push.setClass(activity, AppPreferences.class);
				push.putExtra("SCREEN_KEY", AppPreferences.pushDevicesKey);
				activity.startActivity(push);
			}
		});
		
		for (Iterator<AlertContact> it = availableContacts.iterator(); it.hasNext();) {
			final AlertContact contact = it.next();
			switch (contact.getContactField()) {
			case EMAIL_ADDRESS: {
				temp.add(ContactFields.EMAIL_ADDRESS.toString());
				break;
			}
			case DEVICE: {
				boolean deviceUsed = false;
				for (Iterator<ContactView> ite = contactViews.iterator(); ite.hasNext();) {
					ContactView view = ite.next();
					if(view.getSelectedContact().getContactField() == ContactFields.DEVICE) {
						if(view.getSelectedContact().getDevice() != null && contact.getDevice() != null) {
							if(view.getSelectedContact().getDevice().deviceId == contact.getDevice().deviceId) {
								deviceUsed = true;
							}
						}
					}
				}
				if(contact.getDevice() != null && !deviceUsed) {
					temp.add(contact.getDevice().deviceName);
				}
				break;
			}
				
			default:
				break;
			}
		}
		
		int count = 0;
		contactNames = new CharSequence[temp.size()];
		for (CharSequence string : temp) {
			contactNames[count] = string;
			++count;
		}
		
		if(replaceContact) {
			picker.setItems(contactNames, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					// which indexes availableContacts directly, and the picked contact is removed
					// so it is not offered again.
					if(which >= availableContacts.size()) {return;}
					contactView.selectContact(availableContacts.elementAt(which));
					availableContacts.remove(which);
					currentDialog = null;
				}
			});
			picker.show();
		}
		else {
			
			// With a single choice, element 0 is added without showing a dialog and stays in
			// availableContacts.
			if(contactNames.length == 1) {
				ContactView newView = new ContactView(activity, true, contactContainer, isNewAlert);
				if(contactViews.size() % 2 == 0) {
	            	newView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
	            }
	            else {
	            	newView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
	            }
	            newView.selectContact(availableContacts.elementAt(0));
				contactViews.add(newView);
				contactContainer.addView(newView.rootView, defaultLayoutParams);
				newView.editText.clearFocus();
			}
			else {
				
				picker.setItems(contactNames, new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int which) {
						if(which >= availableContacts.size()) {return;}
						ContactView newView = new ContactView(activity, true, contactContainer, isNewAlert);
						if(contactViews.size() % 2 == 0) {
			            	newView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
			            }
			            else {
			            	newView.rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
			            }
		                newView.selectContact(availableContacts.elementAt(which));
						availableContacts.remove(which);
						contactViews.add(newView);
						contactContainer.addView(newView.rootView, defaultLayoutParams);
						currentDialog = null;
					}
				});
				picker.show();
			}
		}
		if(currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		// Kept even when not shown, so updateContactNames has a dialog to update.
		currentDialog = picker;
	}
	
	/**
	 * Recolors contact rows by position after a removal. Removing row 1 of 3 moves the old row 2
	 * to index 1, which takes the border color.
	 */
	public void updateContactColors() {
		for(int i = 0; i < contactViews.size(); i ++) {
			if(contactViews.get(i) == null) continue;
			if (i % 2 == 0) {
				contactViews.get(i).rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
		    } else {
		    	contactViews.get(i).rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
		    }
		}
	}
	
	/**
	 * Same position-based recoloring for condition rows.
	 */
	public void updateConditionColors() {
		for(int i = 0; i < conditionViews.size(); i ++) {
			if(conditionViews.get(i) == null) continue;
			if (i % 2 == 0) {
				conditionViews.get(i).rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
		    } else {
		    	conditionViews.get(i).rootView.setBackgroundColor(AppNavigator.getQuoteCache().border());
		    }
		}
	}
	
	
	/**
	 * Rebuilds availableContacts with one email-type contact per entry in AlertConfig.labels,
	 * followed by the active devices. Devices whose push sources contain a "1|0" entry, and
	 * devices already used by a contact row, are skipped.
	 */
	public void loadAvailableContacts() {
		
		availableContacts.clear();
		for (String s : AlertConfig.labels) {
			availableContacts.add(new AlertContact(ContactFields.EMAIL_ADDRESS));
		}
		List<Device> activeDeviceList = DevicePushManager.getInstance().getActiveDevices();
		
		for (Iterator<Device> iterator = activeDeviceList.iterator(); iterator
				.hasNext();) {
			Device activeDevice = iterator.next();
			// Do not display devices that has disabled for webpush.
			boolean hasWebId = false;
			for (String source : activeDevice.pushSources) {
				String[] splitSource = source.split("\\|");
				// Entries without a "|" are ignored.
				if (splitSource.length > 1) {
					if (Integer.parseInt(splitSource[0]) == 1
							&& Integer.parseInt(splitSource[1]) == 0) {
						hasWebId = true;
						break;
					}
				}
			}
			if (hasWebId) {
				continue;
			}

			boolean deviceUsed = false;

			for (Iterator<ContactView> ite = contactViews.iterator(); ite
					.hasNext();) {
				ContactView view = ite.next();

				if (view.getSelectedContact().getDevice() != null) {
					if (view.getSelectedContact().getDevice().deviceId == activeDevice.deviceId) {
						deviceUsed = true;
						break;
					}
				}

			}

			if (!deviceUsed) {
				availableContacts.add(new AlertContact(ContactFields.DEVICE, activeDevice));
			}

		}
		
	}
	
	/**
	 * Recomputes the picker labels using the same rules as showContactPicker and pushes them into
	 * the current dialog, if there is one.
	 */
	public void updateContactNames() {
		final Vector<String> temp = new Vector<String>();
		for (Iterator<AlertContact> it = availableContacts.iterator(); it.hasNext();) {
			final AlertContact contact = it.next();
			switch (contact.getContactField()) {
			case EMAIL_ADDRESS: {
				temp.add(ContactFields.EMAIL_ADDRESS.toString());
				break;
			}
			case DEVICE: {
				boolean deviceUsed = false;
				for (Iterator<ContactView> ite = contactViews.iterator(); ite.hasNext();) {
					ContactView view = ite.next();
					if(view.getSelectedContact().getContactField() == ContactFields.DEVICE) {
						if(view.getSelectedContact().getDevice() != null && contact.getDevice() != null) {
							if(view.getSelectedContact().getDevice().deviceId == contact.getDevice().deviceId) {
								deviceUsed = true;
							}
						}
					}
				}
				if(contact.getDevice() != null && !deviceUsed) {
					temp.add(contact.getDevice().deviceName);
				}
				break;
			}
				
			default:
				break;
			}
		}
		int count = 0;
		contactNames = new CharSequence[temp.size()];
		for (CharSequence string : temp) {
			contactNames[count] = string;
			++count;
		}
		if(currentDialog != null) {
			currentDialog.updateItems(contactNames);
		}
	}
	
	/**
	 * A null bar recomputes the target. A bullish bar first takes the precision of its tick.
	 */
	@Override
	public void addMarker(Bar bar) {
		if(bar == null) {
			updateTargetPrice();
		}
		else {
			if(bar.isBullish()) {
				// The bar's high value becomes the precision used when formatting the projected
				// value.
				precision = bar.getHigh();
				updateTargetPrice();
			}
		}
	}

	/**
	 * Takes the precision from the series end and recomputes the target.
	 */
	@Override
	public void addOverlay(SeriesSource series) {
		precision = series.getEnd();
		updateTargetPrice();
	}

	@Override
	public int getSeriesRequestId() {
		// Needs dataRequest, which is only set in trailing mode.
		return dataRequest.series.reqId;
	}

	@Override
	public int getWantedPointCount() {
		return wantedPointCount;
	}
	
	/**
	 * Projects the trailing line to the newest point and shows the result. It finds the reference
	 * time in the series time array, takes the line's value there, and adds slope times the number
	 * of points to the newest point. The label, Save button and condition rows are then updated on
	 * the main thread. It returns early without data, without an exact time match, or after asking
	 * for more history.
	 */
	private void updateTargetPrice() {
		final TrailingCondition trailing = (TrailingCondition) alert.getCondition().getCondition();
		// The array fetched with 104 supplies values, and the one fetched with 100 is searched as
		// the time axis.
		final double[] dataset = dataRequest.series.getDataArray(104);
		final double[] dataset2 = dataRequest.series.getDataArray(100);
		if(dataset == null || dataset2 == null) {
			return;
		}
		// Converts the stored reference time to the chart's time units by multiplying by 1000.
		double time = trailing.getReferenceValue() * 1000;
		// The reference time is earlier than the oldest loaded point, so more history is requested
		// and this call ends. wantedPointCount becomes the current count plus 200, for example 500
		// points give 700. It is reported through getWantedPointCount(). At 1000 points or more, the
		// computation goes ahead with the data already loaded.
		if(time < dataset2[0]) {
			if(dataRequest.series.getSize() < 1000) {
				wantedPointCount = dataRequest.series.getSize() + 200;
				InstanceHolder.getInstance().refreshSeries(dataRequest.series.reqId);
				return;
			}
		}
		// Cleared once no more history is being requested.
		wantedPointCount = 0;
		// Searches only the filled part of the time array. Only an exact time match gives a
		// non-negative index, so a reference between points stops here.
		int index = ArrayUtils.binarySearch(dataset2, 0, dataRequest.series.mX.getSize(), time);
		if(index < 0) {
			return;
		}
		// Same start value rule as the constructor: computeLimitTarget for a nonzero slope,
		// otherwise the stored limit value.
		double slopeToUse = trailing.getUpperBound();
		if(slopeToUse != 0) {
			startValue = trailing.computeLimitTarget();
		}
		else {
			startValue = trailing.getLimitValue();
		}
		
		endIndex = index;
		lastIndex = dataRequest.series.mXY.getSize() - 1;
		// Keeps the projection distance at least 1. With 10 points and the reference at index 9,
		// lastIndex becomes 8.
		if(lastIndex == endIndex) {
			lastIndex = lastIndex - 1;
		}
		// For example, slope 0.5, endIndex 90, lastIndex 99 and startValue 20 give 0.5 × 9 + 20 =
		// 24.5.
		estimatedValue = slopeToUse * Math.abs(lastIndex - endIndex) + startValue;
		// The newest value becomes every row's threshold.
		final double threshold = dataset[dataRequest.series.mXY.getSize() - 1];
		// View updates are posted to the main handler so they run on the main thread whichever
		// thread called this.
		BaseApplication.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ViewSettings viewSettings = AppContext.getInstance().getProfile()
						.getFormatSettings();
				for (TextView textView : valueLabels) {
					try {
						int code = ((Integer) textView.getTag()).intValue();

						// Only the code 10 label, which buildDetailRows creates in trailing mode,
						// gets the newest value.
						if(code != 10) {
							continue;
						}
						String rawValue;
							rawValue = PriceFormat.formatValue(
									(short) code,
									dataset[dataRequest.series.getSize() - 1],
									quoteView.getQuote().getSortIndex(),
									viewSettings);
						
						textView.setText(rawValue);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Enables Save again now that the target has been computed.
				rootView.findViewById(R.id.save_button).setEnabled(true);
				for (ConditionView cView : conditionViews) {
					
					cView.threshold = threshold;
					cView.setBasePrice(PriceFormat.formatValue((short) 104,
							estimatedValue, precision,
							viewSettings));
				}
			}
		});
	}
    
    /**
     * Writes the captured trailing values back when leaving the editor. This is skipped if the
     * intent says not_modified or a save has just finished the activity, and only applies in
     * trailing mode.
     */
    public void saveOriginalValues() {
    	if(alert != null && !activity.getIntent().getBooleanExtra("com.veldefen.not_modified", false) && !finishRequested) {
			if(editingExisting) {
				TrailingCondition trailing = (TrailingCondition) alert.getCondition().getCondition();
				trailing.setValues(originalTime, originalValue, originalSlope);
			}
    	}
	}
	
}
