/*
 * Provides the base for the app's activities: every layout given to setContentView is wrapped in a
 * StatusHeaderLayout along with a newly built action bar, and the action bar helpers configure
 * that bar's controller, so they only work after setContentView. The lifecycle callbacks keep
 * AppNavigator's top and current activity and the application's current activity in step, and
 * onResume restarts the activity when the color style or session key has changed since onCreate.
 * Numbered dialogs are built in onCreateDialog and get their title and message through a Bundle
 * from showMessageDialog, while showAlert and showHtmlDialog show dialogs directly.
 */
package com.veldefen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.ActionBarController;
import unnamed.ActionBarViewController;
import unnamed.AppContext;
import unnamed.QuoteSource;
import unnamed.AppNavigator;
import unnamed.AppUtils;
import unnamed.ConfigLoader;
import unnamed.ColorStyle;
import unnamed.ConfirmDialog;
import unnamed.CustomDialog;
import unnamed.DrawableState;
import unnamed.DrawableUtils;
import unnamed.FlagDispatcher;
import unnamed.InputDialog;
import unnamed.MapObjectPacket;
import unnamed.MarketItem;
import unnamed.PopupMenuItem;
import unnamed.MessageProgressDialog;
import unnamed.PushPreferences;
import unnamed.QuoteGroup;
import unnamed.QuoteSymbol;
import unnamed.R;
import unnamed.ServerFactory;
import unnamed.ServiceManager;
import unnamed.StatusHeaderLayout;
import unnamed.StringUtils;
import unnamed.TabContainer;
import unnamed.UserAccount;
import unnamed.QuoteListSaver;
import unnamed.Workspace;

/**
 * An abstract base activity that wraps the content view in a status header
 * layout with an action bar, keeps track of the top activity and provides the
 * dialogs shared by the application's activities.
 */
