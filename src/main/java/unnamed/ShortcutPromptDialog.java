/*
 * Asks whether to add a shortcut and offers a "Don't ask me again" checkbox. The constructor sets
 * the title, message and buttons, and buildBaseLayout draws the themed layout and appends the
 * checkbox. Both buttons save the opt-out when it is checked, and only Yes then calls the
 * subclass's onConfirm.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloCheckBox;

public abstract class ShortcutPromptDialog extends CustomDialog {
    /**
     * Created in buildBaseLayout, so saveDontAskAgain depends on the layout being built before a
     * button is pressed.
     */
    private HoloCheckBox dontAskAgainBox;

    protected abstract void onConfirm();

    @Override
    protected ViewGroup buildBaseLayout() {
        // Colors come from the quote cache: startColor for the background, defaultAccent for the
        // title divider, and padding for the title and message text.
        this.theme = AppNavigator.getQuoteCache();
        LinearLayout layout = (LinearLayout) View.inflate(this.context, R.layout.dialog_base, null);
        layout.setBackgroundColor(this.theme.startColor());
        View line = layout.findViewById(R.id.title_divider);
        line.setBackgroundColor(this.theme.defaultAccent());
        line.setVisibility(View.VISIBLE);
        TextView header = (TextView) layout.findViewById(R.id.title);
        header.setTextColor(this.theme.padding());
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(this.title);
        // When BaseApplication has a regular typeface, it replaces the bold default on the header
        // and is also applied to the message and checkbox.
        if (BaseApplication.regularTypeface != null) {
            header.setTypeface(BaseApplication.regularTypeface);
        }
        ((ImageView) layout.findViewById(R.id.icon)).setImageResource(android.R.drawable.ic_dialog_alert);
        LinearLayout mainContainer = (LinearLayout) layout.findViewById(R.id.content);
        TextView body = (TextView) mainContainer.findViewById(R.id.message);
        body.setTextColor(this.theme.padding());
        body.setText(this.message);
        if (BaseApplication.regularTypeface != null) {
            body.setTypeface(BaseApplication.regularTypeface);
        }
        // The checkbox starts unchecked on every build and is added at full width below the
        // message inside the content container.
        dontAskAgainBox = new HoloCheckBox(getContext());
        dontAskAgainBox.setChecked(false);
        dontAskAgainBox.setText("Don't ask me again");
        if (BaseApplication.regularTypeface != null) {
            dontAskAgainBox.setTypeface(BaseApplication.regularTypeface);
        }
        mainContainer.addView(dontAskAgainBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public ShortcutPromptDialog(Activity activity, String appName) {
        super(activity);
        Resources resources = getContext().getResources();
        String messageTemplate = resources.getString(R.string.add_shortcut_message, appName);
        setIconRes(android.R.drawable.ic_dialog_alert);
        setTitle(resources.getString(R.string.dialog_title));
        setMessage(messageTemplate);
        setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveDontAskAgain();
                onConfirm();
            }
        });
        setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveDontAskAgain();
            }
        });
    }

    /**
     * Writes askToAddShortcut = false into the preferences of the account whose email AppContext's
     * data source returns. commit() writes synchronously. Nothing is written when the box is
     * unchecked, so an earlier opt-out is never undone here.
     */
    private void saveDontAskAgain() {
        if (dontAskAgainBox.isChecked()) {
            QuoteListSaver.getPreferencesFor(getContext(),
                    AppContext.getInstance().getDataSource().getEmailValue())
                    .edit().putBoolean("askToAddShortcut", false).commit();
        }
    }
}
