/*
 * Shows a company's text profile for one isin, with a button that opens key figures for that isin
 * and symbol. Creating the view binds the content container, then builds a callback and sends a
 * profile request keyed by the isin; a null isin skips the request and shows the placeholder at
 * once. The callback pulls the description out of the JSON reply and hands it to showDescription.
 * That method rebuilds the container on every call, with scrolling text above a centred bottom
 * button.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldefen.sungard.ui.companyprofile.KeyFiguresActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint(value = {"ValidFragment"})
public class CompanyProfileFragment extends BaseFragment {
    private RelativeLayout contentLayout;
    private String isin;
    // Created once in setupLoader and passed with the request; requestProfile reads it, so it must
    // be assigned first.
    private CompanyProfileRequests.ProfileCallback loadListener;
    private String symbol;

    public CompanyProfileFragment(String isin, String symbol) {
        this.isin = isin;
        this.symbol = symbol;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View view = inflater.inflate(R.layout.companyProfile, vg, false);
        // Colours the parent container rather than the inflated view, using the quote cache's
        // start colour.
        vg.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        this.bindViews(view);
        // Must follow bindViews: with a null isin, showDescription runs synchronously and clears
        // contentLayout.
        this.setupLoader();
        return view;
    }

    @Override
    public String getFragmentTag() {
        return "Company Profile";
    }

    private void setupLoader() {
        this.loadListener = this.createLoadListener();
        this.requestProfile();
    }

    private void requestProfile() {
        // Without an isin there is nothing to key a request on, so the placeholder is shown and
        // the key figures button ends up disabled.
        if(this.isin == null) {
            this.showDescription("No Data Available");
            return;
        }

        // Both flags false: the key asks for the profile without symbols or statistics.
        String requestKey = FieldCatalog.buildRequestKey(this.isin, false, false);
        CompanyProfileRequests.requestProfile(this.loadListener, this.isin, requestKey);
    }

    private void bindViews(View view) {
        this.contentLayout = (RelativeLayout)view.findViewById(R.id.contentContainer);
    }

    private void showDescription(String value) {
        // Each call replaces whatever an earlier call added, so repeated replies never stack
        // views.
        this.contentLayout.removeAllViews();
        ScrollView scrollView = new ScrollView(this.getActivity());
        scrollView.setFillViewport(true);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // keep the scroll view above the button (id 2)
        scrollParams.addRule(RelativeLayout.ABOVE, 2);
        scrollView.setLayoutParams(scrollParams);
        TextView tv = new TextView(this.getActivity());
        // Ten density-independent pixels: at density 2.0 the padding is 20 px on every side.
        int padding = ((int)(BaseApplication.density * 10f));
        if(BaseApplication.regularTypeface != null) {
            tv.setTypeface(BaseApplication.regularTypeface);
        }

        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(AppNavigator.getQuoteCache().padding());
        tv.setText(value);
        scrollView.addView(tv);
        this.contentLayout.addView(scrollView);
        HoloButton hb = new HoloButton(this.getActivity());
        hb.setPadding(padding, padding, padding, padding);
        hb.setStyle(0);
        hb.setId(2);
        hb.setText("Show key figures");
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        hb.setLayoutParams(buttonParams);
        hb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads isin and symbol from the fragment when it happens, not when the
                // button was built.
                Intent in = new Intent(CompanyProfileFragment.this.getActivity(), KeyFiguresActivity.class);
                in.putExtra("isin", CompanyProfileFragment.this.isin);
                in.putExtra("symbol", CompanyProfileFragment.this.symbol);
                CompanyProfileFragment.this.getActivity().startActivity(in);
            }
        });
        // The check is on the text itself, so a real description that reads exactly "No Data
        // Available" also disables the button.
        if("No Data Available".equals(value)) {
            hb.setEnabled(false);
        }

        this.contentLayout.addView(hb);
    }

    private CompanyProfileRequests.ProfileCallback createLoadListener() {
        return new CompanyProfileRequests.ProfileCallback() {
            @Override
            public void onProfile(LabelWrapper wrapper) {
                // A profile that comes after the fragment has left its screen is dropped.
                if (CompanyProfileFragment.this.getActivity() == null) {
                    return;
                }
                // Unparsable JSON, or a "description" that is missing, null or not a string, leaves
                // the placeholder.
                String response = wrapper.getText();
                JSONObject jo = null;
                try {
                    jo = new JSONObject(response);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                String description = "No Data Available";
                if(jo != null) {
                    try {
                        description = ((String)jo.get("description"));
                    }
                    catch(JSONException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                // Line feeds are dropped without inserting spaces, so "end." followed by a line
                // feed and "Next" becomes "end.Next".
                String value = description.replaceAll("\n", "");
                CompanyProfileFragment.this.showDescription(value);
            }
        };
    }
}
