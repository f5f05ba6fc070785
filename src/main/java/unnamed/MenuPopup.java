/*
 * Base popup window that builds a grid of PopupMenuItem views inside a RelativeLayout, sizes it
 * from the widest item, and shows it as a drop-down under an anchor view. The constructor inflates
 * the popup_menu layout into contentView, which findViewById then searches, and sets up dismissal
 * on the menu key and on outside touches. Subclasses create item views with ids counting up from
 * 1, so each row can be placed under the id columnCount earlier. They size the grid with
 * measureWidth or measureItems and display it through showBelowAnchor or showAtAnchor. Item clicks
 * keep each PopupMenuItem's checked flag in step with its check mark.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.CheckableImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuPopup extends PopupWindow {

    protected Context context;
    protected View contentView;
    /**
     * Width cached by updateWidth; it stays WRAP_CONTENT until that runs.
     */
    private int contentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Number of items per grid row: createItemView places each item below the one whose id is
     * columnCount lower.
     */
    public int columnCount = 3;
    protected LayoutInflater inflater;

    protected RelativeLayout itemContainer;
    /**
     * In check mode, items get the check background on white, and both measuring methods use the
     * anchor's width instead of the items' width.
     */
    protected boolean checkMode;

    protected int[] measuredSize = null;
    protected int offset = 0;
    protected ImageView upArrow;
    protected ImageView downArrow;

    protected View anchor;
    /**
     * Anchor bounds in window coordinates, taken once at construction. It is null when no anchor
     * was given, and showInternal reads it from API 17 on.
     */
    protected Rect anchorRect;

    public MenuPopup(final Context context, final View anchor, int menuLimit) {
        super(context);
        this.context = context;
        this.anchor = anchor;

        if (anchor != null) {
            int[] a = new int[2];
            anchor.getLocationInWindow(a);
            this.anchorRect = new Rect(a[0], a[1], a[0] + anchor.getWidth(), a[1] + anchor.getHeight());
        }

        // Must run before any findViewById call, because that method searches contentView.
        initContent(R.layout.popup_menu);
        inflater = LayoutInflater.from(context);

        upArrow = (ImageView) findViewById(R.id.arrow_up);
        downArrow = (ImageView) findViewById(R.id.arrow_down);
        //Setup background color of popup menu.
        findViewById(R.id.menu_background).setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        itemContainer = (RelativeLayout) findViewById(R.id.item_container);
        setBackgroundDrawable(BaseApplication.resources.getDrawable(R.drawable.popup_background));

        // Focus lets the content view's key listener receive the menu key, and outside touch
        // delivers ACTION_OUTSIDE to the interceptor below.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Releasing the menu key closes the open popup, and the event is consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup dismisses it and is consumed; all other touches reach
                // the content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Inflates with no parent, so the root's layout params from XML are not generated, then sets
     * the result as the window content.
     */
    private void initContent(int layoutRessource) {
        contentView = View.inflate(context, layoutRessource, null);
        super.setContentView(contentView);
    }

    /**
     * Builds one item view. Id 0 marks a throwaway view used only for measuring and gets no
     * placement rules, and id 1 sits top-left. Any other id goes below the view whose id is
     * columnCount lower, and either right of anchorId or at the left edge when anchorId is 0.
     * Example with columnCount 3: id 5 with anchorId 4 lies right of 4 and below 2, while id 4
     * with anchorId 0 lies at the left edge below 1.
     */
    protected View createItemView(final PopupMenuItem item,
                                  ViewGroup parent,
                                  int gridItemWidth,
                                  int id,
                                  int anchorId) {

        // Inflate the layout for the menu item
        View retval = inflater.inflate(item.layoutRes, parent, false);
        // A layout without a text view fails at once with a RuntimeException.
        TextView textView = (TextView) retval.findViewById(R.id.text);
        if (textView == null) {
            throw new RuntimeException("MenuItem layout must have a textview with id com.veldefen.R.id.text");
        }

        // This minimum width and the 40 height below are in dp, scaled by density.
        retval.setMinimumWidth((int) (66 * BaseApplication.density));

        if (BaseApplication.regularTypeface != null) {
            textView.setTypeface(BaseApplication.regularTypeface);
        }

        textView.setText(item.name);
        textView.setTextColor(AppNavigator.getQuoteCache().padding());
        View clickSection = retval.findViewById(R.id.click_section);

        if (checkMode) {
            clickSection.setBackgroundDrawable(BaseApplication.resources.getDrawable(R.drawable.check_item_background));
            retval.setBackgroundColor(Color.WHITE);
        } else {
            clickSection.setBackgroundDrawable(AlertListView.createColorStateDrawable(AppNavigator.getQuoteCache().resolveColorC()));
        }

        // With a parent, the inflater supplies params made by that parent, so the parent must be a
        // RelativeLayout or null for this cast. Only freshly created params get the 40 dp height.
        LayoutParams params = (LayoutParams) retval.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                      ViewGroup.LayoutParams.WRAP_CONTENT);

            params.height = (int) (40 * BaseApplication.density);
        }

        retval.setId(id);
        // Index is the id less one, so measuring calls, which pass id 0, set the measured item's
        // index to -1.
        item.index = id - 1;

        if (id == 1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (id != 0) {
            if (anchorId != 0) {
                params.addRule(RelativeLayout.RIGHT_OF, anchorId);
                params.addRule(RelativeLayout.BELOW, id - columnCount);
            } else {
                params.addRule(RelativeLayout.BELOW, id - columnCount);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        // A negative width such as WRAP_CONTENT leaves the row's width unchanged, while the click
        // section below receives the value as given.
        if (gridItemWidth >= 0) {
            params.width = gridItemWidth;
        }

        retval.setLayoutParams(params);
        clickSection.getLayoutParams().width = gridItemWidth;

        // The tag lets the multi-select branch read every sibling's PopupMenuItem back from its
        // click section.
        clickSection.setTag(item);

        View dummy = retval.findViewById(R.id.separator);
        ViewGroup.LayoutParams dummyParams = dummy.getLayoutParams();
        dummyParams.height = (int) (1 * BaseApplication.density);

        if (item.clickListener != null) {
            // Handles three cases. A checked single-select item shows its check icon and the popup
            // stays open, and an unchecked single-select item dismisses the popup. A multi-select
            // item unchecks the others that share its group, then toggles itself. In each case the
            // item's own listener runs afterwards.
            clickSection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!item.multiSelect && item.checked) {
                        CheckableImageView cb = (CheckableImageView) view.findViewById(R.id.check_mark);
                        cb.setVisibility(View.VISIBLE);
                        cb.setImageResource(0);
                        cb.setImageDrawable(BaseApplication.resources.getDrawable(R.drawable.checked_icon));
                    } else if (!item.multiSelect) {
                        dismiss();
                    } else {
                        // Every container child must have a click section tagged with a
                        // PopupMenuItem. Check marks are compared by identity to skip the clicked
                        // row. Example: with A, B and C in group 1, clicking B clears A and C,
                        // then toggles B.
                        final int count = itemContainer.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View section = itemContainer.getChildAt(i);
                            View cb = section.findViewById(R.id.check_mark);
                            View sec = section.findViewById(R.id.click_section);
                            PopupMenuItem it = (PopupMenuItem) sec.getTag();
                            if (cb != view.findViewById(R.id.check_mark)) {
                                if (item.group != -1) {
                                    if (it.group == item.group) {
                                        ((CheckableImageView) cb).setChecked(false);
                                        it.checked = false;
                                    }
                                }
                            }
                        }

                        CheckableImageView cb = (CheckableImageView) view.findViewById(R.id.check_mark);
                        cb.toggle();
                        item.checked = cb.isChecked();
                    }

                    item.clickListener.onClick(view);
                }
            });

            // The initial display matches the click handling: a checked single-select item gets a
            // fixed check icon, and a multi-select item gets a checkable mark set from its flag.
            if (!item.multiSelect && item.checked) {
                CheckableImageView cb = (CheckableImageView) retval.findViewById(R.id.check_mark);
                cb.setVisibility(View.VISIBLE);
                cb.setImageResource(0);
                cb.setImageDrawable(BaseApplication.resources.getDrawable(R.drawable.checked_icon));
            } else if (item.multiSelect) {
                View checkMark = retval.findViewById(R.id.check_mark);
                checkMark.setVisibility(View.VISIBLE);

                ((CheckableImageView) checkMark).setChecked(item.checked);
            }

        } else {
            // Items without a listener cannot be clicked and show no check mark.
            clickSection.setClickable(false);
        }

        return retval;
    }

    protected void updateWidth(ArrayList<PopupMenuItem> items) {
        contentWidth = measureWidth(items);
    }

    protected int getContentWidth() {
        return contentWidth;
    }

    /**
     * Writes the width to index 0 and the height to index 1, so the array needs at least two
     * slots; an empty list yields WRAP_CONTENT for both. The first item with the longest name,
     * counted in characters, is built as the measuring view.
     */
    protected void measureItems(List<PopupMenuItem> items, int[] measuredDimension) {
        if (items.size() == 0) {
            measuredDimension[0] = LayoutParams.WRAP_CONTENT;
            measuredDimension[1] = LayoutParams.WRAP_CONTENT;
            return;
        }

        PopupMenuItem it = items.get(0);
        int maxLength = it.name.length();
        boolean containsChecks = false;

        for (PopupMenuItem mi : items) {
            if (mi.name.length() > maxLength) {
                maxLength = mi.name.length();
                it = mi;
            }

            if (mi.multiSelect || mi.checked) {
                containsChecks = true;
            }
        }

        View retval = createItemView(it, null, LayoutParams.WRAP_CONTENT, 0, 0);
        if (retval.getLayoutParams() == null) {
            retval.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        retval.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (40 * BaseApplication.density));
        measuredDimension[0] = retval.getMeasuredWidth();
        measuredDimension[1] = retval.getMeasuredHeight();

        // When any item is checkable, the width becomes the check mark's width plus the text's
        // width, replacing the whole row's measured width.
        if (containsChecks) {
            View checkMark = retval.findViewById(R.id.check_mark);
            checkMark.setVisibility(View.INVISIBLE);
            checkMark.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int measuredWidth = checkMark.getMeasuredWidth();
            TextView tv = (TextView) retval.findViewById(R.id.text);

            tv.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            measuredDimension[0] = measuredWidth + tv.getMeasuredWidth();
        }

        // Check mode replaces the width with the anchor's last measured width, while the height
        // still comes from the item.
        if (checkMode) {
            measuredDimension[0] = anchor.getMeasuredWidth();
        }
    }

    /**
     * Chooses the widest item the same way as measureItems, but in check mode it returns the
     * anchor's laid-out width before building any view, and it returns width only. Adding one to
     * both sides of the comparison still keeps the first of several equally long names.
     */
    protected int measureWidth(List<PopupMenuItem> items) {
        if (items.size() == 0) {
            return LayoutParams.WRAP_CONTENT;
        }

        if (checkMode) {
            return anchor.getWidth();
        }

        boolean containsChecks = false;
        PopupMenuItem it = items.get(0);
        int maxLength = it.name.length();
        for (PopupMenuItem mi : items) {
            if (mi.name.length() + 1 > maxLength) {
                maxLength = mi.name.length() + 1;
                it = mi;
            }

            if (mi.multiSelect || mi.checked) {
                containsChecks = true;
            }
        }

        View retval = createItemView(it, null, LayoutParams.WRAP_CONTENT, 0, 0);
        if (retval.getLayoutParams() == null) {
            retval.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (containsChecks) {
            View checkMark = retval.findViewById(R.id.check_mark);
            checkMark.setVisibility(View.INVISIBLE);
            checkMark.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int measuredWidth = checkMark.getMeasuredWidth();
            TextView tv = (TextView) retval.findViewById(R.id.text);

            tv.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            return measuredWidth + tv.getMeasuredWidth();
        }

        retval.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        return retval.getMeasuredWidth();
    }

    /**
     * Searches only inside contentView, so it works once initContent has run.
     */
    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    protected void showBelowAnchor() {
        showInternal(anchor, false);
    }

    protected void showAtAnchor(boolean above) {
        showInternal(anchor, above);
    }

    protected void showInternal(View anchor, boolean above) {
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring here gives the sizes that the height cap and the x offset below depend on.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        upArrow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int loc[] = new int[2];
        anchor.getLocationOnScreen(loc);

        downArrow.setVisibility(View.GONE);
        upArrow.setVisibility(View.GONE);
        findViewById(R.id.top_frame).setVisibility(View.GONE);
        findViewById(R.id.bottom_frame).setVisibility(View.GONE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Window, content and background heights are capped to the same ph so they stay in step,
        // leaving a 5 dp margin. The cap applies only when the content fits neither below the
        // anchor's bottom edge on screen nor above its top edge (loc[1]); otherwise the popup window
        // shows it whole on the side that fits. ph is the larger side less the margin: with
        // heightPixels 1920, an anchor at screen y 300 that is 100 high and density 2, below is
        // 1520 and ph is 1510.
        int below = metrics.heightPixels - loc[1] - this.anchor.getHeight();
        int room = Math.max(below, loc[1]);
        if (contentView.getMeasuredHeight() > room) {
            int ph = (int) (room - (5 * BaseApplication.density));
            setHeight(ph);
            contentView.getLayoutParams().height = ph;
            ((RelativeLayout.LayoutParams) findViewById(R.id.menu_background).getLayoutParams()).height = ph;
        }

        // From API 17 on, if the gap between the anchor's right edge and the screen's right edge
        // is smaller than the content's width, the popup shifts left. The shift is the content
        // width minus the anchor width, plus the background's left padding. Example: screen 1080,
        // anchor spanning 900 to 1000, content 400 and padding 10. The gap of 80 is under 400, so
        // offset is 400 - 100 + 10 = 310 and x is -310.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int offset = 0;
            if (Math.abs(anchorRect.right - metrics.widthPixels) < contentView.getMeasuredWidth()) {
                Rect bgRect = new Rect();
                if (getBackground() != null) {
                    getBackground().getPadding(bgRect);
                }

                offset = contentView.getMeasuredWidth() - (anchorRect.right - anchorRect.left);
                offset += bgRect.left;
            }

            showAsDropDown(this.anchor, -offset, 0);
        } else {
            // Older platforms show the popup at the default drop-down position.
            showAsDropDown(this.anchor);
        }
    }
}
