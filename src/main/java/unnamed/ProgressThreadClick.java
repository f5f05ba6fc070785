/*
 * Click handler that starts chart sharing on a new thread. It reads the chart's last bar time as
 * the session and creates a progress dialog and a preview dialog, both handed to ChartShareTask.
 * It also wires the progress dialog's cancel to interrupt that thread.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.veldefen.ui.BaseApplication;


public class ProgressThreadClick implements View.OnClickListener {
  private final Activity activity;
  private final QuoteView quoteView;
  private final ChartFragmentBase chartFragment;

  public ProgressThreadClick(Activity activity, QuoteView quoteView, ChartFragmentBase chartFragment) {
    this.activity = activity;
    this.quoteView = quoteView;
    this.chartFragment = chartFragment;
  }

  @Override
  public final void onClick(View v) {

	  long chartSession =  0;
	  // chartSession stays 0 unless the series holds its times (code 100).
	  if (chartFragment.getChartView().toolBar.chartState.series.getDataArray(100) != null) {
		// Converted to epoch milliseconds; without a time series the session passed on is 0.
		chartSession = chartFragment.getChartView().toolBar.chartState.lastState.lastBarTime.toMillis(true);
	  }

	  final MessageProgressDialog messageDialog = new MessageProgressDialog(activity);
	  final CustomDialog previewDialog = new CustomDialog(activity);

	  // The thread is built before the cancel listener is set, so the listener can refer to it.
	  final Thread thread = new Thread(new ChartShareTask(activity, messageDialog, previewDialog, quoteView, chartSession, chartFragment.getChartView()));


    messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    messageDialog.setMessage(BaseApplication.resources.getString(R.string.preparingChart));
    messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (thread != null && !thread.isInterrupted()) {
          thread.interrupt();
        }
      }
    });

    // Started last, after the progress dialog's title, message and cancel handling are configured.
    thread.start();
  }
}
