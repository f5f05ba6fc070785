/*
 * Builds a scrollable settings panel for one chart line and writes every edit straight back into
 * that line object. buildView stacks rows in a RelativeLayout, and each row is positioned below
 * the previous one by a shared integer id counter that every helper advances and returns. When the
 * line is a LineFibonacci, it also gets rows for editable level cells, a cells colour and option
 * checkboxes. The row set depends on typeFibo. Change handlers mutate the line and then call
 * notifyChanged, which asks the attached ChartView to redraw; when no ChartView is attached,
 * nothing is asked to redraw.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.CheckableImageView;
import com.veldefen.ui.views.HoloButton;
import com.veldefen.ui.views.HoloEditText;
import com.veldefen.ui.views.HoloSpinner;
import com.veldefen.ui.views.RoundedRectView;

import java.util.ArrayList;
import java.util.Vector;

import org.achartengine.model.Line;
import org.achartengine.model.LineFibonacci;

public class FibonacciSettingsView {

	Context 	context;
	Line 		line;
	/**
	 * May be null. When null, the line colour and type rows are shown, cell edits are stored on
	 * every keystroke without a redraw, and notifyChanged does nothing.
	 */
	ChartView 	listener;
	/**
	 * colorTargetLine defaults to 0 and colorTargetCells is 1. addColorRow compares its
	 * colorTarget argument with them to choose whether the swatch edits line.color or cellsColor.
	 */
	private static int colorTargetLine;
	private static int colorTargetCells = 1;
	Vector<TextView> labels = new Vector<TextView>();
	
	public FibonacciSettingsView(Context c,Line ld, ChartView l) {
		context = c;
		line = ld;
		listener = l;
	}

	
	/**
	 * Every row helper takes the id counter and returns the last id it used. Rows that take
	 * idPointer+1 give their label that id and place it below id-1, which is the last view of the
	 * previous row. The +1 keeps ids unique and chains each row under the one before.
	 */
	public ScrollView buildView() {
		labels.clear();
		ScrollView sv = new ScrollView(context);

		sv.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		
		RelativeLayout rl = new RelativeLayout(context);
		sv.addView(rl);
		
		// lf stays null for a plain Line. With a chart attached, the panel then has no rows at
		// all.
		LineFibonacci lf = null;
		if (line instanceof LineFibonacci) {
			lf = (LineFibonacci)line;
		}
		
		// line colour and type rows: only without a chart and not for Fibonacci type 10
		int idPointer = 1;
		if (listener != null || (lf != null && lf.typeFibo==10)) {

		} else {
			// With idPointer starting at 1, the header takes id 2, the colour row takes 3 and 4,
			// and the spinner row takes 5 and 6. The counter leaves this branch as 6.
			idPointer = addLabel(context,rl,idPointer, BaseApplication.resources.getString(R.string.lineHeader));
			idPointer = addColorRow(context,rl,idPointer+1,colorTargetLine);
			idPointer = addSpinnerRow(context,rl,idPointer,BaseApplication.resources.getString(R.string.lineType));
		}

		if (lf != null) {
			idPointer = addLabel(context,rl,idPointer, BaseApplication.resources.getString(R.string.cellsHeader));
			
			LinearLayout ll = new LinearLayout(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
			// The cell container sits below the cells header and takes the next id, so the add
			// button can be placed below it.
			rlp.addRule(RelativeLayout.BELOW, idPointer);
			ll.setLayoutParams(rlp);
			ll.setOrientation(LinearLayout.VERTICAL);
			idPointer++;
			ll.setId(idPointer);
				
			rl.addView(ll);
			
			// type 10 has no editable cells and no option rows
			if(lf.typeFibo!=10) {
				// addCellRows returns the counter unchanged, because its rows live inside the
				// LinearLayout and need no ids from the shared counter.
				idPointer = addCellRows(context, ll,idPointer);
				idPointer = addResetButton(rl,ll,idPointer);
			}
			
			// With a chart attached and a type other than 10, the header is 2, the container 3,
			// the button 4, and this colour row takes 5 and 6. The expand-left, expand-right,
			// values and percents rows then take 7 to 14.
			idPointer = addColorRow(context,rl,idPointer+1,colorTargetCells);
	
			// Type 10 ends with the cells colour row. Without a chart this is header 2, container
			// 3, and colour row 4 and 5.
			if(lf.typeFibo == 10) { 
				return sv;
			}
			
			idPointer = addExpandLeftRow(context,rl,idPointer+1);
			
			// Types 9 and 6 get no expand-right row. For them, addExpandLeftRow labels its
			// checkbox as a plain expand option.
			if (lf.typeFibo!=9 &&
			lf.typeFibo!=6) {
				idPointer = addExpandRightRow(context,rl,idPointer+1);
			}
			
			if (lf.typeFibo!=9) {
				idPointer = addShowValuesRow(context,rl,idPointer+1);
			}
			
			// This is the last row, so its returned id is not needed.
			addShowPercentsRow(context,rl,idPointer+1);
		}
		
		return sv;
	}
	
	/**
	 * The button is placed in the outer layout below the cell container, whose id is idPointer,
	 * and takes the next id. A click appends a new cell row.
	 */
	private int addResetButton(RelativeLayout rl, final LinearLayout ll, int idPointer ) {
		
		HoloButton hb = new HoloButton(context);
		if (BaseApplication.regularTypeface!=null) {
			hb.setTypeface(BaseApplication.regularTypeface);
		}
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    
	    lp.addRule(RelativeLayout.BELOW, idPointer);
		hb.setLayoutParams(lp);
		hb.setText(R.string.addCell);
		idPointer++;
		hb.setId(idPointer);
		hb.setBackgroundResource(R.drawable.buttonBackground);
		hb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// An index of -1 makes addCellRow append a 0.0, inactive entry to cells and
            	// cellsActive and put its row at the end of the container.
            	addCellRow(context,ll,-1);
            	notifyChanged(listener) ;
            }
        });
		
		rl.addView(hb);

		return idPointer;
	}
	
	
	/**
	 * Adds one editor row per stored cell into the container. A null or empty list adds nothing.
	 */
	private int addCellRows(Context context, LinearLayout ll, int idPointer) {
		LineFibonacci lf = (LineFibonacci)line;
		ArrayList<Double> cells = lf.cells;
		
		if (cells == null || cells.size()==0) {
			return idPointer;
		}
		
		// Rows must be added in index order. addCellRow reads the value at the container's current
		// child count, so the call for i finds exactly i rows already present.
		for (int i=0; i < cells.size(); i++) {
			addCellRow(context,ll,i);
		}
		
		return idPointer;
		
		
	}


	/**
	 * Adds a header text below the view with id idPointer, gives it idPointer+1 and returns that
	 * id.
	 */
	private int addLabel(Context context, RelativeLayout rl, int idPointer, String label) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    
	    lp.addRule(RelativeLayout.BELOW, idPointer);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.bottomMargin = (int)(5*BaseApplication.density);
	    tv.setLayoutParams(lp);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    tv.setText(label);
		idPointer++;
		tv.setId(idPointer);
		rl.addView(tv);
		
		return idPointer;
	}


	/**
	 * The label takes id idPointer. The checkbox takes idPointer+1, is pinned to the right edge
	 * and is aligned with the label's top. The method returns idPointer+1, as the other checkbox
	 * and colour rows do.
	 */
	protected int addExpandLeftRow(Context context,RelativeLayout rl,int idPointer) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}		
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.topMargin = (int)(5*BaseApplication.density);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    
	    tv.setLayoutParams(lp);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    // Types 9 and 6 get no expand-right row in buildView, so their single option gets the
	    // general expand text.
	    if (((LineFibonacci)line).typeFibo == 9 ||
	    	((LineFibonacci)line).typeFibo == 6) {
	    	tv.setText(R.string.expand);
	    } else {
	    	tv.setText(R.string.expandLeft);
	    }
	    
	    tv.setId(idPointer);
	    rl.addView(tv);
	    
	    final CheckableImageView cb = new CheckableImageView(context);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp2.addRule(RelativeLayout.ALIGN_TOP, idPointer);      
	    cb.setImageResource(R.drawable.checkbox);
	    cb.setLayoutParams(lp2);
	    cb.setChecked(((LineFibonacci)line).expandFiboLeft);
	    cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checked state after toggle() is copied into the line. When a chart is
				// attached, the chart is then asked to redraw.
				cb.toggle();
				((LineFibonacci)line).expandFiboLeft = cb.isChecked();
				notifyChanged(listener) ;
			}
		});
	    idPointer++;
	    cb.setId(idPointer);
	    rl.addView(cb);
		
		
		return idPointer;
	}


	/**
	 * Same layout and id use as the expand-left row. This one edits expandFiboRight.
	 */
	protected int addExpandRightRow(Context context,RelativeLayout rl,int idPointer) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}	
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.topMargin = (int)(5*BaseApplication.density);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setLayoutParams(lp);
	    tv.setText(R.string.expandRight);
	    tv.setId(idPointer);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    rl.addView(tv);
	    
	    final CheckableImageView cb = new CheckableImageView(context);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp2.addRule(RelativeLayout.ALIGN_TOP, idPointer);      
	    cb.setImageResource(R.drawable.checkbox);
	    cb.setLayoutParams(lp2);
	    cb.setChecked(((LineFibonacci)line).expandFiboRight);
	    cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cb.toggle();
				((LineFibonacci)line).expandFiboRight = cb.isChecked();
				notifyChanged(listener) ;
			}
		});
	    idPointer++;
	    cb.setId(idPointer);
	    rl.addView(cb);
		
		
		return idPointer;
	}
	
	/**
	 * Same layout and id use as the expand-left row. This one edits showValues.
	 */
	protected int addShowValuesRow(Context context,
			RelativeLayout rl, int idPointer) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}	
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.topMargin = (int)(5*BaseApplication.density);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setLayoutParams(lp);
	    tv.setText(R.string.showValues);
	    tv.setId(idPointer);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    rl.addView(tv);
	    
	    final CheckableImageView cb = new CheckableImageView(context);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp2.addRule(RelativeLayout.ALIGN_TOP, idPointer);      
	    cb.setImageResource(R.drawable.checkbox);
	    cb.setLayoutParams(lp2);
	    cb.setChecked(((LineFibonacci)line).showValues);
	    cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cb.toggle();
				((LineFibonacci)line).showValues = cb.isChecked();
				notifyChanged(listener) ;
			}
		});
	    idPointer++;
	    cb.setId(idPointer);
	    rl.addView(cb);
		
		
		return idPointer;
	}


	/**
	 * Same layout and id use as the expand-left row. This one edits showPercents.
	 */
	protected int addShowPercentsRow(Context context,
			RelativeLayout rl, int idPointer) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}	
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.topMargin = (int)(5*BaseApplication.density);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setLayoutParams(lp);
	    tv.setText(R.string.showPercents);
	    tv.setId(idPointer);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    rl.addView(tv);
	    
	    final CheckableImageView cb = new CheckableImageView(context);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp2.addRule(RelativeLayout.ALIGN_TOP, idPointer);      
	    cb.setImageResource(R.drawable.checkbox);
	    cb.setLayoutParams(lp2);
	    cb.setChecked(((LineFibonacci)line).showPercents);
	    cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cb.toggle();
				((LineFibonacci)line).showPercents = cb.isChecked();
				notifyChanged(listener) ;
			}
		});
	    idPointer++;
	    cb.setId(idPointer);
	    rl.addView(cb);
		
		
		return idPointer;
	}
	
	/**
	 * Adds a colour label with id idPointer and a clickable swatch with id idPointer+1.
	 * colorTarget selects whether the swatch shows and edits line.color or the Fibonacci
	 * cellsColor.
	 */
	protected int addColorRow(final Context context,
			RelativeLayout rl, int idPointer, final int colorTarget) {
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    lp.topMargin = (int)(5*BaseApplication.density);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setLayoutParams(lp);
	    tv.setText(R.string.color);
	    tv.setId(idPointer);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    rl.addView(tv);
	    	    
	    final RoundedRectView swatch = new RoundedRectView(context);
	    // The swatch is 32 density units square. At a density of 2.0 it is 64 by 64 pixels, with
	    // margins of 6 pixels above and below and 10 pixels on the right.
	    RelativeLayout.LayoutParams swatchLayoutParams = new RelativeLayout.LayoutParams((int)(32*BaseApplication.density), (int)(32*BaseApplication.density));
	    swatchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    swatchLayoutParams.addRule(RelativeLayout.ALIGN_TOP, idPointer);
	    swatchLayoutParams.bottomMargin = (int)(3*BaseApplication.density);
	    swatchLayoutParams.topMargin = (int)(3*BaseApplication.density);
	    swatchLayoutParams.rightMargin = (int)(5*BaseApplication.density);
	    
	    swatch.setLayoutParams(swatchLayoutParams);
	    // A colorTarget that matches neither constant leaves the swatch with its default fill.
	    if(colorTarget == colorTargetLine) {
	    	swatch.setFillColor(line.color);
	    } else if(colorTarget == colorTargetCells) {
	    	swatch.setFillColor(((LineFibonacci)line).cellsColor);
	    }
	    swatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The colour is read at click time, so the picker starts from the most recent
				// choice. Any target other than the cells target uses line.color.
				int clr = (colorTarget == colorTargetCells ? ((LineFibonacci)line).cellsColor : line.color);
				new ColorPickerDialog(context, clr,
					   new ColorPickerDialog.ColorPickerListener() {

							@Override
							public void onColorSelected(ColorPickerDialog c, int color) {
								swatch.setFillColor(color);
								
								if(colorTarget == colorTargetLine) {
									line.color = color;
								} else if(colorTarget == colorTargetCells) {
									((LineFibonacci)line).cellsColor = color;
								}
								
								notifyChanged(listener) ;									
							}

							// Cancelling leaves both the swatch and the line unchanged.
							@Override
							public void onCancel(ColorPickerDialog c) {
												
							}
						}
				).show();
			}
		});
	    idPointer++;
	    swatch.setId(idPointer);
	    rl.addView(swatch);
		
		
		return idPointer;
	}
	
	
	/**
	 * Each row holds a remove icon, a numeric editor and an active checkbox. An index of -1
	 * creates a new cell at the end of the lists. Otherwise the row shows the existing cell at
	 * index.
	 */
	protected void addCellRow(Context context,final LinearLayout ll, int index) {
		final RelativeLayout row = new RelativeLayout(context);
	    
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    row.setLayoutParams(lp);
	    
	    ImageView iv = new ImageView(context);
	    // Ids 1, 2 and 3 only need to be unique within this row, because the editor's layout rules
	    // refer only to its siblings in the same RelativeLayout.
	    iv.setId(1);
	    
	    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    iv.setLayoutParams(lp3);
	    iv.setBackgroundResource(R.drawable.removeCell);
	    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The position is looked up by identity at click time instead of using index,
            	// because earlier removals shift later rows. Removing at the same position from
            	// the container and from both lists keeps them aligned one-to-one.
            	int cnt = ll.getChildCount();
            	int pos=-1;
            	for (int i = 0; i < cnt; i++) {
            		Object o = ll.getChildAt(i);
            		if (o==row) {
            			pos = i;
            			break;
            		}
            	}
            	
            	// A row that is no longer in the container is ignored.
            	if (pos==-1) {
            		return;
            	}
            	
            	ll.removeView(row);
            	((LineFibonacci)line).cells.remove(pos);
            	((LineFibonacci)line).cellsActive.remove(pos);
            	notifyChanged(listener) ;
            	
        	    return;
            }
        });
	    
	    row.addView(iv);
		
		String toAdd = "";
		// The count is taken before this row is added. During addCellRows it therefore equals
		// index: with cells [0.382, 0.618], the second call finds one row and reads cells.get(1),
		// which is 0.618.
		int cListSize = ll.getChildCount();
		
		if (index == -1) {
			toAdd = "0.0";
			((LineFibonacci)line).cells.add(Double.valueOf(0.0));
			((LineFibonacci)line).cellsActive.add(Boolean.valueOf(false));
		} else {
			Double d2 = ((LineFibonacci)line).cells.get(cListSize);
			if (d2!=null) {
				toAdd = String.valueOf(d2);
			}
		}
		
		// createCellEditor sets its own starting text, and the setText below replaces it with
		// toAdd. Both give "0.0" for a new cell and "" for a null entry.
		HoloEditText et = createCellEditor(context,index);
		if (BaseApplication.regularTypeface!=null) {
			et.setTypeface(BaseApplication.regularTypeface);
		}
		et.setText(String.valueOf(toAdd));
		et.setId(2);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    // The editor fills the space between the remove icon (id 1) and the checkbox (id 3).
	    lp2.addRule(RelativeLayout.LEFT_OF, 3);
	    lp2.addRule(RelativeLayout.RIGHT_OF, 1);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    et.setLayoutParams(lp2);
	    
	    // Without a chart, every text change is parsed and stored at the row's current position.
	    // Input that does not parse, such as an empty field or a lone ".", throws inside the try
	    // and leaves the stored value unchanged.
	    if (listener==null) {	    
		    et.addTextChangedListener(new TextWatcher() {
		    	
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        }
		        public void beforeTextChanged(CharSequence s, int start, int count,
		                int after) {
		        }
		        
		        public void afterTextChanged(Editable s) {
		        	try {
			        	int i = 0;
			        	int cnt = ll.getChildCount();
			        	for (i = 0; i < cnt; i++) {
			        		Object o = ll.getChildAt(i);
			        		if (o==row) {
			        			break;
			        		}
			        	}
			        	// i reaches cnt only when the loop ends without finding the row, which
			        	// means the row has been removed.
			        	if (i==cnt) return;
			        	double in = Double.parseDouble(s.toString());
			        	((LineFibonacci)line).cells.set(i,in);
		        	} catch (Exception ex) {}
		        }
		        
		    });
			
	    } else {
		    // with a chart attached, the value is applied when the focus changes
		    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// This runs both when the editor gains focus and when it loses it. Each run
					// stores the parsed value and asks for a redraw. A parse failure skips both
					// steps.
					try {
			        	int i = 0;
			        	int cnt = ll.getChildCount();
			        	for (i = 0; i < cnt; i++) {
			        		Object o = ll.getChildAt(i);
			        		if (o==row) {
			        			break;
			        		}
			        	}
			        	if (i==cnt) return;
					
			        	double in = Double.parseDouble(((EditText)v).getText().toString());
			        	((LineFibonacci)line).cells.set(i,in);
			        	notifyChanged(listener) ;
					} catch (Exception ex){}
				}
			});
	    } 
		
	    row.addView(et);
	    
	    final CheckableImageView cb = new CheckableImageView(context);
	    cb.setId(3);
	    RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    
	    cb.setImageResource(R.drawable.checkbox);
	    cb.setLayoutParams(lp4);
	    // A new cell starts unchecked, which matches the false appended to cellsActive for it.
	    if (index == -1) {
	    	cb.setChecked(false);
	    } else {
	    	cb.setChecked(((LineFibonacci)line).cellsActive.get(index).booleanValue());
	    }
	    cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state is toggled first and then written to cellsActive at the row's current
				// position, found the same way as in the remove handler.
				cb.toggle();
				
		    	int i = 0;
		    	int cnt = ll.getChildCount();
		    	for (i = 0; i < cnt; i++) {
		    		Object o = ll.getChildAt(i);
		    		if (o==row) {
		    			break;
		    		}
		    	}
		    	if (i==cnt) return;
				
				((LineFibonacci)line).cellsActive.set(i,cb.isChecked());

				notifyChanged(listener) ;
			}
		});
	   
	    row.addView(cb);
	    
	    // Appending at the end keeps the row's position equal to the list index of the cell it
	    // shows, both for cells loaded in order and for new cells added at the end.
	    ll.addView(row);
		
	}
	
	/**
	 * Creates the single-line editor for a cell, about three ems wide. Its input type is a number
	 * with the decimal flag and no sign flag. It starts with "0.0" for a new cell, the stored
	 * value as text, or "" when the stored entry is null.
	 */
	protected HoloEditText createCellEditor(Context context, int index) {
		
		HoloEditText et = new HoloEditText(context);
		if (BaseApplication.regularTypeface!=null) {
			et.setTypeface(BaseApplication.regularTypeface);
		}
		et.setBackgroundResource(R.drawable.editTextBackground);
		et.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
			
	    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);                             
	    et.setEms(3);
	    et.setSingleLine();

	    if (index==-1) {
	    	et.setText("0.0");
	    } else {
		    Double dd = ((LineFibonacci)line).cells.get(index);
		    if (dd==null) {
		    	et.setText("");
		    } else {
		    	et.setText(String.valueOf(dd));
		    }
	    }
		
		return et;
	}

	/**
	 * Builds the line type spinner with id as its id, placed right of the label whose id is id-1.
	 * Its own popup is replaced by a CustomDialog that shares the adapter.
	 */
	protected HoloSpinner createTypeSpinner(Context context,int id) {
				
		// The order of these labels must match the values array below: position 0 maps to type 3,
		// position 1 to type 4 and position 2 to type 11.
		String[] dd = {BaseApplication.resources.getString(R.string.lineTypeFan),
					   BaseApplication.resources.getString(R.string.lineTypeStatic),	
					   BaseApplication.resources.getString(R.string.lineTypeExtension)
					   };
		
		final HoloSpinner sp = new HoloSpinner(context);
		final CustomDialog bd = new CustomDialog(context);
		
		
		ArrayAdapter<CharSequence> aAdapter = new ArrayAdapter<CharSequence>(context,
	            android.R.layout.simple_list_item_single_choice, dd) { 

			// The adapter serves both the spinner's closed display and the list in the dialog, and
			// it uses bd.isShowing() to tell them apart. Each call inflates a new view. The closed
			// display is right-aligned and coloured from AppNavigator.getQuoteCache().padding().
			// Dialog items use the platform single-choice layout with the dialog text colour.
			@Override
	        public View getView(int position, View convertView, 
	                ViewGroup parent) {
	                         
	            View view;
	            
	            if (!bd.isShowing()) {
	                LayoutInflater inflater =
	                  (LayoutInflater)getContext().
	                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                view = inflater.inflate(R.layout.spinnerItem, parent, false);
	                
	                ((TextView)view).setTextColor(AppNavigator.getQuoteCache().padding());
	                ((TextView)view).setText(getItem(position));
	                 if (BaseApplication.regularTypeface!=null) {
	                	 ((TextView)view).setTypeface(BaseApplication.regularTypeface);
	                 } else {
	                	 ((TextView)view).setTypeface(Typeface.DEFAULT);
	                 }
	                 ((TextView)view).setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
	                
	        	} else {
	        		LayoutInflater inflater =
	                  (LayoutInflater)getContext().
	                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
	                
	               TextView tv = (TextView)view.findViewById(android.R.id.text1);
	                if (BaseApplication.regularTypeface!=null) {
	                	tv.setTypeface(BaseApplication.regularTypeface);
	                }
	                tv.setText(getItem(position));
	                tv.setTextColor(BaseApplication.resources.getColor(R.color.dialogText));
	        	}
	            
	            return view;
	        }
		};
		
		 // Choosing an item closes the dialog and moves the spinner to it. When the position
		 // changes, the spinner's item-selected listener writes line.type.
		 bd.setAdapter(aAdapter, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		            dialogInterface.dismiss();
		            sp.setSelection(i);
		        }
		    });
		 
		 // The checked item is synced again before each showing in the touch handler, so this
		 // first value is only a starting point.
		 bd.setCheckedItem(sp.getSelectedItemPosition());
		
		aAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		sp.setAdapter(aAdapter);
		// Example: a line.type of 11 selects position 2. A type not in the array leaves the
		// spinner at its starting position.
		final int[] values = {3, 4, 11};
		for (int i = 0; i < values.length; i++) {
			if (values[i] == line.type) {
				sp.setSelection(i);
				break;
			}
		}
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Maps the chosen position back to a type code through the same array used to find
				// the initial selection.
				line.type = values[position];
				notifyChanged(listener) ;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
		
		// Both DOWN and UP are consumed, so the spinner never opens its own popup. UP shows the
		// custom dialog instead. CANCEL only clears the pressed state. Any other action returns
		// false and is passed on to the spinner.
		sp.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent m) {

				if (m.getAction()==MotionEvent.ACTION_CANCEL) {
					 sp.setPressed(false);
				}
				
		        if (m.getAction()==MotionEvent.ACTION_UP) {
		        	
		           sp.setPressed(false);

		           // The dialog's checked item is synced with the spinner's current selection
		           // before each showing.
		           bd.setCheckedItem(sp.getSelectedItemPosition());
		           bd.show();

		           return true;
		
		        } else if(m.getAction()==MotionEvent.ACTION_DOWN) {
		        	sp.setPressed(true);
		           return true;
		        }

		        return false;
			}});
		
		// The spinner sits on the same line as its label, which has id id-1: it is aligned to that
		// label's top, placed to its right and pinned to the right edge.
		sp.setId(id);
	    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp2.addRule(RelativeLayout.ALIGN_TOP, id-1);
	    lp2.addRule(RelativeLayout.RIGHT_OF, id-1);
	    sp.setLayoutParams(lp2);

		return sp;
	}
	
	
	/**
	 * The counter is advanced before use. The label gets idPointer+1 and is placed below
	 * idPointer, and the spinner gets idPointer+2, which is returned. Example: called with 4, the
	 * label is 5 and the spinner is 6.
	 */
	private int addSpinnerRow(Context context, RelativeLayout leftLayout,
			int idPointer, String label) {
		idPointer++;
		
		TextView tv = new TextView(context);
		if (BaseApplication.regularTypeface!=null) {
			tv.setTypeface(BaseApplication.regularTypeface);
		}
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.BELOW, idPointer-1);
	    lp.leftMargin = (int)(2*BaseApplication.density);
	    tv.setTextColor(BaseApplication.resources.getColor(R.color.settingsText));
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setLayoutParams(lp);
	    tv.setText(label);
		tv.setId(idPointer);
		leftLayout.addView(tv);
		
		idPointer++;
	
		HoloSpinner sp2 = createTypeSpinner(context,idPointer);
		leftLayout.addView(sp2);
		
		return idPointer;
	}
	
	/**
	 * Every change handler in this class ends here. Without an attached chart, the edits stay in
	 * the line object and nothing is asked to redraw.
	 */
	private void notifyChanged(ChartView chartView) {
		if (chartView==null) {
			return;
		}
		chartView.notifyDrawThread();
	}

	

}
