/*
 * Runnable that starts an activity from the given one, then can finish the launching activity and
 * override the transition animation. The shorter constructors fill defaults: finish true, enter
 * animation 0, exit R.anim.activity_exit and no request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * {@link Runnable} responsible for launching an activity.
 */
public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Integer requestCode;
	private final Intent intent;
	private final boolean finishOnRun;
	private final int enterAnim;
	private final int exitAnim;

	public ActivityLauncher(Activity activity, Intent intent) {
		this(activity, intent, true);

	}

	public ActivityLauncher(Activity activity, Intent intent, boolean finish) {
		// With an enter animation of 0, run never overrides the transition, even though an exit
		// animation is given.
		this(activity, intent, 0, R.anim.activity_exit, finish);

	}

	public ActivityLauncher(Activity activity, Intent intent, int enterAnim, int exitAnim, boolean finish) {
		this(activity, intent, enterAnim, exitAnim, finish, null);
	}

	public ActivityLauncher(Activity activity, Intent intent, int enterAnim, int exitAnim, boolean finish,
			Integer requestCode) {
		this.activity = activity;
		this.intent = intent;
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
		this.finishOnRun = finish;
		this.requestCode = requestCode;

	}

	@Override
	public final void run() {
		// Move to the next activity
		if (intent != null) {
			// A null request code means a plain start; any non-null value, including 0, goes
			// through startActivityForResult.
			if (requestCode == null) {
				this.activity.startActivity(this.intent);
			} else {
				this.activity.startActivityForResult(this.intent, requestCode);
			}

		}

		// Close this activity
		if (finishOnRun) {
			this.activity.finish();
		}

		// Set animation
		if (enterAnim != 0 && exitAnim != 0) {
			this.activity.overridePendingTransition(enterAnim, exitAnim);
		}
	}
}
