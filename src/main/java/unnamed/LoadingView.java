/*
 * Vertical layout that shows an indeterminate spinner, followed by a line of text when non-blank
 * text is given.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingView extends LinearLayout {

	public LoadingView(Context context, String loadingTextResource) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		// Progress bar
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_spinner));
		addView(progressBar);

		// Blank text adds no TextView, leaving only the spinner; the argument is shown as literal
		// text, not looked up as a resource.
		if (!StringUtils.isBlank(loadingTextResource)) {

			// Loading text
			TextView loadingText = new TextView(context);
			loadingText.setText(loadingTextResource);
			this.addView(loadingText);

		}

	}
}
