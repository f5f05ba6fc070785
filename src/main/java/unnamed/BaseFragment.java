package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.veldefen.ui.BaseApplication;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseFragment extends Fragment {

	protected BaseFragment() {
		final Bundle bundle = new Bundle();
		setArguments(bundle);

	}

	/**
	 * Adds this fragment's id to the intent before starting the activity for a
	 * result.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The extra is always added, so the intent must not be null.
		intent.putExtra("fragId", getId());
		super.startActivityForResult(intent, requestCode);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Resets the private field "mChildFragmentManager" of the support fragment through
		// reflection.
		Field mChildFragmentManager;
		try {
			// The field is looked up on Fragment itself. If it is absent or cannot be set, the
			// call fails with a RuntimeException.
			mChildFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");

			mChildFragmentManager.setAccessible(true);
			mChildFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns this fragment's tag, or an empty string when there is none.
	 */
	public String getFragmentTag() {
		return getTag() == null ? "" : getTag();
	}

	/**
	 * Starts the visibility propagation to attached fragments
	 * 
	 * @param visible
	 */
	protected final void propagateVisibility(boolean visible) {
		// A null or empty list does nothing, and null slots in the list are skipped.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null && fragments.size() > 0) {
			Fragment frag;
			for (int i = 0; i < fragments.size(); i++) {
				frag = fragments.get(i);
				if (frag != null) {
					frag.onHiddenChanged(visible);
				}
			}
		}
	}

	/**
	 * Merges the provided bundle into this fragment's arguments, or sets it
	 * when there are none.
	 * 
	 * @param bundle
	 */
	public final void mergeArguments(Bundle bundle) {
		// putAll replaces values whose keys already exist in the arguments.
		if (getArguments() != null) {
			getArguments().putAll(bundle);
		} else {
			setArguments(bundle);
		}

	}

	/**
	 * Strips child fragments from the host so they no longer have a link to
	 * their parent
	 */
	protected final void removeChildFragments() {
		FragmentManager childHost = getChildFragmentManager();
		FragmentTransaction transactionWrapper = childHost
				.beginTransaction();

		List<Fragment> fragments = childHost.getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null) {
					transactionWrapper.remove(fragment);
				}
			}
		}
		// Pending transactions are run at once, so the children are already removed when this
		// returns.
		transactionWrapper.commit();
		childHost.executePendingTransactions();
	}

	/**
	 * Returns the base application for this fragment
	 */
	protected BaseApplication getBaseApplication() {
		// Valid only while attached; getActivity() returns null otherwise.
		return (BaseApplication) getActivity().getApplication();
	}

}
