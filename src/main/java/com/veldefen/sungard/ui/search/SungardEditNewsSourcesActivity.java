package com.veldefen.sungard.ui.search;

/**
 * The news sources picker that AbstractCommonApplication.buildNewsSourcesIntent opens: the
 * providers grouped by category, with the sources of the recurring news alerts checked. The
 * chosen sources are handed back as "searchStringList", as the other pickers do.
 */
public class SungardEditNewsSourcesActivity extends AdvancedSearchComponentActivity {
}
