/*
 * Builds an abstract screen with two linked tree lists of news provider items. The subclass fills
 * both lists through createItems from the account's alert options. Rows can be dragged between the
 * lists, and a filter box searches only the right list. Tapping a parent row expands or collapses
 * it, and tapping a leaf shows a toast with the row text and an info string. Leaving by back or up
 * asks to save when the left adapter reports changes. Saving hands each adapter's child map to the
 * subclass hooks, then runs a save task with the caller's follow-up.
 */
package com.veldefen.ui.news;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.views.HoloRadioButton;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.ColorStyle;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.NewsProviderItem;
import unnamed.PopupMenuItem;
import unnamed.NewsMonitor;
import unnamed.QuoteAlert;
import unnamed.R;
import unnamed.SaveProvidersTask;
import unnamed.TreeNodeInfo;
import unnamed.WatchlistTreeAdapter;

@SuppressWarnings("deprecation")
public abstract class EditNewsProviderActivity extends BaseActivity {

    /**
     * These adapters back the two trees, and their child maps are what saveChanges passes to
     * applyLeftChanges and applyRightChanges.
     */
    private WatchlistTreeAdapter leftAdapter;
    private WatchlistTreeAdapter rightAdapter;
    private EditText filterEdit;
    /**
     * The toast is kept between taps, so repeated leaf taps update one toast's text instead of
     * making a new toast each time.
     */
    private Toast infoToast;
    /**
     * Each manager holds the expand and collapse state of one tree. It is attached to its list in
     * onCreate, and the click listeners query it with the row tag as key.
     */
    private TreeStateManager<String> leftStateManager;
    private TreeStateManager<String> rightStateManager;
    private TreeViewList newsListView;
    private TreeViewList rightListView;

