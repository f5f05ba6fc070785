/*
 * Lists character sequences using ArrayAdapter's standard row inflation and paints every row's
 * text in one color. That color is black unless a constructor supplies another, and the row layout
 * resource ID stays readable through a getter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColoredArrayAdapter extends ArrayAdapter<CharSequence> {

	private int textColor = Color.BLACK;
	private int resourceId;

	public ColoredArrayAdapter(Context context, int textViewResourceId,
			List<CharSequence> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
	}

	public ColoredArrayAdapter(Context context, int textViewResourceId,
			List<CharSequence> objects, int textColor) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		this.textColor = textColor;
	}

	public ColoredArrayAdapter(Context context, int textViewResourceId,
			CharSequence[] objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The color is set on every call, recycled rows included, so a row never keeps a color
		// from earlier use. The cast requires the layout's root to be a TextView.
		View view = super.getView(position, convertView, parent);
		((TextView) view).setTextColor(textColor);
		return view;
	}

	public int getResourceId() {
		return resourceId;
	}
}
