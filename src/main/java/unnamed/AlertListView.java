/*
 * Builds one tab of an alert manager screen. The tab is an inflated layout with an expandable list
 * of alerts of a single type, a header label, and two buttons that cycle the sort field and the
 * sort direction. The constructor picks a default sort for the type, wires up views and listeners,
 * then sorts once. Each button click changes the inner SortState and calls sortAlerts, which
 * reorders the data source's list for that type and the adapter's filtered list, then refreshes
 * the adapter. Static helpers build the state-list drawables used for icons, list selectors and
 * backgrounds.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.alert.SortEnums;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Nothing is added to this View as a child; the visible content is the separately inflated
 * rootView returned by getContentView().
 */
public class AlertListView extends View {

  /**
   * Chooses which data-source list, comparators, captions and SortState mode every method below
   * uses; it is fixed for the life of the instance.
   */
  private final Alert.AlertType alertType;
  private final View rootView;
  private TextView titleView;
  /**
   * Public, and the constructor also hands it to the adapter as titleView, so the list and the
   * adapter work on the same text view.
   */
  public TextView emptyView;
  private TextView sortLabel;
  public final AlertListAdapter adapter;
  private Button sortButton;
  private Button directionButton;

  /**
   * Current sort field and direction; only the constructor assigns it, and afterwards the two
   * button listeners change it in place.
   */
  private SortState sortState;
  /**
   * Position of the most recently expanded group, or -1 before any group has been opened; the
   * expand listener reads it to collapse the previous group.
   */
  private int expandedGroup;

  public ExpandableListView groupList;

  public AlertListView(final Activity activity, final Vector<UserAlert> alerts, final Alert.AlertType alertType) {
    super(activity);

    this.alertType = alertType;
    expandedGroup = -1;

    // Each of the three types starts out sorted newest first by its own date field.
    switch (alertType) {
      case ACTIVE:
        sortState = new SortState(SortEnums.SortActiveTypes.CREATION_DATE, SortEnums.SortDirection.DESCENDING);
        break;
      case TRIGGERED:
        sortState = new SortState(SortEnums.SortSentTypes.TRIGGERED_DATE, SortEnums.SortDirection.DESCENDING);
        break;
      case DELETED:
        sortState = new SortState(SortEnums.SortDeletedTypes.DELETION_DATE, SortEnums.SortDirection.DESCENDING);
    }

    final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent and left unattached; it only appears once getContentView() is added
    // to a view hierarchy.
    this.rootView = inflater.inflate(R.layout.alertList, null, false);

    this.adapter = new AlertListAdapter(alerts, alertType, activity);

    // Order matters: sortState must exist before initViews reads it for the button captions, the
    // adapter must exist before initViews attaches it to the list, and initListeners needs the
    // buttons that initViews looks up.
    initViews();
    initListeners();

    // Must come after initViews, because emptyView is only looked up there and is null until then.
    this.adapter.titleView = emptyView;
    // Null makes sortAlerts fall back to the member sortState, so the list first appears in the
    // default order chosen above.
    sortAlerts(null, null);
  }

  public AlertListAdapter getAdapter() {
    return adapter;
  }

  /**
   * Uses the quote's type id to clear the matching selection in every group holder, then refreshes
   * each child editor with false; empty (null) child slots are skipped.
   */
  public void deselect(final QuoteView quoteView) {
    final int alertId = quoteView.getQuote().getTypeId();

    for (final AlertGroupHolder holder : adapter.groupHolders) {
      holder.onValueUpdate(false, alertId);
    }

    for (final AlertEditor editor : adapter.childHolders) {
      if (editor != null) {
        editor.refreshValues(false);
      }
    }
  }

  public void refresh() {
    adapter.refresh();
  }

  public List<QuoteView> getItems() {
    return adapter.getMatches();
  }

  public Alert.AlertType getAlertType() {
    return alertType;
  }

  public View getContentView() {
    return rootView;
  }

