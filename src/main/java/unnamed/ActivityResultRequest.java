package unnamed;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * {@link Runnable} that starts an activity for a result delivered to the given fragment.
 */
public class ActivityResultRequest implements Runnable {

	private final Fragment fragment;
	private final Intent intent;
	private final int requestCode;

	public ActivityResultRequest(Fragment fragment, Intent intent, int requestCode) {
		this.fragment = fragment;
		this.intent = intent;
		this.requestCode = requestCode;
	}

	@Override
	public final void run() {
		fragment.startActivityForResult(intent, requestCode);
	}
}
