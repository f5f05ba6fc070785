package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves a fixed list of fragments to a view pager, using each page's fragment tag as its title.
 */
public class QuotePagerAdapter extends FragmentPagerAdapter {

	private final FragmentManager fragmentManager;
	
	List<BaseFragment> pages;
		
	
	public QuotePagerAdapter(FragmentManager fragmentManager, List<BaseFragment> pages) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		// Copying the list keeps later changes to the caller's list from altering the page count
		// or order.
		this.pages = new ArrayList<BaseFragment>(pages);		
	}
	
	@Override
	public Fragment getItem(int position) {
		return getPage(position);		
	}	
	
	public BaseFragment getPage(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {		
		return pages.size();	
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getPage(position).getFragmentTag();
	}
}
