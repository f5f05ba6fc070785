/*
 * Base fragment host that holds an activity, a context, a handler and a window animation id, and
 * owns one FragmentManagerImpl created along with it. Its defaults report the host as available,
 * find no views, and allow both saving and retaining fragment state. dump, onAttachFragment and
 * onSupportInvalidateOptionsMenu do nothing here.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class FragmentHost<E> extends HostBase {
	private final Activity activity;
	final Context context;
	private final Handler handler;
	final int windowAnimations;
	public final FragmentManagerImpl fragmentManager = new FragmentManagerImpl();

	FragmentHost( Activity activity, Context context, Handler handler, int anim ) {
		this.activity = activity;
		this.context = context;
		this.handler = handler;
		this.windowAnimations = anim;
	}

	/**
	 * The activity serves as both activity and context, its mHandler is used, and the animation id
	 * is 0.
	 */
	protected FragmentHost( FragmentActivity activity ) {
		this( activity, activity, activity.mHandler, 0 );
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public View findViewById( int id ) {
		return null;
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from( context );
	}

	public void startActivityFromFragment( Fragment fragment, Intent intent, int requestCode, Bundle options ) {
		// Only -1, meaning no result, is accepted; the intent is then started on the context
		// without the options bundle.
		if( requestCode != -1 ) {
			throw new IllegalStateException( "Starting activity with a requestCode requires a FragmentActivity host" );
		}
		context.startActivity( intent );
	}

	public void dump( String prefix, FileDescriptor fd, PrintWriter writer, String[] args ) {
	}

	public boolean shouldSaveFragmentState( Fragment fragment ) {
		return true;
	}

	public int getWindowAnimations() {
		return windowAnimations;
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return context;
	}

	public Handler getHandler() {
		return handler;
	}

	protected void onAttachFragment( Fragment fragment ) {
	}

	public void onSupportInvalidateOptionsMenu() {
	}

	/**
	 * Package-private accessor used by FragmentController.getFragmentManager.
	 */
	FragmentManagerImpl getFragmentManagerImpl() {
		return fragmentManager;
	}

	public boolean supportsRetainInstance() {
		return true;
	}
}
