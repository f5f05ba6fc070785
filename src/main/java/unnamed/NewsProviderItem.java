/*
 * Row data for ItemListAdapter: a type code, a display name, an iso code used as a drawable name,
 * a ctrName and a source, plus highlight and one-shot animation flags. Items sort by ctrName
 * followed by source.
 */
package unnamed;

/**
 * Raw Comparable: compareTo casts, so comparing against anything but a NewsProviderItem throws.
 */
public class NewsProviderItem implements Comparable {
	public int type;
	public String name, iso, ctrName, source;
	public boolean highlighted, animate;

	@Override
	public int compareTo(Object another) {
		return compareWith((NewsProviderItem) another);
	}

	public NewsProviderItem(final int type, final String name, final boolean highlighted, final String tag, final String iso, final String ctrName) {
		this.type = type;
		this.name = name;
		this.highlighted = highlighted;
		this.source = tag;
		this.iso = iso;
		this.ctrName = ctrName;
	}

	/**
	 * Leaves type at 0, which ItemListAdapter draws as a spacer row, and leaves source null, so
	 * sorting uses ctrName alone.
	 */
	public NewsProviderItem(final String iso, final String quote) {
		this.name = quote;
		this.iso = iso;
		ctrName = quote;
	}

	public int compareWith(final NewsProviderItem item) {
		// A null source adds nothing; otherwise it is appended, so items with equal ctrNames are
		// then ordered by source.
		final String myc = (source == null ? ctrName : ctrName + source);
		final String hisc = (item.source == null ? item.ctrName : item.ctrName + item.source);
		return StringUtils.compareIgnoreCaseTrimmed(myc, hisc, true);
	}

	/**
	 * animate is not carried over, so the copy starts with no pending animation.
	 */
	public NewsProviderItem copy() {
		return new NewsProviderItem(type, name, highlighted, source, iso, ctrName);
	}

	@Override
	public String toString() {
		return "[source: " + source + ", name: " + name + ", ctrName: " + ctrName + ", iso: " + iso + "]";
	}
}
