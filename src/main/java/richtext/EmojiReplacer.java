package richtext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns text emoticons typed as words of their own, such as ":)" or "<3", into the emoji they
 * stand for. getReplacements gives the table as regular expression to replacement, in the order
 * they apply (String.replaceAll); replace applies all of them.
 */
public final class EmojiReplacer {
    private static final Map<String, String> REPLACEMENTS;

    static {
        String[][] table = {
                {">:(", "\uD83D\uDE20"},
                {":'(", "\uD83D\uDE22"},
                {":-)", "\uD83D\uDE42"},
                {":)", "\uD83D\uDE42"},
                {":-(", "\uD83D\uDE41"},
                {":(", "\uD83D\uDE41"},
                {":-D", "\uD83D\uDE03"},
                {":D", "\uD83D\uDE03"},
                {";-)", "\uD83D\uDE09"},
                {";)", "\uD83D\uDE09"},
                {":-P", "\uD83D\uDE1B"},
                {":P", "\uD83D\uDE1B"},
                {":-O", "\uD83D\uDE2E"},
                {":O", "\uD83D\uDE2E"},
                {"<3", "\u2764\uFE0F"},
        };
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] row : table) {
            // only a whole word: ":/" inside a link or ":D" inside a word stays as typed
            map.put("(?<!\\S)" + Pattern.quote(row[0]) + "(?!\\S)", row[1]);
        }
        REPLACEMENTS = Collections.unmodifiableMap(map);
    }

    private EmojiReplacer() {
    }

    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }

    public static String replace(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Map.Entry<String, String> entry : REPLACEMENTS.entrySet()) {
            result = result.replaceAll(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