public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Used only to log failures while saving a newly created workspace.
	 */
	private static final Logger logger = Logger.getLogger(BaseActivity.class.getName());
	protected AppContext quoteManager;
	public Activity parentActivity;
	/**
	 * Color style captured in onCreate; onResume compares it with AppNavigator.getQuoteCache() to
	 * decide whether to restart.
	 */
	private ColorStyle theme;
	/**
	 * Session key captured in onCreate; a different non-null AppNavigator.currentKey at resume
	 * triggers a restart.
	 */
	private String savedSession;
	/**
	 * Null until setContentView runs; setContentTitle, setContentStatus and onConfigurationChanged
	 * use it without a null check.
	 */
	private StatusHeaderLayout contentLayout;

	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	/**
	 * Replaced on each setContentView call, so its settings must be applied again after the
	 * content view changes.
	 */
	public ActionBarController actionBarController;

	protected BaseActivity() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		quoteManager = getAppInstance().getAppManager();
		parentActivity = getParent();

		AppNavigator.setTopActivity(this);
		AppNavigator.currentActivity = this;
		
		theme = getAppInstance().getColorStyle();
		savedSession = AppNavigator.currentKey;

		BaseApplication.applyLocale();
		// Passing null instead of the saved Bundle means the framework restores no saved fragments
		// or view state when the activity is recreated.
		super.onCreate(null);
	}

	@Override
	public final void setContentView(final int layoutResID) {
		// Inflated without a parent because it is attached through the StatusHeaderLayout instead.
		View contentView = View.inflate(this, layoutResID, null);
		attachStatusLayout(contentView);
		super.setContentView(contentLayout);
	}

	@Override
	public final void setContentView(final View view) {
		attachStatusLayout(view);
		super.setContentView(contentLayout);
	}

	private void attachStatusLayout(final View view) {
		BaseApplication app = getAppInstance();
		QuoteSource config = app.getUiConfig();
		ColorStyle theme = app.getColorStyle();
		RelativeLayout actionBar = createActionBar();
		actionBar.setId(R.id.action_bar);
		// Replaces the previous wrapper; the header and action bar are rebuilt each time rather
		// than reused.
		contentLayout = new StatusHeaderLayout(this, actionBar, view, theme, config);
	}

	protected RelativeLayout createActionBar() {
		ActionBarView view = new ActionBarView(this);
		actionBarController = new ActionBarViewController(view);
		// Home clicks go to onActionBarClick, which subclasses override; setupActionBarWithHandler
		// and setUpNavigation replace this listener.
		actionBarController.setActionListener(new ActionBarView.HomeClickListener() {
			@Override
			public boolean onHomeClick(View view) {
				return onActionBarClick(view);
			}
		});
		return view;
	}
	
	protected final void clearActionBar() {
		actionBarController.clear();
	}
	
	protected final void setActionBarTitle(int displayOptions, String title) {
		actionBarController.setDisplayOptions(displayOptions);
		actionBarController.setTitle(title);
	}

	protected final void setupActionBar(List<PopupMenuItem> items,
			int displayOptions, String title) {
		setActionBarTitle(displayOptions, title);
		actionBarController.setItems(items);
	}
	
	protected final void setupActionBarWithHandler(List<PopupMenuItem> items, 
			int displayOptions, String title, ActionBarView.HomeClickListener handler) {
		setupActionBar(items, displayOptions, title);
		actionBarController.setActionListener(handler);
	}

	protected final void setupActionBarWithView(List<PopupMenuItem> items, 
			int displayOptions, String title, ActionBarView.HomeClickListener handler, View view) {
		setupActionBarWithHandler(items, displayOptions, title, handler);
		actionBarController.setCustomView(view);
	}
	
	/**
	 * Removes every non-null fragment in one transaction and runs it at once, so code that follows
	 * sees an empty fragment manager.
	 */
	protected final void clearFragments() {
		FragmentManager host = getSupportFragmentManager();
		FragmentTransaction trans = host.beginTransaction();
		List<Fragment> fragments = host.getFragments();
		if (fragments != null) {
			for (Fragment fr : fragments) {
				if (fr != null) {
					trans.remove(fr);
				}
			}
		}
		trans.commit();
		host.executePendingTransactions();
	}
	
	/**
	 * Override to handle action bar home or icon click. 
	 * @param view The view that has been clicked
	 * @return True if handled and no further processing is needed.
	 */
	@SuppressWarnings("static-method")
	protected boolean onActionBarClick(View view) {
		return false;
	}
	
	/**
	 * Logged in gives a log-out item that asks for confirmation first; otherwise it gives a log-in
	 * item that opens the main activity for the account's email.
	 */
	protected final PopupMenuItem createAccountMenuItem() {
		BaseApplication baseApp = getAppInstance();
			final UserAccount account = baseApp.getConnectionChecker().getConnectionSettings();
			PopupMenuItem item = null;
			
			if (account.isLoggedIn()) {
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ConfirmDialog(BaseActivity.this, quoteManager, account).showMessage(
								getString(R.string.logout_confirm),
								 R.string.yes, R.string.no);
					}
				};
				final String buttonTitle = getString(R.string.log_out);
				item = new PopupMenuItem(buttonTitle, listener);
			} else {
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							ConfigLoader.launchMainActivity(BaseActivity.this, account.getEmailValue());						
					}
				};
				final String buttonTitle = getString(R.string.log_in);
				item = new PopupMenuItem(buttonTitle, listener);
			}
			return item;
	}
	
	/**
	 * Returns the result of ensureLoggedIn; callers such as AppAbout skip building their content
	 * when it is false.
	 */
	protected final boolean isActivityVisible() {
		if (!getAppInstance().ensureLoggedIn(this)) {
			return false;
		}
		return true;
	}
	
	protected final void addHeaderView(String title) {
		BaseApplication baseApp = getAppInstance();
		ColorStyle theme = baseApp.getColorStyle();
		// action bar display options for the logo header
		actionBarController.setDisplayOptions(145);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The navigation view is 120 dp wide and the header at least 53 dp tall, converted to
		// pixels for this screen density.
		final int navigationWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 120, metrics);
		final int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 53, metrics);

		final LinearLayout.LayoutParams navigationLLP = new LinearLayout.LayoutParams(
				navigationWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, so they do not scale with density.
		navigationLLP.setMargins(5, 20, 0, 20);

		View navigationView;
		// An image is used when the application has navigation items; otherwise a plain text label
		// stands in.
		if (baseApp.getNavigationItems() != null) {
			navigationView = new ImageView(this);
			DrawableState navDrawable = baseApp.getNavigationItems();
			// When visible is set on the drawable state, the image is tinted with the style's
			// resolveColorD color.
			if (navDrawable.isVisible()) {
				((ImageView) navigationView).setImageDrawable(
					DrawableUtils.tintDrawable(navDrawable.getDrawable(), theme.resolveColorD())
				);
			} else {
				((ImageView) navigationView).setImageDrawable(navDrawable.getDrawable());
			}
			((ImageView) navigationView).setScaleType(ImageView.ScaleType.FIT_START);
			navigationView.setLayoutParams(navigationLLP);
		} else {
			navigationView = new TextView(this);
			TextView textView = (TextView) navigationView;
			textView.setTextAppearance(this, R.style.header_text);
			textView.setTextColor(this.theme.resolveColorD());
			textView.setText("About");
		}

		LinearLayout mainLL = new LinearLayout(this);
		mainLL.addView(navigationView, navigationLLP);
		mainLL.setPadding((int) (10 * BaseApplication.density), 0, 0, 0);
		mainLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLL.setMinimumHeight(height);
		mainLL.setGravity(Gravity.CENTER_VERTICAL);
		// Tapping the header opens the About screen with about_enter, which AppAbout pairs with
		// about_exit on leaving.
		mainLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(BaseActivity.this, AppAbout.class);
				startActivity(intent);
				overridePendingTransition(R.anim.about_enter, 0);
			}
		});
		actionBarController.setCustomView(mainLL);
		actionBarController.setSubtitle(title);
	}

	protected final void setHeaderWithItems(String header, List<PopupMenuItem> items) {		
		addHeaderView(header);
		actionBarController.setItems(items);
	}

	protected final void setUpNavigation(int displayOptions, String title) {
		actionBarController.setTitle(title);
		actionBarController.setDisplayOptions(displayOptions);
		// Home or icon clicks always call goUp and report the click as handled.
		actionBarController.setActionListener(new ActionBarView.HomeClickListener() {			
			@Override
			public boolean onHomeClick(View view) {
				goUp(view);
				return true;
			}
		});		
	}
	
	protected final void setUpNavigationWithItems(int displayOptions, String title, List<PopupMenuItem> items) {
		setUpNavigation(displayOptions, title);
		actionBarController.setItems(items);
	}
	
	@Override
	public void onActivityResult(int reqCode, int reszCode, Intent data) {
		int fragId = 0;
		if (data != null) {
			// A fragment that wants the result puts its own id under the fragId extra; 0 or no
			// data means normal dispatch.
			fragId = data.getIntExtra("fragId", 0);
		}
		if (fragId != 0) {
			Fragment fr = findFragmentById(getSupportFragmentManager(), fragId);
			if (fr != null) {
				// The support FragmentActivity stores the fragment index in the upper 16 bits of
				// the request code, so masking with 0xFFFF gives back the code the fragment chose,
				// e.g. 0x00020005 becomes 5.
				fr.onActivityResult(reqCode & 0xFFFF, reszCode, data);
			} else {
				// When no fragment has that id, the result falls back to the activity's normal
				// dispatch.
				super.onActivityResult(reqCode, reszCode, data);
			}
		} else {
			super.onActivityResult(reqCode, reszCode, data);
		}
	}

	/**
	 * Depth-first search: each fragment is tested before its child fragment manager. The first
	 * match wins, and null entries are skipped.
	 */
	private Fragment findFragmentById(FragmentManager fv, int fragId) {
		List<Fragment> fragments = fv.getFragments();
		if (fragments != null) {
			for (Fragment fr : fragments) {
				if (fr == null) {
					continue;
				}
				if (fr.getId() == fragId) {
					return fr;
				}
				// Nested fragments are searched through each fragment's child manager before
				// moving to the next sibling.
				Fragment cfr = findFragmentById(fr.getChildFragmentManager(), fragId);
				if (cfr != null) {
					return cfr;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Lets the application know whether any of its windows currently has focus.
		getAppInstance().setWindowFocused(hasFocus);
	}

	/**
	 * Tab children return true so that onResume shows the parent's news list instead of hiding it.
	 */
	@SuppressWarnings("static-method")
	protected boolean isTabChild() {
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is passed to a parent EditableTabActivity and consumed here; in every other
		// case the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (getParent() != null) {
				if (getParent() instanceof EditableTabActivity) {
					getParent().onKeyUp(keyCode, event);
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		Activity parent = getParent();

		// Only when the activity is hosted in a TabContainer does it update or hide the
		// container's news list.
		if (parent instanceof TabContainer) {
			TabContainer tabContainer = (TabContainer) parent;
			if (isTabChild()) {
				tabContainer.updateNewsVisibility();
			} else {
				tabContainer.hideNewsList();
			}
		}
		
		BaseApplication.statistics.trackActivity(this);
		
		AppNavigator.setTopActivity(this);
		AppNavigator.currentActivity = this;
		
		BaseApplication app = getAppInstance();

		ServiceManager cc = app.getConnectionChecker();
		if (cc != null) {
			// Flag 256 is sent only when startServices returns true.
			if (cc.startServices(this, app.getAppManager().getServerConfig())) 
				app.getFlagDispatcher().notifyFlags(256);
		}
		
		// Requests managed dialog 4 on each resume; its content comes from
		// BaseApplication.createPushDialog, and the framework calls onCreateDialog for an id only
		// the first time until the dialog is removed.
		showDialog(4, null);
		super.onResume();
		resumed = true;
		// Registered after super.onResume, and cleared again in onPause and onDestroy.
		app.setCurrentActivity(this);

		// The header background is looked up by a name held in a string resource. If getIdentifier
		// returns 0, no such drawable exists and the background is left as it is. contentLayout is
		// still null when onCreate returned before setContentView.
		RelativeLayout layout = contentLayout == null ? null : contentLayout.getHeaderLayout();
		if (layout != null) {
			String imageName = BaseApplication.resources.getString(R.string.header_background);
			int imageID = BaseApplication.resources.getIdentifier(imageName,
					"drawable", this.getPackageName());
			layout.setDrawingCacheEnabled(false);
			if (imageID != 0)
				layout.setBackgroundDrawable(BaseApplication.resources.getDrawable(imageID));
		}	

		// Outside an EditableTabActivity parent, a changed color style or a changed non-null
		// session key relaunches the same Intent and finishes this instance, so the screen is
		// rebuilt with the current state.
		if ((theme != AppNavigator.getQuoteCache() && !(parent instanceof EditableTabActivity))
				|| (AppNavigator.currentKey != null && !AppNavigator.currentKey.equals(savedSession) && !(parent instanceof EditableTabActivity))) {
			startActivity(getIntent());
			finish();
		}
	}
	
	public boolean setContentTitle(String title) {
		contentLayout.showStatus(title);
		return true;
	}
	
	public boolean setContentStatus(String status) {
		contentLayout.updateStatus(status);
		return true;
	}
	
	@Override
	public void onPause() {
		// Cleared before super.onPause so the application no longer treats this activity as
		// current while it pauses.
		getAppInstance().clearCurrentActivity(this);
		super.onPause();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		getAppInstance().clearCurrentActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		AppNavigator.setTopActivity(this);
		AppNavigator.currentActivity = this;
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Clears the top activity only if it is still this one, so a newer activity that
		// registered itself in onStart stays registered.
		if (AppNavigator.getTopActivity() == this) {
			AppNavigator.setTopActivity((Activity) null);
		}
		super.onStop();
	}


	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		CustomDialog dialog = new CustomDialog(BaseActivity.this);

		// Title and message from the Bundle are applied first; a case below may overwrite them, as
		// case 11 does.
		if (bundle != null) {
			String message = bundle.getString("com.veldefen.extra_dialog_message");
			String title = bundle.getString("com.veldefen.extra_dialog_title");
			if (message != null) {
				dialog.setMessage(message);
			}
			if (title != null) {
				dialog.setTitle(title);
			}
		}

		switch (id) {
		case 11:
			dialog.setTitle(R.string.alert_title);
			dialog.setMessage(getResources().getString(R.string.exit_message));
			// Confirming with OK finishes this activity with the exit animation.
			dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialogInterface, final int i) {
							finish();
							overridePendingTransition(0, R.anim.exit);
						}
					});
			return dialog;

		case 1:
			dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialogInterface, final int i) {
							// Removing the dialog makes the next showDialog with this id call
							// onCreateDialog again, so a new message from showMessageDialog is
							// shown instead of the cached one.
							removeDialog(id);
						}
					});
			return dialog;
			
		case 4:
				return BaseApplication.createPushDialog(AppNavigator.savedState, this);
			
		case 13: {
			dialog.setMessage(getResources().getString(R.string.push_enable_prompt));
			
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialogInterface, final int i) {
							dialogInterface.dismiss();
						}
					});
			
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Network and preference work runs on a new thread so the click
							// handler returns at once.
							new Thread(new Runnable() {
								@Override
								public void run() {
									ServiceManager cc = getAppInstance().getConnectionChecker();
									UserAccount account = cc.getConnectionSettings();
									ServerFactory pq = cc.getLoginState();
									SharedPreferences sp = QuoteListSaver.getPreferencesFor(BaseApplication.appContext, account.getEmailValue());
									int deviceID = PushPreferences.getStoredDeviceId(BaseActivity.this, account.getEmailValue());
									
									// Sends one packet holding the stored device id and the source
									// list "1|1", then closes the login state's connection.
									MapObject dan = new MapObject(39);
									dan.putInt(Fields.PUSH_DEVICES_ID.ordinal(), deviceID);
									dan.putStringArray(Fields.PUSH_SOURCES.ordinal(), new String[] { "1|1" });
									pq.findIndexBy(new MapObjectPacket(dan));
									pq.close();
									SharedPreferences.Editor editor = sp.edit();
									@SuppressWarnings("unchecked")
									List<String> codes = null;
									
									// Stored codes have the form market|flag; if they cannot be
									// decoded they are treated as missing.
									if (sp.contains("PUSH_NOTIFS")) {
										try {
											codes = (List<String>) AppUtils.deserializeFromBase64(sp.getString("PUSH_NOTIFS", null));
										} catch (Exception e) {
											codes = null;
										}
									}
									if (codes != null) {
										List<String> newCodes = new ArrayList<String>();
										for (String s : codes) {
											String[] toks = s.split("\\|");
											int marketID = Integer.parseInt(toks[0]);
											// Only market 1 entries are forced to flag 1, so
											// ["1|0", "3|1"] becomes ["1|1", "3|1"].
											if (marketID == 1) {
												newCodes.add("1|1");
											} else {
												newCodes.add(s);
											}
										}
										codes = newCodes;
									} else {
										// With no stored list, one entry is built per market
										// snapshot: market 1 enabled, the others using their
										// default setting.
										codes = new ArrayList<String>();
										for (MarketItem ms : AppContext.getInstance().getSnapshots()) {
											if (ms.getId() != 1) {
												codes.add(ms.getId() + "|" + (ms.isDefaultEnabled() ? 1 : 0));
											} else {
												codes.add(ms.getId() + "|1");
											}
										}
									}
									try {
										editor.putString("PUSH_NOTIFS", StringUtils.serializeToBase64(codes)).commit();
									} catch (Exception e) {
									}
									// Refreshes the device id for the current data source's email
									// after the preferences are saved.
									PushPreferences.refreshDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
								};
							}).start();
							
						}
					});
			return dialog;
		}
		case 18: {
			// The progress dialog has no title and cannot be cancelled, so it stays until code
			// dismisses it.
			MessageProgressDialog pd = new MessageProgressDialog(this);
			pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pd.setMessage(getResources().getString(R.string.please_wait));
			pd.setCancelable(false);
			return pd;
		}
		case 21: {
				final InputDialog dlg = new InputDialog(this);
				dlg.setHint(BaseApplication.resources.getString(R.string.workspace_name_hint));
				dlg.setButton(DialogInterface.BUTTON_POSITIVE,
						getResources().getString(R.string.create), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int i) {
								String dialogResponse = dlg.getText();
								// Leading and trailing spaces are removed, so a name of only
								// spaces is rejected with a toast as empty.
								dialogResponse = dialogResponse.trim();
								if (dialogResponse.length() == 0) {
									Toast.makeText(BaseActivity.this, R.string.empty_workspace_name,
											Toast.LENGTH_LONG).show();
								} else {
									AppContext ac = AppContext.getInstance();
									String workspaceId = dialogResponse;
									// When hasInstrument reports the name as already used, the
									// click does nothing further and no workspace is created.
									boolean hasInstrument = ac.hasInstrument(workspaceId);
									if (!hasInstrument) {
										QuoteGroup qg = new QuoteGroup(dialogResponse, true, true);
										qg.inflateQuotes(ac.getRecordSource(), 6);
										qg.setAlias(ac.getLanguageCode());
										Workspace ws = new Workspace(qg);
										String qs = bundle.getString("com.veldefen.extra_quote_symbol");
										String qlCode = bundle.getString("quoteListCode");

										// A symbol is added only when both extras are present and
										// the quote list and symbol are both found.
										if (qs != null && qlCode != null) {
											if (ac.getInstrument(qlCode) != null) {
												QuoteSymbol item = ac.getInstrumentEntry(qlCode).getChanges().findBySymbol(qs);
												if (item != null) {
													ws.addChange(item);

													Toast.makeText(
															getApplicationContext(),
															getResources().getString(R.string.symbol_added_to_workspace,
																	item.getName(), qg.getId()),
																	Toast.LENGTH_LONG).show();
												}
											}
										}

										// The workspace is registered, the tabs are rebuilt and
										// flag 8 is sent before anything is saved.
										ac.getSession().addWorkspace(ws);
										EditableTabActivity.populateTabs(
												AppNavigator.getTabItems(), true, BaseActivity.this);
										FlagDispatcher.getInstance().notifyFlags(8);

										QuoteListSaver ps = new QuoteListSaver(getApplicationContext(),
												AppContext.getInstance().getDataSource().getEmailValue());
										try {
											// The workspace list and the new workspace are written
											// separately; an exception from either is only logged.
											ps.saveWorkspacesWithRefs(ac.getSession(), false, ac.getSettings().getFieldCodes());
											ps.saveWorkspace(ws, ac.isEnabled());
										} catch (Exception e) {
											logger.log(Level.SEVERE, "", e);
										}
									}
								}
							}
						});
				dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(
						R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int i) {
					}
				});
				return dlg;
			}
			default:
				return super.onCreateDialog(id, bundle);
		} 

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Assumes setContentView has already run, since contentLayout is used without a null
		// check.
		RelativeLayout layout = contentLayout.getHeaderLayout();
		if (layout != null) {
			String imageName = BaseApplication.resources.getString(R.string.header_background);
			int imageID = BaseApplication.resources.getIdentifier(imageName,
					"drawable", this.getPackageName());
			layout.setDrawingCacheEnabled(false);
			if (imageID != 0)
				layout.setBackgroundDrawable(BaseApplication.resources.getDrawable(imageID));
		}	
	}
	
	@SuppressWarnings("deprecation")
	public final CustomDialog showHtmlDialog(int resId) {
		CustomDialog dlg = new CustomDialog(this);
		dlg.setCancelable(true);
		dlg.setMessage(Html.fromHtml(getString(resId), new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String arg0) {
				// Every image tag in the HTML becomes the same asterisk bitmap, whatever its
				// source, drawn 20 scaled pixels square, e.g. 40 px when scaledDensity is 2.0.
				Bitmap asterisk = BitmapFactory.decodeResource(BaseActivity.this.getResources(), R.drawable.asterisk);
				BitmapDrawable drawable = new BitmapDrawable(asterisk);
				drawable.setBounds(0, 0, (int) (20 * BaseApplication.scaledDensity), (int) (20 * BaseApplication.scaledDensity));
				return drawable;
			}
		}, null));
		dlg.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface aDialog, final int i) {
				aDialog.dismiss();
			}
		});
		dlg.show();
		return dlg;
	}
	
	/**
	 * Default up action just finishes; AppAbout overrides it to add its exit animation.
	 */
	public void goUp(View view) {
		finish();
	}

	/**
	 * Shows a message dialog by using given resource IDs for title and message.
	 * 
	 * @param id dialog ID
	 * @param title the resource ID of the title. Pass 0 if you don't want a title.
	 * @param message the resource ID of the message text. Pass 0 if you don't want a message.
	 */
	@SuppressWarnings("deprecation")
	public void showMessageDialog(final int id, final int title, final int message) {
		final Bundle b = new Bundle();
		// The keys written here are the ones onCreateDialog reads, and a zero id leaves that part
		// out of the Bundle.
		if (title != 0) {
			b.putString("com.veldefen.extra_dialog_title", BaseApplication.resources.getString(title));
		}
		if (message != 0) {
			b.putString("com.veldefen.extra_dialog_message", BaseApplication.resources.getString(message));
		}
		showDialog(id, b);
	}

	/**
	 * Shows an alert dialog with specified message.
	 * 
	 * @param message the message to the displayed on the created dialog.
	 */
	@SuppressWarnings("deprecation")
	public final void showAlert(final String message) {
		// Built and shown directly, not through showDialog, so each call creates a new dialog that
		// the activity does not manage.
		final CustomDialog dlg = new CustomDialog(this);
		dlg.setTitle(getString(R.string.alert_title));
		dlg.setMessage(message);
		dlg.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok, null);
		dlg.show();
	}

	/**
	 * Returns the application instance of this activity in the process.
	 * @return This application in the current process.
	 */
	public BaseApplication getAppInstance() {
		// Casts without a check, so the application class must be BaseApplication or a subclass of
		// it.
		return (BaseApplication) this.getApplication();
	}

}
