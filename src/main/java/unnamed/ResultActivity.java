/*
 * Checks request codes before starting activities or intent senders for a result, unless the code
 * is -1 or the matching started-from-fragment flag is set.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.BaseFragmentActivityApi14;

public abstract class ResultActivity extends BaseFragmentActivityApi14
{
	/**
	 * While true, startActivityForResult passes any request code on without checking it.
	 */
	protected boolean	mStartedActivityFromFragment	= false;

	protected ResultActivity()
	{
	}

	@Override
	public void startActivityForResult( Intent intent, int requestCode, Bundle options )
	{
		// A request code of -1 asks for no result, so it is never checked; while
		// mStartedActivityFromFragment is set, no code is checked.
		if( !mStartedActivityFromFragment && requestCode != -1 )
			checkForValidRequestCode( requestCode );
		super.startActivityForResult( intent, requestCode, options );
	}

	@Override
	public void startIntentSenderForResult(
		IntentSender intent,
		int requestCode,
		Intent fillInIntent,
		int flagsMask,
		int flagsValues,
		int extraFlags,
		Bundle options )
		throws IntentSender.SendIntentException
	{
		// Intent senders are governed by their own flag, mStartedIntentSenderFromFragment.
		if( !mStartedIntentSenderFromFragment && requestCode != -1 )
			checkForValidRequestCode( requestCode );
		super.startIntentSenderForResult( intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options );
	}
}
