/*
 * Lets the user pick a friend from the friends adapter owned by the current FacebookActivity, with
 * a text filter and an alphabetical index bar. The index bar is rebuilt from the adapter's first
 * letters on each focus change and each adapter change notice. Touching the bar maps the touch Y
 * to a section, then to an approximate row in it. touchX and touchY are static and are shared by
 * the bar's touch listener, the scroll gesture listener and scrollToSection.
 */
package com.veldefen.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.api.share.facebook.Friend;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.DrawableUtils;
import unnamed.FriendAdapter;
import unnamed.PopupMenuItem;
import unnamed.R;

/**
 * Lets the user pick one friend. The choice is returned as the "com.veldefen.share.CONTACT_ID"
 * extra with RESULT_OK.
 */
public class ContactChooseActivity extends BaseActivity {

	private EditText searchInput;
	private ArrayList<Object[]> sectionIndex = null;
	private FriendAdapter contactAdapter;
	private int indexBarHeight;
	/**
	 * Static, so all instances and both touch paths share the same coordinates.
	 */
	private static float touchX;
	private static float touchY;
	private int sectionCount;
	private GestureDetector gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Taken before super.onCreate; if the current activity is not a FacebookActivity, the
		// adapter stays null and the activity finishes further down.
		if (AppNavigator.currentActivity instanceof FacebookActivity){
			contactAdapter = ((FacebookActivity)AppNavigator.currentActivity).friendsAdapter;
		}
		super.onCreate(savedInstanceState); 
 
		// Makes back, Cancel and any finish without a choice return RESULT_CANCELED.
		setResult (RESULT_CANCELED);
		      
		// When the price scale reads -1.0, the default activity is started instead and this one
		// finishes.
		if (AppContext.getInstance().getPriceScale() == -1.0f) {
			startActivity (new Intent().setClass(this, 
					getAppInstance().getDefaultActivityClass()));
			finish();
			return;
		}
		
		setContentView(R.layout.contactChooser);
		findViewById(R.id.contactRoot).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		final ListView lv = (ListView) findViewById(R.id.contactList);
		Button ok = (Button) findViewById(R.id.contactOk);
		Button cancel = (Button)findViewById(R.id.contactCancel);
		lv.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
		
