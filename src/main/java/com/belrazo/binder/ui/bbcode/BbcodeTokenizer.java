package com.belrazo.binder.ui.bbcode;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import richtext.ItemEntry;

/**
 * Splits BBCode text into the tokens FlexibleRichTextView parses. Style tags become an opening
 * token (BoldTag, ColorTag, ...) and a closing token (BoldOpenTag, ColorOpenTag, ... : the tag
 * that ends the nested run); whole elements ([img], [button], [linkbutton], [video], [table],
 * [list], [ol], [plain]) become one token each; [code] blocks become NestedStart/NestedEnd tokens;
 * the rest is TextToken runs. Every token keeps its source in text, so a tag the parser cannot
 * match is shown as written. The list always ends with an EndToken.
 *
 * <p>Tags: [b] [i] [u] [s]/[del] [curtain] [title] [size=N] [color=C] [url]/[url=U]
 * [center] [left] [right] [quote]; [img]U[/img] with [img=WxH] or width=/height=/alt= for the
 * size in dp and the caption; [button url=U action=A extra=E]T[/button]; [linkbutton=U]T[/linkbutton];
 * [video]ID or URL[/video] (also [youtube]); [table]..[/table]; [list]/[ol] with [li] items;
 * [plain]..[/plain]; [code]..[/code].
 */
public final class BbcodeTokenizer {

