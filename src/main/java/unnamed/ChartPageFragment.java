/*
 * Hosts a quote page and, when chart arguments are given, a chart, each as a child fragment.
 * onCreateView first builds the container. Without args it is a bare FrameLayout whose own ID is
 * quote_container; with args it is the quote_chart_page layout. addChildFragments then adds a
 * QuotePageFragment when a quote container exists and config is set, and a ChartFragment when a
 * chart container exists and args is set. The page title comes from the child in quote_container
 * when that child is a BaseFragment.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ChartPageFragment extends BaseFragment {

	private PageRequestParams config;
	private ChartPageArgs args;	
	private boolean showSpread;
	private String dateFormat;
	private QuoteView chartRequest;
	private WorkspaceBase settings;
	
	public ChartPageFragment(){
		super();
	}

	

	/**
	 * Values given here are not put into the arguments bundle. A fragment recreated through the
	 * no-argument constructor has config and args null, so it builds only the bare container and
	 * adds no new children.
	 */
	@SuppressLint("ValidFragment")
	public ChartPageFragment(PageRequestParams config, ChartPageArgs args, String dateFormat, QuoteView request, WorkspaceBase chartSettings){
		this.config = config;
		this.args =args;
		showSpread = showSpread;
		this.dateFormat = dateFormat;
		this.chartRequest = request;
		this.settings = chartSettings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = createLayout(inflater);
		addChildFragments(view);
		
		return view;
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public String getFragmentTag() {
		// Delegates to the child quote page so the pager shows its title; if no BaseFragment is
		// attached yet, the base tag is used.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.quote_container);
		if(f instanceof BaseFragment){
			return ((BaseFragment)f).getFragmentTag();
		}
		return super.getFragmentTag();
	}
	
	
	/**
	 * Whether args is null picks the layout, so it also decides whether a chart container exists
	 * for addChildFragments.
	 */
	private View createLayout(LayoutInflater inflater){
		if(this.args == null){
			FrameLayout l = new FrameLayout(AppNavigator.appContext);
			l.setId(R.id.quote_container);
			
			return l;
		}else{			
			View view = inflater.inflate(R.layout.quote_chart_page, null, false);
			
			return view;
		}
	}
	
	private void addChildFragments(View view){
		FragmentTransaction trx = getChildFragmentManager().beginTransaction();
						
		// The quote container may be the returned view itself or a view inside it. Skipping a
		// container that already holds a fragment avoids adding a second copy when the child
		// manager has restored one.
		if((view.findViewById(R.id.quote_container)!= null || view.getId() == R.id.quote_container)
				&& config != null && getChildFragmentManager().findFragmentById(R.id.quote_container) == null){
			QuotePageFragment quotePageFragment = new QuotePageFragment(config.expanded, config.title, config.page, dateFormat, chartRequest, settings);								
			
			trx.add(R.id.quote_container, quotePageFragment);
		}
		if(view.findViewById(R.id.chart_container)!= null && this.args != null
				&& getChildFragmentManager().findFragmentById(R.id.chart_container) == null){
			// Records the chart container ID on the shared target object before the chart fragment
			// is built with it.
			args.target.collapseIntoId = R.id.chart_container;			
			ChartFragment chartFragment = new ChartFragment(args.getRequest(), args.target, args.chartBundle);			
			trx.add(R.id.chart_container, chartFragment);
		}
		
		// Committed even when neither fragment was added; an empty transaction changes nothing.
		trx.commit();
	}
}
