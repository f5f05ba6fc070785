/*
 * A TextView that carries the ItemDescriptor given at construction, readable later through
 * getInstrument.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

public class InstrumentTextView extends TextView {
	private final ItemDescriptor instrument;
	public InstrumentTextView(Context context, ItemDescriptor instrument)  {
		super(context);
		this.instrument = instrument;
	}
	public ItemDescriptor getInstrument() {
		return instrument;
	}

}
