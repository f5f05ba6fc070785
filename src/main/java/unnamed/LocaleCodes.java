package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The ISO 639 language codes known to the platform, for telling a language field from other text.
 */
public final class LocaleCodes {

    private static final Set<String> LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));

    private LocaleCodes() {
    }

    /**
     * Case is ignored, so "EN" and "en" are both language codes; null is not.
     */
    public static boolean isLanguageCode(String code) {
        return code != null && LANGUAGES.contains(code.toLowerCase(Locale.US));
    }
}