    protected EditNewsProviderActivity() {
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        // Setup stops here when the base class reports the activity is not visible, which leaves
        // every view and adapter field null. onResume null-checks its fields for this case.
        if (!isActivityVisible())
            return;

        setContentView(R.layout.editNewsProvider);

        BaseApplication appInstance = getAppInstance();
        final ColorStyle session = appInstance.getColorStyle();

        View controlBkg = findViewById(R.id.controlBackground);
        controlBkg.setBackgroundColor(session.startColor());

        RelativeLayout leftPlaceHolder = (RelativeLayout) findViewById(R.id.leftPlaceholder);
        leftPlaceHolder.setBackgroundColor(session.startColor());

        ((TextView) findViewById(R.id.headerText)).setTextColor(session.padding());

        HoloRadioButton portfolioButton = (HoloRadioButton) findViewById(R.id.searchNameButton);
        portfolioButton.setTextColor(session.padding());

        HoloRadioButton favoriteButton = (HoloRadioButton) findViewById(R.id.searchLabelButton);
        favoriteButton.setTextColor(session.padding());

        // The same alert list feeds both trees, and the subclass decides through createItems which
        // items each side gets.
        final List<QuoteAlert> alerts = appInstance.getConnectionChecker().getAccountSettings().getSettings().getOptions().getItems();

        leftStateManager = new InMemoryTreeStateManager<String>();
        List<NewsProviderItem> items = buildLeftItems(alerts);
        leftAdapter = new WatchlistTreeAdapter(this, items, leftStateManager, session);

        rightStateManager = new InMemoryTreeStateManager<String>();
        List<NewsProviderItem> items1 = buildRightItems(alerts);
        rightAdapter = new WatchlistTreeAdapter(this, items1, rightStateManager, session);
        // Only the right tree is marked alphabetical; this pairs with the sortedInsert flag set on
        // its list further down.
        rightAdapter.alphabetical = true;

        newsListView = (TreeViewList) findViewById(R.id.leftList);
        newsListView.setAdapter(leftAdapter);
        AlertListView.styleSelector(newsListView);

        rightListView = (TreeViewList) findViewById(R.id.rightList);
        rightListView.setAdapter(rightAdapter);
        // Only the right list is filterable, matching the filter box wired in setupViews, which
        // searches rightAdapter alone.
        rightListView.filterable = true;
        AlertListView.styleSelector(rightListView);

        // The state managers are attached only after each list has its adapter.
        leftStateManager.attachTreeView(newsListView);
        rightStateManager.attachTreeView(rightListView);

        // Each list points at the other so a drag started in one can drop into the other. Both are
        // made draggable just below.
        rightListView.linkedTree = newsListView;
        newsListView.linkedTree = rightListView;

        rightListView.draggable = true;
        newsListView.draggable = true;

        // setupViews reads rightAdapter and rightStateManager, so it must run after both are
        // built.
        setupViews();

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its node key as the view tag, and the state manager indexes
                // nodes by that same string.
                String symbol = (String) view.getTag();
                TreeNodeInfo nodeInfo = leftStateManager.getNodeInfo(symbol);
                // A node with children toggles open or closed. A leaf, or a key the manager
                // doesn't know, falls through to the info toast.
                if (nodeInfo != null && nodeInfo.isWithChildren())
                    leftAdapter.toggleNode(symbol);
                else {
                    TextView textView = (TextView) view.findViewById(R.id.treeNodeText);
                    showInfoToast(textView);
                }
            }
        });

        rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String symbol = (String) view.getTag();
                TreeNodeInfo nodeInfo = rightStateManager.getNodeInfo(symbol);
                if (nodeInfo != null && nodeInfo.isWithChildren())
                    rightAdapter.toggleNode(symbol);
                else {
                    TextView textView = (TextView) view.findViewById(R.id.treeNodeText);
                    showInfoToast(textView);
                }
            }
        });

        rightListView.sortedInsert = true;

        setupActionBar();
    }

    /**
     * Wires the filter box, the name/label mode buttons and their layout. Every search goes to the
     * right adapter and is followed by removeChildren(null) on the right state manager.
     */
    private void setupViews() {
        final ColorStyle session = getAppInstance().getColorStyle();

        filterEdit = (EditText) findViewById(R.id.filterEdit);

        // The search icon is tinted with the style's colour and drawn at the right end of the
        // filter box.
        Drawable searchIcon = DrawableUtils.createTintedDrawable(R.drawable.searchIcon, session.resolveColorA());

        filterEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, searchIcon, null);

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.searchModeGroup);

        ((RadioButton) findViewById(R.id.searchNameButton)).setText(getString(R.string.searchByName));
        ((RadioButton) findViewById(R.id.searchLabelButton)).setText(getString(R.string.searchByLabel));

        // Changing mode reruns the current filter text under the newly checked mode.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String text = filterEdit.getText().toString();
                // If neither known button is checked, no search runs, but removeChildren still
                // does.
                if (checkedId == R.id.searchNameButton)
                    rightAdapter.searchByName(text);
                if (checkedId == R.id.searchLabelButton)
                    rightAdapter.searchByLabel(text);
                rightStateManager.removeChildren(null);
            }
        });

        // The mode buttons take space only while the filter box has focus: 40 dp scaled by density
        // when focused (80 px at density 2), and zero height otherwise.
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ViewGroup.LayoutParams params = radioGroup.getLayoutParams();
                if (hasFocus) {
                    params.height = (int) (BaseApplication.density * 40);
                } else {
                    params.height = 0;
                }
                radioGroup.requestLayout();
            }
        });

        // Each keystroke filters the right tree with the whole current text, under whichever mode
        // is checked.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.searchNameButton)
                    rightAdapter.searchByName(s);
                if (checkedRadioButtonId == R.id.searchLabelButton)
                    rightAdapter.searchByLabel(s);
                rightStateManager.removeChildren(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Both sides come from the same subclass hook. The left side passes true with flags 1, and the
     * right side passes false with flags -1.
     */
    private List<NewsProviderItem> buildLeftItems(List<QuoteAlert> alerts) {
        return createItems(alerts, true, 1);
    }

    private List<NewsProviderItem> buildRightItems(List<QuoteAlert> alerts) {
        return createItems(alerts, false, -1);
    }

    protected abstract List<NewsProviderItem> createItems(List<QuoteAlert> alerts, boolean b, int flags);

    /**
     * These hooks receive the adapters' child maps during saveChanges, and only when a map has
     * entries.
     */
    protected abstract void applyRightChanges(Map<Object, Object> changes);

    protected abstract void applyLeftChanges(Map<Object, Object> changes);

    /**
     * Each resume moves focus from the filter box to the left list. Through the focus listener,
     * this also collapses the mode buttons.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (filterEdit != null)
            filterEdit.clearFocus();
        if (newsListView != null)
            newsListView.requestFocus();
    }

    /**
     * The up button and back both route through exitActivity, so each one asks before leaving when
     * there are changes.
     */
    @Override
    public final void goUp(View view) {
        exitActivity();
    }

    @Override public final void onBackPressed() {
        exitActivity();
    }

    private void exitActivity() {
        if (hasUnsavedChanges()) {
            // finish is wrapped in a Runnable so the dialog can run it at once on discard, or hand
            // it to the save task as its follow-up.
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            showConfirmDialog(run);
        } else {
            finish();
        }
    }

    /**
     * The dialog offers only save and discard, and both end in the given runnable. Save reaches it
     * through the save task, and discard runs it directly.
     */
    private void showConfirmDialog(final Runnable runnable) {
        BaseApplication instance = getAppInstance();
        String format = getString(R.string.unsavedChangesMessage);
        CustomDialog dialog = new CustomDialog(this);
        dialog.setIconRes(android.R.drawable.ic_dialog_alert);
        dialog.setTitle(instance.getAppId());
        dialog.setMessage(format);
        dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveThen(runnable);
            }
        });
        dialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.discard,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runnable.run();
            }
        });
        dialog.show();
    }

    /**
     * saveChanges runs on this thread before the task starts, so the subclass receives the child
     * maps before the task runs on the application's executor.
     */
    private void saveThen(Runnable followup) {
        int flags = saveChanges();
        SaveProvidersTask task = new SaveProvidersTask(this, flags, followup);
        BaseApplication instance = getAppInstance();
        task.execute(instance.getExecutor());
    }

    /**
     * NewsMonitor is cleared first. Then each adapter's child map goes to the subclass only if it
     * has entries. The returned flags are the fixed 1024 handed to the save task.
     */
    private int saveChanges() {
        NewsMonitor.clearAll();
        int flags = 1024;
        HashMap<Object, Object> left = leftAdapter.getChildMap();
        if (left.size() > 0)
            applyLeftChanges(left);
        HashMap<Object, Object> right = rightAdapter.getChildMap();
        if (right.size() > 0)
            applyRightChanges(right);
        return flags;
    }

    /**
     * The answer comes from the left adapter's getIndentWidth result alone; the right adapter is
     * not consulted.
     */
    private boolean hasUnsavedChanges() {
        return leftAdapter.getIndentWidth();
    }

    @SuppressWarnings("deprecation")
    private void showInfoToast(TextView textView) {
        // The row may lack a treeNodeText view, in which case nothing is shown.
        if (textView == null)
            return;

        String text = textView.getText().toString();

        // The first tap builds the toast, and later taps only swap its text. Both use the same
        // markup: the row text in bold, a blank line, then the providerInfo string.
        if (infoToast == null) {
            Spanned spanned = Html.fromHtml("<b>" + text + "</b><br><br>" + BaseApplication.resources.getString(R.string.providerInfo),
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.resources,
                                    R.drawable.inlineIcon);
                            Drawable drawable = new BitmapDrawable(bitmap);
                            drawable.setBounds(0, 0, (int)(BaseApplication.scaledDensity * 20), (int)(BaseApplication.scaledDensity * 20));
                            return drawable;
                        }
                    }, null);
            // The toast is built on the application context held by AppNavigator rather than on
            // this activity.
            infoToast = Toast.makeText(AppNavigator.appContext, spanned, Toast.LENGTH_SHORT);
        } else {
            infoToast.setText(Html.fromHtml("<b>" + text + "</b><br><br>" + BaseApplication.resources.getString(R.string.providerInfo),
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.resources,
                                    R.drawable.inlineIcon);
                            Drawable drawable = new BitmapDrawable(bitmap);
                            drawable.setBounds(0, 0, (int)(BaseApplication.scaledDensity * 20), (int)(BaseApplication.scaledDensity * 20));
                            return drawable;
                        }
                    }, null));
        }

        // The toast is shown only when its view isn't already visible in a window. Taps during
        // display just change the text on screen rather than calling show again.
        if (infoToast.getView().getWindowVisibility() != View.VISIBLE)
            infoToast.show();
    }

    /**
     * The home click goes through goUp, so the action bar's home button triggers the same
     * unsaved-changes check as back.
     */
    private void setupActionBar() {
        ActionBarView.HomeClickListener listener = new ActionBarView.HomeClickListener() {
            @Override
            public boolean onHomeClick(View view) {
                goUp(view);
                return true;
            }
        };
        List<PopupMenuItem> items = createActionItems();
        int flags = 14;
        String s = getString(R.string.editProvidersTitle);
        setupActionBarWithHandler(items, flags, s, listener);
    }

    /**
     * The single Info entry opens the same providerInfo string the toast uses, as an HTML dialog
     * with the info icon.
     */
    private List<PopupMenuItem> createActionItems() {
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        PopupMenuItem info = new PopupMenuItem("Info", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHtmlDialog(R.string.providerInfo);
            }
        });
        info.setIndent(R.drawable.infoIcon);
        items.add(info);
        return items;
    }
}
