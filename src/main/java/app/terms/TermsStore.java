package app.terms;

import java.util.HashMap;
import java.util.Map;

/**
 * The org's term replacements loaded from the downloaded term files: per category, the replacement
 * string for each term key. TermReplacementTask replaces the whole store after each reload.
 */
public final class TermsStore {
    private static final Map<String, Map<String, String>> TERMS = new HashMap<>();

    private TermsStore() {
    }

    public static synchronized void clear() {
        TERMS.clear();
    }

    public static synchronized void put(String category, Map<String, String> terms) {
        TERMS.put(category, new HashMap<>(terms));
    }
}
