/*
 * Concrete BaseNewsFragment that passes both constructors through unchanged.
 */
package unnamed;

public class NewsFragment extends BaseNewsFragment {
	public NewsFragment(String isin, String quoteSymbol) {
		super(isin, quoteSymbol);
	}

	public NewsFragment() {
		super();
	}
}