		searchInput = (EditText) findViewById(R.id.searchInput);
		searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
				DrawableUtils.createTintedDrawable(
						R.drawable.icSearch,
						AppNavigator.getQuoteCache().resolveColorA()),
				null);
		
		searchInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contactAdapter.getFilter().filter(s);
			}
			
			public void afterTextChanged(Editable s) { }

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
		});
			
		if (contactAdapter == null) {
			finish(); 
			return;
		}
		
		// The index bar is hidden for an empty friend list.
		if (contactAdapter.getSize() == 0) {
			findViewById(R.id.indexBar).setVisibility(View.GONE);
		}
		
		// Filtering changes the adapter's contents, so the bar is rebuilt on every change notice.
		contactAdapter.setChangeListener(new FriendAdapter.OnChangeListener() {
			@Override
			public void onChanged() {
				rebuildIndexBar();			
			}			
		});


		contactAdapter.refresh();
		lv.setAdapter(contactAdapter);
		
		gestureDetector = new GestureDetector(this, new ScrollGestureListener());
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View view, int pos, long id) {
				Friend contact = contactAdapter.getItem(pos);
				Intent data = new Intent();
				data.putExtra("com.veldefen.share.CONTACT_ID", contact);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Does nothing when no row is checked; a plain row tap returns the result
				 // directly instead.
				 if( lv.getCheckedItemPosition() != AdapterView.INVALID_POSITION ) {
					 Friend contact = contactAdapter.getItem(lv.getCheckedItemPosition());
					 Intent data = new Intent();
					 data.putExtra("com.veldefen.share.CONTACT_ID", contact);
					 setResult(RESULT_OK, data);
					 finish();
				 }
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		showEmptyState();
    }
    
  private void showEmptyState(){ 
	  // The action bar gets the chooser title and an empty menu list.
	  setupActionBar(emptyContactList(), 14, getString(R.string.chooseContactTitle));
  }  

	private List<PopupMenuItem> emptyContactList() {
		return new ArrayList<PopupMenuItem>(0);	
	}

  @Override
	public void goUp(View target) { 
		// Returns to EditableTabActivity, clearing the activities above it; this activity is not
		// finished explicitly.
		Intent up = new Intent();
		up.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		up.setClass(this, EditableTabActivity.class);
		startActivity(up);
	}
	

  /**
   * Moves the shared touch coordinates along with a drag by subtracting each scroll delta, then
   * defers to the default handler.
   */
  class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
				float dy) {
			touchX = touchX - dx;
			touchY = touchY - dy;
			if (touchX >= 0 && touchY >= 0) {
				
			}
			return super.onScroll(e1, e2, dx, dy);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		// Reports the event as handled only when the gesture detector consumed it.
		if (gestureDetector.onTouchEvent(evt)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds entries of {letter, first index, last index}. For example, "Ann","Amy","Bob" add
	 * {"",-1,-1} at i=0, {"A",0,1} at i=2, and {"B",2,2} at the end. The first placeholder entry
	 * is then dropped. Letters compare case-sensitively, and every item's toString must be
	 * non-empty.
	 */
	private ArrayList<Object[]> buildSectionIndex( FriendAdapter ad ) {
		ArrayList<Object[]> items = new ArrayList<Object[]>();
		String prevLetter = "";
		int sCount = 0;
		
		for (int i = 0; i < ad.getCount(); i++) {
			String name = ad.getItem(i).toString();
			String curLetter = name.substring(0, 1);
	
			if (!curLetter.equals(prevLetter)) {
				items.add(new Object[] { prevLetter, sCount - 1, i - 1 });
				sCount = i + 1;
				prevLetter = curLetter;
			}
		}
		
		items.add( new Object[]{ prevLetter, sCount - 1, ad.getCount() - 1 });
		
		// An empty adapter leaves only the placeholder entry, so the result is empty.
		if (items.size() > 0)
			items.remove(0);
		
		return items;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Rebuilt on focus change, when the bar has been laid out and its height is known.
		rebuildIndexBar();
	}
	
	private void rebuildIndexBar() {
		ListView lv = (ListView) findViewById(R.id.contactList);
		LinearLayout bar = (LinearLayout) findViewById(R.id.indexBar);
		indexBarHeight = bar.getHeight();

		bar.removeAllViews();
		sectionIndex = buildSectionIndex(contactAdapter);
		sectionCount = sectionIndex.size();

		if (sectionCount == 0) {
			return;
		}
		int labelHeight = 20;
		// A 300 px bar allows 15 labels. Then 26 sections halve to 13, de becomes 26/13 = 2, and
		// labels show sections 1, 3, ..., 25. de is an integer division widened to double.
		int maxLabelsNum = Math.max(1, (int) Math.floor(bar.getHeight() / labelHeight));
		int idxCount = sectionCount;
		while (idxCount > maxLabelsNum) {
			idxCount /= 2;
		}
		double de = sectionCount / idxCount;

		// The loop skips sections for the labels only; touches are still mapped across all
		// sectionCount sections.
		for (double i = 1; i <= sectionCount; i = i + de) {
			String index = sectionIndex.get( (int) i - 1)[0].toString();

			TextView idxTxtView = new TextView(this);
			idxTxtView.setText(index);
			idxTxtView.setGravity(Gravity.CENTER);
			idxTxtView.setTextSize(20);
			idxTxtView.setTextColor(AppNavigator.getQuoteCache().padding());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			idxTxtView.setLayoutParams(p);
			bar.addView(idxTxtView);
		}
		
		// The touch Y is taken in the bar's own pixels before mapping.
		// Touches past the last section throw and are ignored. Returning false lets the
		// bar keep handling the event.
		View.OnTouchListener handleTouch = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Stored in the shared static fields, which scrollToSection reads.
				touchX = event.getX();
				touchY = event.getY();

				try {
					scrollToSection();
				} catch (IndexOutOfBoundsException ioobe) {

				}
				return false;
			}
		};

		bar.setOnTouchListener(handleTouch);
	}

	public void scrollToSection() {
		ListView lv = (ListView) findViewById(R.id.contactList);
		// Example: a 260 px bar with 13 sections gives sectionLen 20, so touchY 45 falls in
		// section 2. For entry {C,5,9}, the size is 4 and itemSecLen is 5. The offset is 45 - 40 =
		// 5, so the list selects row 5 + 1 = 6.
		double sectionLen = indexBarHeight
				/ ((double) sectionCount);
		int whichSection = (int) (touchY / sectionLen);

		Object[] item = sectionIndex.get(whichSection);

		// Entries are Object[], so the indices are parsed back from their string form.
		int listViewStartIdx = Integer.parseInt(item[1].toString());
		int listViewSectionSize = Integer.parseInt(item[2].toString())
				- listViewStartIdx;
		// A one-row section has a span of 0; forcing 1 avoids dividing by zero.
		listViewSectionSize = Math.max(1, listViewSectionSize);
		double itemSecLen = sectionLen
				/ listViewSectionSize;
		float offset = touchY - (int) (whichSection * sectionLen);
		int whichItem = (int) (listViewStartIdx + (((double) offset) / itemSecLen));
		lv.setSelection(whichItem);
	}	
}
