/*
 * Provides a Spinner with a theme-dependent background and a static populate helper that wires it
 * to a list of items. populate fills the spinner through createAdapter. It then installs a touch
 * listener that opens a GridPopup of the same items in place of the spinner's own dropdown.
 * Picking a popup entry calls setSelection on the spinner.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;
import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.R;

public class HoloSpinner extends Spinner {

   Context context;
   /**
    * Set only by the constructor that takes an int, and only when that mode is 1.
    */
   boolean compactMode;

   public HoloSpinner(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.context = context;
      if (!isInEditMode()) {
         updateBackground();
      }
   }

   public HoloSpinner(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      if (!isInEditMode()) {
         updateBackground();
      }
   }

   public HoloSpinner(Context context) {
      super(context);
      this.context = context;
      if (!isInEditMode()) {
         updateBackground();
      }
   }

   public HoloSpinner(Context context, int in_PreMode) {
      super(context);
      this.context = context;
      if (in_PreMode == 1) {
         compactMode = true;
      }
      if (!isInEditMode()) {
         updateBackground();
      }
   }

   private void updateBackground() {
       // Only a non-null theme that is not dark gets the light drawable; a null theme gets the
       // dark one.
       setBackgroundResource(AppNavigator.getQuoteCache() != null && !AppNavigator.getQuoteCache().isDark() ? R.drawable.spinnerLight
               : R.drawable.spinnerDark);
   }

   public static ArrayAdapter<?> createAdapter(List<?> items) {
      // Rows use the app's spinnerItem layout, bound through android.R.id.text1, with the top
      // activity as the context.
      ArrayAdapter<?> adapter = new ArrayAdapter<Object>(AppNavigator.getTopActivity(), R.layout.spinnerItem, android.R.id.text1, (List<Object>) items) {
         @Override
         public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            // Each dropdown row's text comes from the item's toString().
            tv.setText(getItem(position).toString());
            return view;
         }
      };
      return adapter;
   }

   public static HoloSpinner populate(final Context context, final List<?> items, AdapterView.OnItemSelectedListener listener, HoloSpinner spinner, int in_PreMode) {
      // Passing null creates a new spinner; otherwise the given spinner is reconfigured and
      // returned.
      if (spinner == null) {
         spinner = new HoloSpinner(context);
      }
      spinner.setAdapter(createAdapter(items));
      spinner.setOnItemSelectedListener(listener);
      final HoloSpinner target = spinner;
      spinner.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Consuming DOWN makes the view receive the following UP. Returning true on both keeps
            // the Spinner's own touch handling, and so its native dropdown, from running.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               v.setPressed(true);
               return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               v.setPressed(false);
               ArrayList<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
               int i = 0;
               for (Object obj : items) {
                  String title = obj.toString();
                  // A final copy of the loop index, which the click listener can capture.
                  final int j = i;
                  // The last flag is true only for the entry at the spinner's current selection;
                  // for example, with selection 2 it is the third entry.
                  menuItems.add(new PopupMenuItem(title, new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        target.setSelection(j);
                     }
                  }, false, target.getSelectedItemPosition() == i ? true : false));
                  i++;
               }
               GridPopup d = new GridPopup(context, v);
               d.putItems(menuItems, 0);
               d.show();
               return true;
            }
            return false;
         }
      });
      return spinner;
   }
}