  /**
   * Switches the main layout between stacked and side by side, and pins the title to the parent's
   * left edge only in the vertical case.
   */
  public void setOrientation(final int orientation) {
    final LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
    mainLayout.setOrientation(orientation);

    final RelativeLayout.LayoutParams titleViewParams = ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.title).getLayoutParams());

    if (orientation == LinearLayout.VERTICAL) {
      titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    }
    else {
      // An anchor value of 0 removes the ALIGN_PARENT_LEFT rule instead of leaving it set.
      titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
    }
  }

  /**
   * The image gets a tinted copy of the drawable, while the background shows backgroundColor only
   * when pressed, focused or selected, as built by createColorStateDrawable.
   */
  public static void applyIconStyle(final ImageView iconView, final int drawableId, final int iconColor, final int backgroundColor) {
    iconView.setImageDrawable(DrawableUtils.createTintedDrawable(drawableId, iconColor));
    iconView.setBackgroundDrawable(createColorStateDrawable(backgroundColor));
  }

  public static Drawable createStateDrawable(final int pressedIcon, final int iconColor, final int pressedColor) {
    // mutate() gives this drawable its own state, so the alpha set here does not alter other users
    // of the same resource; 0xFF makes it fully opaque.
    final Drawable icon = BaseApplication.resources.getDrawable(pressedIcon).mutate();
    icon.setAlpha(0xFF);

    final StateListDrawable stateListDrawable = new StateListDrawable();
    final ColorDrawable background1 = new ColorDrawable(pressedColor);
    final ColorDrawable background2 = new ColorDrawable(pressedColor);
    final ColorDrawable background3 = new ColorDrawable(pressedColor);

    // Each highlighted state gets its own background ColorDrawable, but the single icon instance
    // is the top layer of all three and is also the plain fallback entry.
    final LayerDrawable drawable1 = new LayerDrawable(new android.graphics.drawable.Drawable[]{background1, icon});
    final LayerDrawable drawable2 = new LayerDrawable(new android.graphics.drawable.Drawable[]{background2, icon});
    final LayerDrawable drawable3 = new LayerDrawable(new android.graphics.drawable.Drawable[]{background3, icon});

    // StateListDrawable uses the first entry whose states match, so pressed wins over focused and
    // focused over selected; the WILD_CARD entry must stay last or it would hide the others.
    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable1);
    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable2);
    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawable3);
    stateListDrawable.addState(StateSet.WILD_CARD, icon);
    // The filter is set on the whole state list, so it applies to whichever entry is current;
    // SRC_ATOP paints iconColor over the drawn pixels and keeps their alpha.
    stateListDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

    return stateListDrawable;
  }

  /**
   * A null list is ignored. The selector is drawn over the rows and has entries only for pressed,
   * checked and selected, so in any other state no entry matches and no selector is drawn.
   */
  public static void styleSelector(final ListView list) {
    if (list == null) {
      return;
    }

    list.setDrawSelectorOnTop(true);

    // One shape instance serves all three states, so they all share the color set here.
    final ShapeDrawable selectionDrawable = new ShapeDrawable(new RectShape());
    selectionDrawable.getPaint().setColor(AppNavigator.getQuoteCache().resolveColorC());

    final StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[]{android.R.attr.state_pressed}, selectionDrawable);
    drawable.addState(new int[]{android.R.attr.state_checked}, selectionDrawable);
    drawable.addState(new int[]{android.R.attr.state_selected}, selectionDrawable);

    list.setSelector(drawable);
  }

  /**
   * Entries are checked in order. For example, a pressed view shows pressedColor from the first
   * entry even if it is disabled, an enabled idle view gets the transparent fourth entry, and a
   * disabled idle view matches the negated state_enabled entry and turns gray.
   */
  public static Drawable createColorStateDrawable(final int pressedColor) {
    final StateListDrawable stateListDrawable = new StateListDrawable();
    final ColorDrawable background1 = new ColorDrawable(pressedColor);
    final ColorDrawable background2 = new ColorDrawable(pressedColor);
    final ColorDrawable background3 = new ColorDrawable(pressedColor);

    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, background1);
    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, background2);
    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, background3);
    stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.TRANSPARENT));
    stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.GRAY));
    stateListDrawable.addState(StateSet.WILD_CARD, null);

    return stateListDrawable;
  }

  /**
   * Looks up and styles the child views of rootView, fills the captions from the current sortState
   * and attaches the adapter, so both sortState and adapter must already be set.
   */
  private void initViews() {
    groupList = (ExpandableListView) rootView.findViewById(R.id.groupList);

    // A null indicator hides the default expand/collapse arrow on group rows.
    groupList.setGroupIndicator(null);
    // The cache hint uses the same color that the sort header background gets below.
    groupList.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
    groupList.setTextFilterEnabled(false);
    groupList.setScrollingCacheEnabled(true);
    groupList.setFastScrollEnabled(false);

    styleSelector(groupList);

    groupList.setAdapter(adapter);

    emptyView = (TextView) rootView.findViewById(R.id.emptyView);

    if (BaseApplication.regularTypeface != null) {
      emptyView.setTypeface(BaseApplication.regularTypeface);
    }

    // The noResults text replaces the layout's text only when the activity's saved index for this
    // type is not -1; at -1 the empty view keeps the text the layout defines.
    switch (alertType) {
      case ACTIVE:
        if (AlertManagerActivity.savedActiveIndex != -1) {
          emptyView.setText(R.string.noResults);
        }
        break;
      case TRIGGERED:
        if (AlertManagerActivity.savedTriggeredIndex != -1) {
          emptyView.setText(R.string.noResults);
        }
        break;
      case DELETED:
        if (AlertManagerActivity.savedDeletedIndex != -1) {
          emptyView.setText(R.string.noResults);
        }
        break;
    }

    // Once registered, the list shows emptyView in its place whenever the adapter reports no
    // items.
    groupList.setEmptyView(emptyView);

    sortButton = (Button) rootView.findViewById(R.id.sortButton);
    directionButton = (Button) rootView.findViewById(R.id.directionButton);


    titleView = (TextView) rootView.findViewById(R.id.title);

    rootView.findViewById(R.id.sortHeader).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
    sortLabel = (TextView) rootView.findViewById(R.id.sortLabel);
    sortLabel.setTextColor(AppNavigator.getQuoteCache().padding());

    if (BaseApplication.regularTypeface != null) {
      sortLabel.setTypeface(BaseApplication.regularTypeface);
      sortButton.setTypeface(BaseApplication.regularTypeface);
      directionButton.setTypeface(BaseApplication.regularTypeface);
    }

    // Each caption shows the stored sort type; SortState's getters ignore the argument passed
    // here, so the argument does not choose the caption.
    switch (alertType) {
      case ACTIVE:
        sortLabel.setText(BaseApplication.resources.getString(R.string.activeTitle));
        sortButton.setText(sortState.getActiveType(SortEnums.SortActiveTypes.CREATION_DATE).toString());
        break;
      case TRIGGERED:
        sortLabel.setText(BaseApplication.resources.getString(R.string.triggeredTitle));
        sortButton.setText(sortState.getSentType(SortEnums.SortSentTypes.TRIGGERED_DATE).toString());
        break;
      case DELETED:
        sortLabel.setText(BaseApplication.resources.getString(R.string.deletedTitle));
        sortButton.setText(sortState.getDeletedType(SortEnums.SortDeletedTypes.DELETION_DATE).toString());
        break;
    }

    if (BaseApplication.regularTypeface != null) {
      titleView.setTypeface(BaseApplication.regularTypeface);
      sortLabel.setTypeface(BaseApplication.regularTypeface);
    }

    directionButton.setText(sortState.getDirection().toString());
  }

  private void initListeners() {
    // When a different group opens, the previously recorded one is collapsed, which keeps a single
    // group open. The new group is scrolled to the top only when the adapter reports all items
    // enabled.
    groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      @Override public void onGroupExpand(int groupPosition) {
        // Re-expanding the same group skips the collapse, so it is not closed again right after
        // opening.
        if (expandedGroup != groupPosition) {
          groupList.collapseGroup(expandedGroup);
        }

        expandedGroup = groupPosition;

        if (adapter.areAllItemsEnabled()) {
          groupList.setSelectionFromTop(groupPosition, 0);
        }
      }
    });

    directionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The state is cycled first, then sorted with the updated value, then read back for the
        // caption, so the label always names the direction now applied.
        sortState.cycleDirection();
        sortAlerts(sortState, null);
        ((TextView)view).setText(sortState.getDirection().toString());
      }
    });

    sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // All three branches run the same cycle, sort and relabel steps; they differ only in which
        // SortState getter produces the caption, and that getter ignores its argument.
        switch (alertType) {
          case ACTIVE:
            sortState.cycleType();
            sortAlerts(sortState, null);
            ((TextView) view).setText(sortState.getActiveType(SortEnums.SortActiveTypes.CREATION_DATE).toString());
            break;
          case TRIGGERED:
            sortState.cycleType();
            sortAlerts(sortState, null);
            ((TextView) view).setText(sortState.getSentType(SortEnums.SortSentTypes.TRIGGERED_DATE).toString());
            break;
          case DELETED:
            sortState.cycleType();
            sortAlerts(sortState, null);
            ((TextView) view).setText(sortState.getDeletedType(SortEnums.SortDeletedTypes.INSTRUMENT).toString());
            break;
        }
      }
    });
  }

  /**
   * Sorts in place the data-source list for this view's type (primary for ACTIVE, secondary for
   * TRIGGERED, tertiary for DELETED), then the adapter's filtered list with the same comparator,
   * then refreshes the adapter. The sort field picks the comparator, either the type's date or
   * INSTRUMENT_NAME, and the direction picks naturalOrderOf or reverseOrder. Example: TRIGGERED
   * with INSTRUMENT and ASCENDING sorts the secondary alerts by instrument name in natural order.
   */
  synchronized public void sortAlerts(/* @Nullable */ SortState localSortState, SortEnums.ListStates listState) {
    // Null means the view's own sortState; the button listeners pass that same object, so both
    // paths read identical state.
    if (localSortState == null) {
      localSortState = sortState;
    }

    switch (alertType) {
      case ACTIVE:
        // The switch runs on the stored type, since the getter's argument is ignored. A type or
        // direction with no case here leaves both lists in their current order, but the adapter is
        // still refreshed.
        switch (localSortState.getActiveType(SortEnums.SortActiveTypes.INSTRUMENT)) {
          case CREATION_DATE:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getPrimaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.CREATION_DATE)));
                // The filtered list is sorted only when it has entries, with the same comparator
                // as the full list so both stay in the same order.
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.CREATION_DATE)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getPrimaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.CREATION_DATE)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.CREATION_DATE)));
                }
                break;
            }
            break;
          case INSTRUMENT:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getPrimaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getPrimaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
            }
            break;
        }
        // Refreshing after both sorts means the adapter redraws from lists that are already
        // reordered.
        adapter.refresh();
        break;
      case TRIGGERED:
        switch (localSortState.getSentType(SortEnums.SortSentTypes.INSTRUMENT)) {
          case TRIGGERED_DATE:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getSecondaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.TRIGGERED_DATE)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.TRIGGERED_DATE)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getSecondaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.TRIGGERED_DATE)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.TRIGGERED_DATE)));
                }
                break;
            }
            break;
          case INSTRUMENT:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getSecondaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getSecondaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
            }
            break;
        }
        adapter.refresh();
        break;
      case DELETED:
        switch (localSortState.getDeletedType(SortEnums.SortDeletedTypes.INSTRUMENT)) {
          case DELETION_DATE:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getTertiaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.DELETION_DATE)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.DELETION_DATE)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getTertiaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.DELETION_DATE)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.DELETION_DATE)));
                }
                break;
            }
            break;
          case INSTRUMENT:
            switch (localSortState.getDirection()) {
              case ASCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getTertiaryAlerts(), Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.naturalOrderOf(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
              case DESCENDING:
                Collections.sort(AppContext.getInstance().getDataSource().getTertiaryAlerts(), Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                if (! adapter.filteredAlerts.isEmpty()) {
                  Collections.sort(adapter.filteredAlerts, Alert.AlertComparator.reverseOrder(Alert.AlertComparator.chainOf(Alert.AlertComparator.INSTRUMENT_NAME)));
                }
                break;
            }
            break;
        }
        adapter.refresh();
        break;

    }
  }

  /**
   * Keeps the sort field and direction as enum ordinals in a Hashtable under two fixed keys. Each
   * constructor sets exactly one mode flag and nothing changes it later; that flag tells cycleType
   * which enum to step through.
   */
  class SortState {
    final String conditionKey = "alert_condition";
    final String directionKey = "alert_direction";

    /**
     * Every constructor puts both keys, so get on either key never returns null and can be unboxed
     * directly.
     */
    private Hashtable<String, Integer> values = new Hashtable<String, Integer>() ;
    private boolean activeMode;
    private boolean sentMode;
    private boolean deletedMode;

    public SortState(SortEnums.SortActiveTypes condition, SortEnums.SortDirection direction)
    {
      values.put(conditionKey, condition.ordinal());
      values.put(directionKey, direction.ordinal());
      activeMode = true;
    }

    public SortState(SortEnums.SortDeletedTypes condition, SortEnums.SortDirection direction)
    {
      values.put(conditionKey, condition.ordinal());
      values.put(directionKey, direction.ordinal());
      deletedMode = true;
    }

    public SortState(SortEnums.SortSentTypes condition, SortEnums.SortDirection direction)
    {
      values.put(conditionKey, condition.ordinal());
      values.put(directionKey, direction.ordinal());
      sentMode = true;
    }

    /**
     * The parameter is not read; the stored ordinal indexes SortActiveTypes.values(). Reading with
     * a getter for a different enum than the one stored gives the constant at that ordinal in the
     * other enum, or an out-of-range index if that enum is shorter.
     */
    public SortEnums.SortActiveTypes getActiveType(SortEnums.SortActiveTypes condition)
    {
      return SortEnums.SortActiveTypes.values()[values.get(conditionKey)];
    }

    public SortEnums.SortSentTypes getSentType(SortEnums.SortSentTypes condition)
    {
      return SortEnums.SortSentTypes.values()[values.get(conditionKey)];
    }

    public SortEnums.SortDeletedTypes getDeletedType(SortEnums.SortDeletedTypes condition)
    {
      return SortEnums.SortDeletedTypes.values()[values.get(conditionKey)];
    }

    public SortEnums.SortDirection getDirection()
    {
      return SortEnums.SortDirection.values()[values.get(directionKey)];
    }

    /**
     * All three type setters write the same key, so whichever was called last defines the type
     * seen by every getter.
     */
    public void setActiveType(SortEnums.SortActiveTypes condition)
    {
      values.put(conditionKey, condition.ordinal());
    }

    public void setSentType(SortEnums.SortSentTypes condition)
    {
      values.put(conditionKey, condition.ordinal());
    }

    public void setDeletedType(SortEnums.SortDeletedTypes condition)
    {
      values.put(conditionKey, condition.ordinal());
    }

    public void setDirection(SortEnums.SortDirection direction)
    {
      values.put(directionKey, direction.ordinal());
    }

    /**
     * Moves to the next constant of the enum chosen by the mode flag and wraps from the last
     * constant back to ordinal 0. For an enum of three constants, ordinal 1 becomes 2 and ordinal
     * 2 becomes 0. With no flag set it does nothing.
     */
    public void cycleType() {
      if (activeMode) {
        if (getActiveType(SortEnums.SortActiveTypes.INSTRUMENT).ordinal() == SortEnums.SortActiveTypes.values().length - 1) {
          setActiveType(SortEnums.SortActiveTypes.values()[0]);
        } else {
          setActiveType(SortEnums.SortActiveTypes.values()[getActiveType(SortEnums.SortActiveTypes.INSTRUMENT).ordinal() + 1]);
        }
      }
      else if (sentMode) {
        if (getSentType(SortEnums.SortSentTypes.INSTRUMENT).ordinal() == SortEnums.SortSentTypes.values().length - 1) {
          setSentType(SortEnums.SortSentTypes.values()[0]);
        } else {
          setSentType(SortEnums.SortSentTypes.values()[getSentType(SortEnums.SortSentTypes.INSTRUMENT).ordinal() + 1]);
        }
      }
      else if (deletedMode) {
        if (getDeletedType(SortEnums.SortDeletedTypes.INSTRUMENT).ordinal() == SortEnums.SortDeletedTypes.values().length - 1) {
          setDeletedType(SortEnums.SortDeletedTypes.values()[0]);
        } else {
          setDeletedType(SortEnums.SortDeletedTypes.values()[getDeletedType(SortEnums.SortDeletedTypes.INSTRUMENT).ordinal() + 1]);
        }
      }
    }

    /**
     * Uses the same wrap-around step over SortDirection; with exactly two constants it simply
     * toggles between them.
     */
    public void cycleDirection() {
      if (getDirection().ordinal() == SortEnums.SortDirection.values().length - 1) {
        setDirection(SortEnums.SortDirection.values()[0]);
      } else {
        setDirection(SortEnums.SortDirection.values()[getDirection().ordinal() + 1]);
      }
    }
  }

}
