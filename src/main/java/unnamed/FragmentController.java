/*
 * Wraps one FragmentHost and forwards every call to that host's fragmentManager, returning the
 * manager's result unchanged. The controller keeps no state besides the host and checks no call
 * order, so the lifecycle order is up to the caller. Where several calls share an overloaded
 * method name on the manager, Java picks the target by the argument types.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Forwards the host's lifecycle and menu calls to the host's fragment manager.
 */
public class FragmentController {
	// Fragment host
	private final FragmentHost<?> host;

	/**
	 * The constructor is private, so this factory is the only way to build a controller.
	 */
	public static FragmentController create( FragmentHost<?> callbacks )
	{
		return new FragmentController( callbacks );
	}

	private FragmentController( FragmentHost<?> callbacks )
	{
		host = callbacks;
	}

	/**
	 * Returns the same manager instance that the other methods reach through the host's public
	 * field.
	 */
	public FragmentHost2 getFragmentManager()
	{
		return host.getFragmentManagerImpl();
	}

	public Fragment findFragment( String tag )
	{
		return host.fragmentManager.b( tag );
	}

	/**
	 * The host is passed twice along with the parent fragment.
	 */
	public void attachHost( Fragment parent )
	{
		host.fragmentManager.a( host, host, parent );
	}

	public View createView( View parent, String name, Context context, AttributeSet attrs )
	{
		return host.fragmentManager.onCreateView( parent, name, context, attrs );
	}

	public void dispatchCreate()
	{
		host.fragmentManager.m();
	}

	public Parcelable saveAllState()
	{
		return host.fragmentManager.l();
	}

	/**
	 * Takes values of the types that saveAllState and retainNonConfig return.
	 */
	public void restoreAllState( Parcelable state, FragmentManagerNonConfig nonConfig )
	{
		host.fragmentManager.a( state, nonConfig );
	}

	public FragmentManagerNonConfig retainNonConfig()
	{
		return host.fragmentManager.j();
	}

	public void dispatchActivityCreated()
	{
		host.fragmentManager.n();
	}

	public void dispatchStart()
	{
		host.fragmentManager.o();
	}

	public void dispatchResume()
	{
		host.fragmentManager.p();
	}

	public void dispatchPause()
	{
		host.fragmentManager.q();
	}

	public void dispatchStop()
	{
		host.fragmentManager.r();
	}

	public void dispatchDestroyView()
	{
		host.fragmentManager.s();
	}

	public void dispatchDestroy()
	{
		host.fragmentManager.t();
	}

	public void dispatchLowMemory()
	{
		host.fragmentManager.v();
	}

	/**
	 * The flag is passed through as given; no state is kept here.
	 */
	public void dispatchMultiWindowMode( boolean isInMultiWindowMode )
	{
		host.fragmentManager.a( isInMultiWindowMode );
	}

	public void dispatchPictureInPictureMode( boolean isInPictureInPictureMode )
	{
		host.fragmentManager.b( isInPictureInPictureMode );
	}

	public void dispatchConfigurationChanged( Configuration newConfig )
	{
		host.fragmentManager.a( newConfig );
	}

	public void dispatchTrimMemory()
	{
		host.fragmentManager.w();
	}

	public boolean dispatchCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		return host.fragmentManager.a( menu, inflater );
	}

	public boolean dispatchPrepareOptionsMenu( Menu menu )
	{
		return host.fragmentManager.a( menu );
	}

	public boolean dispatchOptionsItemSelected( MenuItem item )
	{
		return host.fragmentManager.a( item );
	}

	public boolean dispatchContextItemSelected( MenuItem item )
	{
		return host.fragmentManager.b( item );
	}

	public void dispatchOptionsMenuClosed( Menu menu )
	{
		host.fragmentManager.b( menu );
	}

	/**
	 * Returns whatever boolean the manager reports.
	 */
	public boolean execPendingActions()
	{
		return host.fragmentManager.g();
	}
}