    private static final Pattern TAG = Pattern.compile(
            "\\[(/?)([a-zA-Z]+)(?:=([^\\]\\s]*|\"[^\"]*\"))?((?:\\s+[a-zA-Z]+=(?:\"[^\"]*\"|[^\\]\\s]*))*)\\s*\\]");
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z]+)=(\"[^\"]*\"|[^\\]\\s]*)");
    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*[xX]\\s*(\\d+)");

    private BbcodeTokenizer() {
    }

    public static List<Token> tokenize(String source, List<ItemEntry> items) {
        List<Token> tokens = new ArrayList<>();
        if (source == null) {
            source = "";
        }
        StringBuilder text = new StringBuilder();
        Matcher m = TAG.matcher(source);
        int pos = 0;
        while (pos < source.length()) {
            int open = source.indexOf('[', pos);
            if (open < 0) {
                text.append(source, pos, source.length());
                break;
            }
            text.append(source, pos, open);
            if (!m.find(open) || m.start() != open) {
                text.append('[');
                pos = open + 1;
                continue;
            }
            boolean closing = !m.group(1).isEmpty();
            String name = m.group(2).toLowerCase(Locale.ROOT);
            String value = unquote(m.group(3));
            Map<String, String> attrs = attributes(m.group(4));
            String raw = m.group();
            int after = m.end();

            Token token = null;
            int next = after;
            if (closing) {
                token = closingTag(name);
                if (token == null && "code".equals(name)) {
                    token = new NestedEndToken();
                }
            } else {
                token = openingTag(name, value, source, after);
                if (token == null) {
                    int end = indexOfClose(source, name, after);
                    if (end >= 0) {
                        String inner = source.substring(after, end);
                        token = element(name, value, attrs, inner);
                        if (token != null) {
                            next = end + name.length() + 3;
                            raw = source.substring(open, next);
                        }
                    }
                }
                if (token == null && "code".equals(name)) {
                    token = new NestedStartToken();
                }
            }

            if (token == null) {
                text.append(raw);
            } else {
                flushText(tokens, text);
                // images and buttons keep their caption or label as text
                if (!(token instanceof InlineImageToken || token instanceof ButtonToken
                        || token instanceof LinkButtonToken)) {
                    token.text = raw;
                }
                tokens.add(token);
            }
            pos = next;
        }
        flushText(tokens, text);
        tokens.add(new EndToken());
        return tokens;
    }

    private static void flushText(List<Token> tokens, StringBuilder text) {
        if (text.length() > 0) {
            TextToken token = new TextToken();
            token.text = text.toString();
            tokens.add(token);
            text.setLength(0);
        }
    }

    private static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static Map<String, String> attributes(String group) {
        Map<String, String> attrs = new HashMap<>();
        if (!TextUtils.isEmpty(group)) {
            Matcher m = ATTR.matcher(group);
            while (m.find()) {
                attrs.put(m.group(1).toLowerCase(Locale.ROOT), unquote(m.group(2)));
            }
        }
        return attrs;
    }

    /** Where the matching [/name] begins, ignoring case, or -1. */
    private static int indexOfClose(String source, String name, int from) {
        return source.toLowerCase(Locale.ROOT).indexOf("[/" + name + "]", from);
    }

    private static Token openingTag(String name, String value, String source, int after) {
        switch (name) {
            case "b":
            case "bold":
                return new BoldTag();
            case "i":
            case "italic":
                return new ItalicTag();
            case "u":
            case "underline":
                return new UnderlineTag();
            case "s":
            case "del":
            case "strike":
                return new DeleteTag();
            case "curtain":
                return new CurtainTag();
            case "title":
                return new TitleTag();
            case "quote":
                return new QuoteTag();
            case "center":
                return new CenterTag(100);
            case "left":
                return new CenterTag(101);
            case "right":
                return new CenterTag(102);
            case "size":
                return value == null ? null : new SizeTag(value);
            case "color":
                return value == null ? null : new ColorTag(value);
            case "url": {
                if (!TextUtils.isEmpty(value)) {
                    return new UrlTag(value);
                }
                // [url]address[/url]: the address is the link
                int end = indexOfClose(source, name, after);
                return end < 0 ? null : new UrlTag(source.substring(after, end).trim());
            }
            default:
                return null;
        }
    }

    private static Token closingTag(String name) {
        switch (name) {
            case "b":
            case "bold":
                return new BoldOpenTag();
            case "i":
            case "italic":
                return new ItalicOpenTag();
            case "u":
            case "underline":
                return new UnderlineOpenTag();
            case "s":
            case "del":
            case "strike":
                return new DeleteOpenTag();
            case "curtain":
                return new CurtainOpenTag();
            case "title":
                return new TitleOpenTag();
            case "quote":
                return new QuoteOpenTag();
            case "center":
            case "left":
            case "right":
                return new CenterOpenTag();
            case "size":
                return new SizeOpenTag();
            case "color":
                return new ColorOpenTag();
            case "url":
                return new UrlOpenTag();
            default:
                return null;
        }
    }

    private static Token element(String name, String value, Map<String, String> attrs, String inner) {
        switch (name) {
            case "img": {
                int width = parseInt(attrs.get("width"));
                int height = parseInt(attrs.get("height"));
                if (value != null) {
                    Matcher size = SIZE.matcher(value);
                    if (size.matches()) {
                        width = Integer.parseInt(size.group(1));
                        height = Integer.parseInt(size.group(2));
                    }
                }
                String alt = attrs.get("alt");
                return new InlineImageToken(inner.trim(), alt == null ? "" : alt, width, height);
            }
            case "button":
                return new ButtonToken(attrs.get("url"), attrs.get("action"), inner, attrs.get("extra"));
            case "linkbutton":
                return new LinkButtonToken(value != null ? value : attrs.get("url"), inner);
            case "video":
            case "youtube":
                return new VideoToken(videoId(inner.trim()));
            case "table":
                return new TableToken();
            case "list":
            case "ul":
                return new ListToken();
            case "ol":
                return new NumberedListToken();
            case "plain":
            case "noparse":
                return new PlainTextToken(inner);
            default:
                return null;
        }
    }

    private static int parseInt(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The video id of a YouTube link (watch?v=, youtu.be/, embed/), or the text itself. */
    private static String videoId(String text) {
        if (text.contains("/")) {
            Uri uri = Uri.parse(text);
            String v = uri.getQueryParameter("v");
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
            String last = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(last)) {
                return last;
            }
        }
        return text;
    }

    /** A piece of the source; text is the source it came from. */
    public static class Token {
        public String text = "";
    }

    /** Plain text between tags. */
    public static class TextToken extends Token {
    }

    /** The end of the source; parsing stops here. */
    public static class EndToken extends Token {
    }

    /** [center], [left] (101) or [right] (102): value is the alignment code, 100 for centre. */
    public static class CenterTag extends Token {
        public final int value;

        public CenterTag(int value) {
            this.value = value;
        }
    }

    public static class BoldTag extends Token {
    }

    public static class SizeTag extends Token {
        public final String value;

        public SizeTag(String value) {
            this.value = value;
        }
    }

    public static class ItalicTag extends Token {
    }

    public static class UnderlineTag extends Token {
    }

    public static class DeleteTag extends Token {
    }

    public static class CurtainTag extends Token {
    }

    public static class TitleTag extends Token {
    }

    public static class ColorTag extends Token {
        public final String value;

        public ColorTag(String value) {
            this.value = value;
        }
    }

    public static class UrlTag extends Token {
        public final String value;

        public UrlTag(String value) {
            this.value = value;
        }
    }

    public static class QuoteTag extends Token {
    }

    /** The closing tags: each ends the run its opening tag began. */
    public static class CenterOpenTag extends Token {
    }

    public static class BoldOpenTag extends Token {
    }

    public static class SizeOpenTag extends Token {
    }

    public static class ItalicOpenTag extends Token {
    }

    public static class UnderlineOpenTag extends Token {
    }

    public static class DeleteOpenTag extends Token {
    }

    public static class CurtainOpenTag extends Token {
    }

    public static class TitleOpenTag extends Token {
    }

    public static class ColorOpenTag extends Token {
    }

    public static class UrlOpenTag extends Token {
    }

    public static class QuoteOpenTag extends Token {
    }

    /** An image drawn over its text (drawable is a drawable resource). */
    public static class ImageToken extends Token {
        public final int drawable;

        public ImageToken(String text, int drawable) {
            this.text = text;
            this.drawable = drawable;
        }
    }

    /** A styled run: the text's style record (see BbcodeText.addSpan). */
    public static class StyledToken extends Token {
        public final String style;
        public final int value;

        public StyledToken(String text, String style, int value) {
            this.text = text;
            this.style = style;
            this.value = value;
        }
    }

    /** [code] and [/code]: their content is shown as written. */
    public static class NestedStartToken extends Token {
    }

    public static class NestedEndToken extends Token {
    }

    /** [img]: url, caption text, and the size in dp (-1 when not given). */
    public static class InlineImageToken extends Token {
        public final String url;
        public final int width;
        public final int height;

        public InlineImageToken(String url, String text, int width, int height) {
            this.url = url;
            this.text = text;
            this.width = width;
            this.height = height;
        }
    }

    public static class ButtonToken extends Token {
        public final String url;
        public final String action;
        public final String extra;

        public ButtonToken(String url, String action, String label, String extra) {
            this.url = url;
            this.action = action;
            this.text = label;
            this.extra = extra;
        }
    }

    public static class LinkButtonToken extends Token {
        public final String url;

        public LinkButtonToken(String url, String label) {
            this.url = url;
            this.text = label;
        }
    }

    /** [video]: value is the YouTube video id. */
    public static class VideoToken extends Token {
        public final String value;

        public VideoToken(String value) {
            this.value = value;
        }
    }

    /** [plain]: value is shown as written. */
    public static class PlainTextToken extends Token {
        public final String value;

        public PlainTextToken(String value) {
            this.value = value;
        }
    }

    /** [table], [list] and [ol]: the view is built from the element's source in text. */
    public static class TableToken extends Token {
    }

    public static class ListToken extends Token {
    }

    public static class NumberedListToken extends Token {
    }

    /** An attachment the text shows in place. */
    public static class QuoteToken extends Token {
        public final ItemEntry item;

        public QuoteToken(ItemEntry item) {
            this.item = item;
        }
    }
}
