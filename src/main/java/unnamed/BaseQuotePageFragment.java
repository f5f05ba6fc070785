package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;
import com.veldefen.core.config.user.quotelist.FullQuoteRowDTO;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.ChartAwareViewPager;
import com.veldefen.ui.views.pagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A base fragment for a quote
 */
public abstract class BaseQuotePageFragment extends BaseFragment implements ChartChangeListener {

    /**
     * The host activity.
     */
    private ChartProvider host;

    /**
     * The current workspace.
     */
    private WorkspaceBase workspace;

    /**
     * The quote view to use.
     */
    protected QuoteView quote;

    /**
     * The pager layout.
     */
    private ChartAwareViewPager pager;

    /**
     * The quote name.
     */
    private String quoteName;

    /**
     * The root view assigned to this fragment.
     */
    private ViewGroup rootView;

    /**
     * The layout inflater.
     */
    private LayoutInflater inflater;

    /**
     * Whether the quote symbol passes the item filter.
     */
    private boolean loaded = false;

    /**
     * Whether to use the shadow background.
     */
    private boolean shadowBackground = true;

    /**
     * The layout used by this fragment.
     */
    private int layoutId = R.layout.quote_page_fragment;

    /**
     * The current page.
     */
    private int currentPage = 0;

    /**
     * The chart view listener.
     */
    private ChartView pagerListener;

    /**
     * The header fragment.
     */
    private NewsFragment header;

    /**
     * Required empty constructor.
     */
    protected BaseQuotePageFragment() {
    }

    /**
     * The host activity must implement ChartProvider, because onCreate reads the quote
     * and workspace from it. Any other activity fails here with a ClassCastException that names
     * both types. The method is final, so subclasses cannot skip this check.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChartProvider) {
            host = (ChartProvider) activity;
        } else {
            throw new ClassCastException("The '" + activity.getClass().getName()
                                                 + "' activity class must implement the '"
                                                 + ChartProvider.class.getName() + "' interface.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the quote view.
        quote = host.getRequest();
        // The quote must already be set at this point, because its symbol and the profile key are
        // both read to decide whether the item filter allows it.
        loaded = getBaseApplication().getConnectionChecker().getItemFilter().accepts(quote.getQuote().getSymbol(),
                                                                        getBaseApplication().getAppManager().getProfile().getProperties());

        // Initialize the workspace.
        workspace = host.getSettings();

        // Check for an instance.
        if (savedInstanceState != null) {

            // Enable/disable the background.
            if (savedInstanceState.containsKey("useShadowBackground")) {
                // The default of true is replaced only when the saved state holds the same key
                // that setShadowBackground and saveState write.
                shadowBackground = savedInstanceState.getBoolean("useShadowBackground");
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both view references are dropped with the view. setPagerListener checks pager for null,
        // so it stays usable until the layout is rebuilt.
        pager = null;
        pagerListener = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept together with rootView so that refreshLayout can rebuild the layout without a new
        // inflate call.
        this.inflater = inflater;

        // Get the program style.
        ColorStyle session = getBaseApplication().getColorStyle();

        // Inflate the layout.
        rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
        rootView.setBackgroundColor(session.startColor());

        // Initialize the layout.
        setUpLayout(rootView, inflater);

        // Return the root view.
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The method is final, so every hide or show always reaches propagateVisibility.
        propagateVisibility(hidden);
    }

    /**
     * Sets whether or not to show the shadow background image for this fragment.
     *
     * @param shadowBackground <code>true</code> to show the shadow background for this fragment; <code>false</code> otherwise.
     */
    public void setShadowBackground(boolean shadowBackground) {
        this.shadowBackground = shadowBackground;
        // Also written to the arguments under the key that onCreate reads back.
        getArguments().putBoolean("useShadowBackground", shadowBackground);
    }

