/*
 * RelativeLayout that stacks a caller-supplied header, a thin separator and a content view, with a
 * connection status view overlaid just under the header. Positions come from BELOW rules that
 * chain on view ids. Messages go through ConnectionStatusPresenter: showStatus displays the text
 * and schedules hiding, while updateStatus only displays it.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldefen.ui.views.connection.ConnectionStatusView;

public class StatusHeaderLayout extends RelativeLayout {

	private RelativeLayout headerLayout;
	private View separatorView;
	private View contentView;
	private ConnectionStatusPresenter statusPresenter;
	private ConnectionStatusView statusView;

	public StatusHeaderLayout(final Context context,
			final RelativeLayout headerLayout, final View contentView,
			final ColorStyle colorStyle, final QuoteSource appContext) {
		super(context);

		this.headerLayout = headerLayout;
		this.contentView = contentView;

		final DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		// 48 dp converted to pixels for the screen density; at a density of 2.0 this gives 96 px.
		final int actionBarHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);

		this.addView(this.headerLayout, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, actionBarHeight));

		separatorView = new View(context);
		// Generated ids let the BELOW rules refer to these views; the rules below also require the
		// header layout to carry an id set by the caller.
		separatorView.setId(appContext.nextValue());
		// This gradient is replaced at the end of the constructor, because setting a background
		// color swaps in a solid color drawable.
		separatorView.setBackgroundDrawable(DrawableUtils
				.createAccentGradient(false));

		final int separatorHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, separatorHeight);
		// Places the separator directly under the header, so the content, which is placed under
		// the separator, starts 5 dp lower.
		layoutParams.addRule(RelativeLayout.BELOW, this.headerLayout.getId());
		this.addView(separatorView, layoutParams);

		final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParams.addRule(RelativeLayout.BELOW, separatorView.getId());
		addView(contentView, contentParams);

		statusView = new ConnectionStatusView(context);
		statusView.setId(appContext.nextValue());

		// Zero height means the status view takes no space at first; because it is added after the
		// content, it draws on top of the views below the header.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		params.addRule(RelativeLayout.BELOW, this.headerLayout.getId());

		this.addView(statusView, params);

		statusPresenter = new ConnectionStatusPresenter(statusView);

		// The separator and the content share the style's start color.
		separatorView.setBackgroundColor(colorStyle.startColor());
		this.contentView.setBackgroundColor(colorStyle.startColor());

	}

	public RelativeLayout getHeaderLayout() {
		return headerLayout;
	}

	public void showStatus(String statusText) {
		statusPresenter.showMessage(statusText);
		// Unlike updateStatus, this also sets the message to hide after a delay.
		statusPresenter.hideAfterDelay();
	}

	public void updateStatus(String statusText) {
		statusPresenter.showMessage(statusText);
	}

}