    /**
     * Initializes the layout
     *
     * @param rootView The root view.
     * @param inflater The layout inflater.
     */
    private void setUpLayout(View rootView, LayoutInflater inflater) {

        // Remove the child fragments.
        removeChildFragments();

        // Get the host fragments.
        BaseApplication baseApplication = getBaseApplication();
        ColorStyle session = baseApplication.getColorStyle();
        // Every child fragment below is added in this one transaction, and it is committed only at
        // the end of the method. Old child fragments are removed first, so a refreshLayout call
        // does not add them twice. Each of the chart, header and pages containers is optional, and
        // a part is added only when the inflated layout has its container.
        FragmentTransaction transaction = null;
        FragmentManager h = getChildFragmentManager();
        transaction = h.beginTransaction();

        // Add the chart.
        View chartLayout = rootView.findViewById(R.id.chart_container);
        if (chartLayout != null) {

            // Add the fragment.
            ExpandableFragment.ExpandState expandedState = new ExpandableFragment.ExpandState(false,true,
                                                                                              R.id.expanded_container,
                                                                                              R.id.chart_container);
            ChartFragment rootFragment = new ChartFragment(quote, expandedState, null);
            transaction.add(R.id.chart_container, rootFragment);

            // Check for the shadow background.
            if (shadowBackground) {
                // This is the same view as chartLayout, looked up again.
                rootView.findViewById(R.id.chart_container).setBackgroundDrawable(DrawableUtils.createIconDrawable(
                  session));
            }
        }

        // Check the shadow background flag.
    	View headerLayout = rootView.findViewById(R.id.header_container);
        if (headerLayout != null && shadowBackground) {
            headerLayout.setBackgroundDrawable(DrawableUtils.createIconDrawable(session));
        }
        
        // Add the header if its header fragment exists within the rootView.
        if (headerLayout != null && !baseApplication.getAppManager().isEnabled()) {
        	// The header is added only when the app manager reports isEnabled() as false. Its name
        	// comes from code 39 of the name source and is null when that code reads "N/A" or
        	// there is no name source.
        	final String symbol = quote != null ? quote.getQuote().getSymbol() : null;
        	
        	// Use the quote's name when it is available.
        	String isin = quote != null && quote.getNameSource() != null
        	              && !"N/A".equals(quote.getNameSource().getName((short) 39)) ?
                            quote.getNameSource().getName((short) 39) 
                            : null;
        		
            header = new NewsFragment(isin, symbol);
            transaction.add(R.id.header_container, header);
        }

        // Check for the pager layout.
        ViewGroup pagerLayout = (ViewGroup) rootView.findViewById(R.id.pages_container);
        if (pagerLayout != null) {

            // Set the background.
            if (shadowBackground) {
                pagerLayout.setBackgroundDrawable(DrawableUtils.createIconDrawable(session));
            }

            // Build the pages.
            List<BaseFragment> pages = buildPages(rootView, inflater);

            // Check the number of pages.
            if (pages.size() == 1) {
                // A single page goes straight into the container, so no pager or indicator is
                // created. A list of zero pages takes the pager branch.
                transaction.add(pagerLayout.getId(), pages.get(0));
            } else {

                // Create the pager contents.
                pager = (ChartAwareViewPager) inflater.inflate(R.layout.quote_pager, pagerLayout,
                                                      false);
                pager.setId(R.id.quote_pager);
                pager.listener = pagerListener;
                QuotePagerAdapter adapter = new QuotePagerAdapter(h, pages);
                pager.setAdapter(adapter);

                // Set the current page: the main quote page that buildQuotePages left in
                // currentPage, or index 1 when it left none (the phone's landscape chart pages).
                if (currentPage == 0 && pages.size() > 1) {
                  currentPage = 1;
                }
                pager.setCurrentItem(currentPage);

                // Create the pager indicator.
                TitlePageIndicator indicator = (TitlePageIndicator) inflater.inflate(
                  R.layout.page_indicator, pagerLayout, false);
                // The id has to be set before the BELOW rule further down, which refers to it.
                indicator.setId(R.id.page_indicator);
                indicator.setSelectedColor(session.defaultAccent());
                indicator.setTextColor(session.defaultAccent());
                indicator.setCentered(true);
                indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onPageSelected(int position) {

                    	// Re-layout the pager when the page changes while a chart view listener is set.
                    	if (currentPage != position && pagerListener != null) {
                            // The relayout runs only on a real page change while a chart view
                            // listener is set. Posting it defers the call until the current
                            // page-change callback has returned.
                            pager.post(new Runnable() {
                                @Override
                                public void run() {
                                    pager.requestLayout();
                                }
                            });
                    	}
                        // Remembered so that the next callback can tell a real change from a
                        // reselection.
                        currentPage = position;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
                // Bound with the pager's current item, so the indicator title matches the page
                // chosen above.
                indicator.setViewPager(pager, pager.getCurrentItem());

                // Add the layout.
                RelativeLayout layout =
                  (RelativeLayout) inflater.inflate(R.layout.pager_layout, pagerLayout, false);
                layout.setBackgroundColor(session.grid());
                layout.addView(indicator, new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Places the pager below the indicator. This depends on the indicator id set
                // earlier.
                params.addRule(RelativeLayout.BELOW, indicator.getId());
                layout.addView(pager, params);

                // Set the layout.
                pagerLayout.removeAllViews();
                pagerLayout.addView(layout);
            }
        }

        // Commit the transaction.
        transaction.commit();
    }

    /**
     * Builds the pages.
     *
     * @param view     The parent view.
     * @param inflater The layout inflater.
     * @return The pages.
     */
    protected List<BaseFragment> buildPages(View view, LayoutInflater inflater) {

        List<BaseFragment> pages = new ArrayList<BaseFragment>();
        // True when the layout has its own chart container or the screen is large. In landscape
        // otherwise, the only page is an expanded chart.
        boolean isTabletOrLandscape = view.findViewById(R.id.chart_container) != null
                                      || BaseApplication.largeScreen;
        // On a phone layout in landscape, only show the chart.
        if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isTabletOrLandscape) {
            pages.add(new ChartFragment(quote, new ExpandableFragment.ExpandState(true,false, R.id.expanded_container,0), null));
        
        } else {
            // Add the header as a page when there is no header container.
            boolean showHeader =  view.findViewById(R.id.header_container) == null;

            // Get the quote symbol.
            QuoteSymbol symbol = quote.getQuote();

            // Check the quote name.
            quoteName = getQuoteName();
            final NameSource source = quote.getNameSource();
            if (source != null) {
                // A name under code 16450 replaces the stored quote name unless it is null or
                // "N/A".
                String localName = source.getName((short) 16450);
                if (localName != null && !"N/A".equals(localName)) {
                    quoteName = localName;
                }
            }

            //create default page
            final boolean showPager = view.findViewById(R.id.header_container) != null;
            // A chart is put among the quote pages only when the layout does not already show one.
            final List<BaseFragment> defaultPages = buildQuotePages(!isTabletOrLandscape, showPager, inflater);
            pages.addAll(defaultPages);
            if (showHeader) {
                if(header == null){
                    header = new NewsFragment(quoteName, symbol.getSymbol());
                }
                pages.add(header);
            }

        }

        return pages;
    }

    /**
     * For the standard quotes view.
     *
     * @param showChartPage   <code>true</code> to add a chart page after the quote pages; <code>false</code> otherwise.
     * @param useDefaultPager Whether the layout has a header container (not used).
     * @param inflater        The layout inflater.
     * @return The list of quote pages.
     */
    private List<BaseFragment> buildQuotePages(boolean showChartPage,
                                         boolean useDefaultPager,
                                         LayoutInflater inflater) {

        // Get the quote information.
        List<BaseFragment> pages = new ArrayList<BaseFragment>();
        final NameSource nameSource = quote.getNameSource();

        // Determine whether or not to show the bid/ask page.
        boolean showBidAsk = getResources().getBoolean(R.bool.show_market_depth);
        // The bid/ask page needs the resource flag and at least one name in codes 47 to 96 that is
        // not "N/A".
        boolean valueFound = false;
        if (showBidAsk && quote.getNameSource() != null) {
            for(int i = 47; i <= 96; i++){
                 if(!"N/A".equals(nameSource.getName((short) i))){
                    valueFound = true;
                    break;
                }
            }
        }
        showBidAsk =valueFound;

        // Get the application.
        BaseApplication baseApplication = getBaseApplication();

        // Get the app manager.
        AppContext appContext = baseApplication.getAppManager();

        // Get the given workspace.
        QuoteGroup group = workspace.getBasicWorkspace();

        // Get the language.
        String language = group.getAlias() != null ? group.getAlias()
          : appContext.getLanguageCode();

        // 1.  Create the default page.
        FullQuotePageDTO defaultPage = new FullQuotePageDTO(getActivity().getString(
          R.string.market_depth_title));

        // Get the frozen quote flag.
        boolean frozenQuote = group.isFromCache();
        // The quote counts as frozen when the workspace comes from the cache or the application
        // reports this quote as frozen.
        if (!frozenQuote) {
            frozenQuote = baseApplication.matches(quote);
        }

        // Check the flag for showing the default page or not.
        if (showBidAsk) {
            // Each code i that has a value adds a row with the columns i and i+1. For example,
            // code 50 adds the row "50", "51".
            for (int i = 47; i <= 96; i++) {
                 if(!"N/A".equals(nameSource.getName((short) i))){
                      FullQuoteRowDTO row = new FullQuoteRowDTO();
                      row.setColumns(new String[]{String.valueOf(i), String.valueOf(i+1)});
                      defaultPage.addRow(row);
                }
            }
            // Add the default page.
            pages.add(new QuotePageFragment(frozenQuote, language, defaultPage, quoteName, quote, workspace));
        }

        //2.  Create an invisible padding quote page
        QuotePageGroup g = baseApplication.createNavigationTarget(quote);
        // The navigation target must hold at least two pages. Index 1 becomes an untitled padding
        // page and index 0 becomes the main quote page.
        FullQuotePageDTO padding = g.getQuotePages().get(1);
        QuotePageFragment p = new QuotePageFragment(frozenQuote, language, padding, quoteName, quote, workspace);
        p.setShowTitle(false);
        pages.add(p);
        // Each step points currentPage at the page it last added, so the index finally rests on
        // the quote or chart page.
        currentPage = pages.size() - 1; //the default page

        //3.  Create the quote and chart page.
        View topView = inflater.inflate(R.layout.quote_chart_page, null, false);
        // The combined quote-and-chart page is used when the inflated layout has a quote chart
        // container. Otherwise a plain quote page is used, followed by an optional chart page.
        if(topView == null || topView.findViewById(R.id.quote_chart_container) != null){
            PageRequestParams pageRequest =
                    new PageRequestParams(g.getQuotePages().get(0), quote, language, frozenQuote);
            ChartPageArgs chartRequest = new ChartPageArgs(quote, new ExpandableFragment.ExpandState(false,true,0,0), null);

            // Add the pager.
            ChartPageFragment pagerFragment = new ChartPageFragment(pageRequest, showChartPage
                                                                                 ? chartRequest : null, quoteName, quote, workspace);
            pages.add(pagerFragment);
            currentPage = pages.size() - 1;
        } else {
            QuotePageFragment p1 = new QuotePageFragment(frozenQuote, language, g.getQuotePages().get(0), quoteName, quote, workspace);
            pages.add(p1);
            currentPage = pages.size() - 1;

            if (showChartPage) {
                pages.add(new ChartFragment(quote, new ExpandableFragment.ExpandState(false,true,0,R.id.expanded_container), null));
            }
        }

        // 4.  Create the other quote pages.
        List<QuotePageGroup> layouts = appContext.getLayouts();
        
        for (QuotePageGroup page : layouts) {
            if (page.getPageId() == baseApplication.getCode(quote)) {
                //create pages
            	int index = showBidAsk ? 3 : 2;
                for (int i = index; i < page.getQuotePages().size(); i++) {
                    FullQuotePageDTO quotePage = page.getQuotePages().get(i);
                    // The "Estimates" page is added only when the item filter reports FEST or FESQ
                    // as hidden.
                    if("Estimates".equals(quotePage.getTitle())){
                        ItemFilter filter = baseApplication.getConnectionChecker().getItemFilter();
                        if (filter.isHidden("FEST") || filter.isHidden("FESQ")) {
                            pages.add(new QuotePageFragment(frozenQuote, language, quotePage, quoteName, quote, workspace));
                        }
                    } else {
                        pages.add(new QuotePageFragment(frozenQuote, language, quotePage, quoteName, quote, workspace));
                    }
                }
            }
        }

        return pages;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The entries are merged in under the same key that onCreate reads.
        state.putAll(saveState());
    }

    /**
     * Saves/exports the fragment's state.
     * 
     * @return The fragment's state.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("useShadowBackground", shadowBackground);
        return state;
    }

    /**
     * Sets the chart view listener.
     * 
     * @param listener The chart view listener.
     */
    public void setPagerListener(ChartView listener) {
        // Stored so that a pager built later picks the listener up in setUpLayout. An existing
        // pager gets it at once.
        pagerListener = listener;
        if (pager != null) {
            pager.listener = listener;
        }
    }

    /**
     * Returns the quote name.
     *
     * @return The quote name.
     */
    protected final String getQuoteName() {
        return quoteName;
    }

    /**
     * Sets the quote name.
     *
     * @param quoteName The quote name.
     */
    public final void setQuoteName(String quoteName) {
        this.quoteName = quoteName;
    }

    private void updateQuoteName(String isin){
        quoteName = isin;
        setQuoteName(isin);
        if(header != null){
            header.setIsin(isin);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChartChanged(QuoteView request) {
        // With no name yet, one is read from the new request. Once a name is known, the page stops
        // listening for changes.
        if (quoteName == null) {
            applyQuoteName(request.getNameSource());
        } else {
            unregisterPage();
        }
     }

    private void applyQuoteName(NameSource source){
        if (source != null) {
            final String isin = readQuoteName(source);
            // A name is taken only when it is not "N/A". It is then pushed to the header, and
            // listening stops.
            if(!"N/A".equals(readQuoteName(source))) {
                quoteName = isin;
                unregisterPage();
                updateQuoteName(quoteName);
            }
        }
    }

    /**
     * Reads the quote name from the given source.
     *
     * @param source The source that contains the quote's name.
     * @return The quote name if available; <code>N/A</code> otherwise.
     */
    protected String readQuoteName(NameSource source) {
        // Subclasses may override this to read a different name code.
        return source.getName((short) 39);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check the quote name ISIN
        if (quoteName == null && quote != null) {

            NameSource source =  quote.getNameSource();
            if (source != null) {
                applyQuoteName(source);
            } else {

                // Wait for the names to be populated.
                registerPage();
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Always unregisters on pause. If no name is known yet, onResume registers again.
        unregisterPage();
    }

    /**
     * Unregisters the page.
     */
    private void unregisterPage() {
        // This does nothing unless the activity implements ItemPredicate.
        if (getActivity() instanceof ItemPredicate) {
            ((ItemPredicate) getActivity()).matchesSecondary(this);
        }
    }

    /**
     * Registers the page.
     */
    private void registerPage() {
        if (getActivity() instanceof ItemPredicate) {
            ((ItemPredicate) getActivity()).matchesPrimary(this);
        }
    }

    /**
     * Refreshes the layout.
     */
    public void refreshLayout() {
        // onCreateView must have run first, because rootView and inflater are set only there.
        setUpLayout(rootView, inflater);
    }

    /**
     * Returns the action for the given quote; none by default.
     *
     * @param activity The activity.
     * @param quote    The quote.
     * @return The action or <code>null</code>.
     */
    public PopupMenuItem createQuoteAction(Activity activity, QuoteView quote) {
        return null;
    }

    /**
     * Does nothing by default.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
