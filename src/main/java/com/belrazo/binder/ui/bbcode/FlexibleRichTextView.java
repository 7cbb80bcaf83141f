/*
 * Renders a BBCode-style message as a vertical stack of child views. setRichText cleans the string
 * and hands it to BbcodeTokenizer, then renderTokens walks the token list through the recursive
 * parseTokens. parseTokens shares the tokenIndex cursor and the gravity field across its recursive
 * calls, and it produces a list that mixes BbcodeText spannables with ready-made views. Tag styles
 * become spans in applyTagStyle, adjacent plain pieces are joined by addItems, and attachment
 * entries are appended after the message. Each text piece then becomes a configured LinkTextView,
 * and addViewToLayout wraps and aligns every piece, so setters for colors, sizes and widths only
 * take effect on the next render.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.BbcodeTokenizer.*;
import com.belrazo.mepsdk.util2.SpanUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.chat3.ChatListViewAdapter;
import com.belrazo.mepsdk.helpers.HighlightSpan;
import com.belrazo.mepsdk.helpers.LinkifyUtil;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.util2.ViewStyle;
import com.belrazo.util.Log;

import richtext.DrawableSpan;
import richtext.EmojiReplacer;
import richtext.ImageItemView;
import richtext.ItemEntry;
import richtext.ItemTouchListener;
import richtext.LinkTextView;
import richtext.PlainTextView;
import app.video.YoutubeThumbnailView;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import theme.ThemeColors;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

public class FlexibleRichTextView extends LinearLayout {
    /**
     * Marker a text token may carry; parseTokens removes every occurrence with replace, but only a
     * token that ends with it gets the separator span appended.
     */
    private static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";

    // 80% of the screen width by default
    private static int defaultMaxWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8);
    /**
     * Parallel to styleTagClasses and nestingTagClasses: the same index i names the style passed
     * to applyTagStyle, the class that opens it and the class that ends it, so the three arrays
     * must keep the same order.
     */
    private final String[] styleTagNames =
            new String[]{"center", "bold", "size", "italic", "underline", "delete", "curtain", "title", "color", "url", "quote"};
    /**
     * Receives clicks forwarded from the root view, children, buttons, attachment spans and
     * images; it may be null, and each place that calls it checks for that first.
     */
    OnRichTextClickListener listener;
    /**
     * Token list of the current render; parseTokens reads it only through currentToken and
     * tokenIndex.
     */
    private List<Token> tokens;
    /**
     * Attachment entries; renderTokens removes the ones already shown as quotes and appends the
     * rest after the parsed message.
     */
    private List<ItemEntry> items;
    /**
     * Cursor into tokens shared by every level of the recursive parseTokens; a nested call returns
     * with it resting on the closing token where it stopped.
     */
    private int tokenIndex;
    // 100 = center, 101 = start, 102 = end
    private int gravity = 101;
    private int quoteSpacing = 15;
    private int maxWidth = 0;
    private int minWidth = 0;
    private int conversationId;
    private boolean showDividers = false;
    /**
     * When false, renderTokens does not append the items list; table cells are created this way so
     * attachments are not repeated inside them.
     */
    private boolean showAttachments = true;
    private int quoteViewId = LayoutRes.y0;
    /**
     * Gates the link buttons' own click handling and, in renderTokens, link clicks in text and the
     * installation of ItemTouchListener.
     */
    private boolean linkClickable = true;
    private boolean highlightMentionMe = true;
    private ViewStyle highlightType = ViewStyle.BRANDING_BACKGROUND;
    Context context;
    private final Class[] styleTagClasses = new Class[]{CenterTag.class, BoldTag.class, SizeTag.class, ItalicTag.class
            , UnderlineTag.class, DeleteTag.class, CurtainTag.class, TitleTag.class, ColorTag.class, UrlTag.class
            , QuoteTag.class};

    /**
     * Classes that end the style at the same index of styleTagClasses; a nested parseTokens call
     * stops at its entry, and one met with no style open is shown as its raw text.
     */
    private final Class[] nestingTagClasses = new Class[]{CenterOpenTag.class, BoldOpenTag.class, SizeOpenTag.class,
            ItalicOpenTag.class, UnderlineOpenTag.class, DeleteOpenTag.class, CurtainOpenTag.class,
            TitleOpenTag.class, ColorOpenTag.class, UrlOpenTag.class, QuoteOpenTag.class};
    /**
     * Read by ImageClickListener: true sends image taps to onImageClick with caption and URL
     * tagged on the view, false sends them to onViewClick instead.
     */
    boolean imgClickable = false;
    /**
     * Pixel width that createTable divides evenly across the columns of a table.
     */
    private int contentWidth = getResources().getDimensionPixelSize(DimenRes.g);
    private boolean autoLinkEnabled = true;
    private boolean rootViewClickEnabled = true;
    /**
     * Typography settings copied onto every LinkTextView in renderTokens; a value of zero or null
     * leaves that property at the view's default.
     */
    private int firstBaselineToTopHeight;
    private int lastBaselineToBottomHeight;
    private int lineHeight;
    private TextUtils.TruncateAt ellipsize;
    private float textSize;
    private int textColor;
    private int linkTextColor;
    private int maxLines;
    private int textAppearance;

    /**
     * Programmatic constructor used by create, including for table cells; passing showAttachments
     * false keeps the items list from being appended.
     */
    public FlexibleRichTextView(Context context, final OnRichTextClickListener listener, boolean showAttachments) {
        super(context);
        initViewState(context, listener, showAttachments);
    }

    /**
     * Inflation constructor; it starts with no listener and with attachments shown, through
     * initView and initWithListener.
     */
    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * -1 means no explicit size, so createImageView keeps the view at wrap content and loads at
     * the defaultMaxWidth fallback.
     */
    private ImageItemView createImageWithDefaultSize(String url) {
        return createImage(url, -1);
    }

    /**
     * Builds one TextView per item that splitListItems finds, each marked with a BulletSpan whose
     * gap is 20 px and styled with this view's text color, size and link color.
     */
    private View createBulletList(CharSequence text) {
        LinearLayout listLayout = new LinearLayout(getContext());
        listLayout.setOrientation(VERTICAL);
        for (String item : splitListItems(text.toString())) {
            TextView textView = new TextView(getContext());
            Spannable spannable = new SpannableString(item);
            spannable.setSpan(new BulletSpan(20), 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            textView.setTextColor(this.textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            textView.setLinkTextColor(this.linkTextColor);
            listLayout.addView(textView);
        }
        return listLayout;
    }

    /**
     * Applies the two colors before setRichText so the first render already uses them; empty or
     * null text returns a view with no children.
     */
    public static FlexibleRichTextView create(Context context, String text, List<ItemEntry> items, final OnRichTextClickListener listener,
                                             boolean showAttachments, int textColor, int linkTextColor) {
        FlexibleRichTextView textView = new FlexibleRichTextView(context, listener, showAttachments);
        textView.setTextColor(textColor);
        textView.setLinkTextColor(linkTextColor);
        if (!TextUtils.isEmpty(text)) {
            textView.setRichText(text, items);
        }
        return textView;
    }

    /**
     * Passes the width as both dimensions, so any width other than -1 yields a square layout size.
     */
    private ImageItemView createImage(String url, int width) {
        return createImageView(url, null, width, width);
    }

    /**
     * Builds a block image whose layout size and Glide load size are worked out separately; width
     * and height arrive in dp, -1 meaning unset, and set values are multiplied by the screen
     * density.
     */
    private ImageItemView createImageView(String url, String text, int width, int height) {
        if (width != -1) {
            width = (int) (width * Resources.getSystem().getDisplayMetrics().density);
        }

        if (height != -1) {
            height = (int) (height * Resources.getSystem().getDisplayMetrics().density);
        }
        final ImageItemView imageView = new ImageItemView(this.context);
        imageView.gravity = gravity;
        int w;
        int h;
        // Set values become fixed layout sizes; unset ones wrap content while the load size falls
        // back to defaultMaxWidth wide or half of that tall. Example: width 100, height -1 at
        // density 2 gives w 200 px, h wrap content, and a load size of 200 by 432 on a 1080 px
        // screen with the default 80 percent cap.
        if (height != -1 && width != -1) {
            w = width;
            h = height;
        } else if (width != -1) {
            w = width;
            h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            height = defaultMaxWidth / 2;
        } else if (height != -1) {
            w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            h = height;
            width = defaultMaxWidth;
        } else {
            w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            width = defaultMaxWidth;
            height = width / 2;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Gravity code 100 centers the image and 102 pins it to the right; any other code adds no
        // rule.
        if (imageView.gravity == 100) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        } else if (imageView.gravity == 102) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        }
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 0, 0, 10);

        // Loads without disk caching at the computed size, with a placeholder while loading and an
        // error drawable on failure; ImageLoadListener then applies the final w by h layout,
        // alignment and click handling.
        Glide.with(this.context)
                .load(url)
                .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .override(width, height)
                        .dontAnimate()
                        .placeholder(ResourceIdsMain.x5))
                        .error(ResourceIdsMain.u))
                .listener(new ImageLoadListener(this, imageView, w, h, text, url)).into(imageView);
        return imageView;
    }

    /**
     * Returns either an ImageItemView for an image attachment or a BbcodeText whose original text
     * is a ClickableSpan reporting the entry to onSpanClick, followed by a blank line.
     */
    private Object createItemView(final ItemEntry item) {
        Object view;
        if (item.isImage()) {
            ImageItemView imageView = this.createImageWithDefaultSize(item.getUrl());
            imageView.gravity = gravity;
            view = imageView;
        } else {
            BbcodeText bbcodeText = new BbcodeText(item.getText());
            SpannableStringBuilder builder = bbcodeText;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onSpanClick(item);
                    }
                }
            };
            // The span covers only the item's own text, measured before the two newlines are
            // appended, so the blank line stays unclickable.
            builder.setSpan(clickableSpan, 0, item.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append("\n\n");
            view = builder;
        }
        return view;
    }

    public int getConversationId() {
        return this.conversationId;
    }

    /**
     * Recursive descent over tokens from tokenIndex: it consumes tokens until an EndToken or an
     * instance of endToken and returns the collected pieces only when it stopped on endToken,
     * otherwise null, which tells the caller its opening tag was never closed. On a normal return
     * the cursor rests on that closing token, which the caller's loop step skips.
     */
    private <T extends Token> List<Object> parseTokens(Class<T> endToken) {
        List<Object> result = new ArrayList<>();

        while (!(currentToken() instanceof EndToken) && !endToken.isInstance(currentToken())) {
            boolean found = false;

            // A closing tag without its opening tag stays in the text as is.
            for (Class cl : nestingTagClasses) {
                if (cl.isInstance(currentToken())) {
                    found = true;
                    addItem(result, new BbcodeText(((Token) currentToken()).text));
                    break;
                }
            }

            //lets check if this is a style token
            for (int i = 0; i < styleTagClasses.length; i++) {
                Class cl = styleTagClasses[i];

                if (cl.isInstance(currentToken())) {
                    // value carries the tag's argument to applyTagStyle: the gravity code for
                    // center, or the color, link target or size string; other styles pass an empty
                    // string.
                    String value = "";
                    if (currentToken() instanceof CenterTag) {
                        // gravity is set while the centered content is parsed so images and
                        // buttons created inside pick up the same alignment.
                        gravity = ((CenterTag) (currentToken())).value;
                        value = String.valueOf(((CenterTag) currentToken()).value);
                    } else if (currentToken() instanceof ColorTag) {
                        value = ((ColorTag) (currentToken())).value;
                    } else if (currentToken() instanceof UrlTag) {
                        value = ((UrlTag) (currentToken())).value;
                    } else if (currentToken() instanceof SizeTag) {
                        value = ((SizeTag) currentToken()).value;
                    }
                    found = true;
                    int pos = this.getTokenIndex();
                    // Steps past the opening tag, then parses up to the closing class at the same
                    // index.
                    advanceToken();
                    List<Object> content = this.parseTokens(this.nestingTagClasses[i]);
                    // Gravity goes back to the start code 101 after every styled block, whatever
                    // it held before the block.
                    gravity = 101;
                    // Unclosed tag: rewind to the opening tag and emit its raw text; the loop step
                    // then moves past it, so the following tokens are parsed again at this level.
                    if (content == null) {
                        this.setTokenIndex(pos);
                        this.addItem(result, new BbcodeText((currentToken()).text));
                    } else {
                        this.addItems(result, this.applyTagStyle(content, this.styleTagNames[i], value));
                    }
                }
            }

            if (!found) {
                if (currentToken() instanceof TextToken) {
                    // An edited message's text ends with the edit tag, shown as its edited label.
                    String text = ((Token) currentToken()).text;
                    // replace removes every edit marker in the token, while the endsWith check
                    // decides on the separator span.
                    BbcodeText bbcodeText = new BbcodeText(text.replace(EDIT_TAG, ""));
                    this.addItem(result, text.endsWith(EDIT_TAG) ? SpanUtils.appendSeparatorSpan(bbcodeText) : bbcodeText);
                } else if (currentToken() instanceof ImageToken) {
                    ImageToken imageToken = (ImageToken) currentToken();
                    BbcodeText textView = new BbcodeText(imageToken.text);
                    SpannableStringBuilder builder1 = textView;
                    // The ImageSpan covers all of the token's text, so the drawable supplied by
                    // the tokenizer is drawn in place of those characters.
                    ImageSpan span = new ImageSpan(this.context, imageToken.drawable);
                    builder1.setSpan(span, 0, imageToken.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    this.addItem(result, builder1);
                } else if (currentToken() instanceof StyledToken) {
                    StyledToken token = (StyledToken) currentToken();
                    BbcodeText bbcodeText = new BbcodeText(((Token) currentToken()).text);
                    // addSpan records a span over the whole token text, built from the token's own
                    // style and value.
                    bbcodeText.addSpan(0, token.text.length(), token.style, token.value, token.value + token.style.length());
                    this.addItem(result, bbcodeText);
                } else if (currentToken() instanceof NestedStartToken) {
                    // Collects the raw text of everything up to the matching NestedEndToken,
                    // counting depth so inner pairs stay in the text literally. toAdd buffers text
                    // since the last inner closing token and is flushed into content at each one,
                    // when pos moves just past it. Example: start, A, start, B, end, C, end gives
                    // content A, the inner start's text, B, the inner end's text, C.
                    int pos = this.getTokenIndex();
                    StringBuilder content = new StringBuilder("");
                    StringBuilder toAdd = new StringBuilder("");
                    this.advanceToken();
                    int nestingLevel = 1;

                    while (!(currentToken() instanceof EndToken)) {
                        if (currentToken() instanceof NestedStartToken) {
                            ++nestingLevel;
                        }

                        if (currentToken() instanceof NestedEndToken) {
                            --nestingLevel;
                            if (nestingLevel == 0) {
                                content.append(toAdd);
                                break;
                            }

                            content.append(toAdd);
                            toAdd.delete(0, toAdd.length());
                            pos = this.getTokenIndex() + 1;
                        }

                        toAdd.append(currentToken().text);
                        this.advanceToken();
                    }

                    // Matched: the cursor rests on the final NestedEndToken, which the loop step
                    // skips.
                    if (nestingLevel == 0) {
                        PlainTextView plainTextView = new PlainTextView(this.getContext());
                        plainTextView.setText(content.toString());
                        // Added with result.add rather than addItem, so this text is neither
                        // linkified nor joined to neighbouring text.
                        result.add(plainTextView);
                    } else if (!TextUtils.isEmpty(content)) {
                        this.setTokenIndex(pos);
                        PlainTextView plainTextView = new PlainTextView(this.getContext());
                        plainTextView.setText(content.toString());
                        result.add(plainTextView);
                    } else {
                        this.setTokenIndex(pos);
                        this.addItem(result, new BbcodeText(currentToken().text));
                    }
                } else if (currentToken() instanceof InlineImageToken) {
                    InlineImageToken token = (InlineImageToken) currentToken();
                    // Becomes an inline span only when its scaled width is below maxWidth and
                    // neither size is negative; with maxWidth still 0 this never holds, so the
                    // image becomes a block ImageItemView. Example: width 100 at density 2 is 200
                    // px, inline when maxWidth is 600.
                    float scale = Resources.getSystem().getDisplayMetrics().density;
                    if ((int) (scale * token.width) < maxWidth && token.width >= 0 && token.height >= 0) {
                        DrawableSpan span = this.createInlineImage(token.url, token.text, token.width, token.height);
                        // A span needs at least one character to cover, so a blank caption becomes
                        // a single space.
                        if (LinkUtil.isBlank(token.text)) {
                            token.text = " ";
                        }

                        BbcodeText textView = new BbcodeText(token.text);
                        textView.setSpan(span, 0, token.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        addItem(result, textView);
                    } else {
                        addItem(result, this.createImageView(token.url, token.text, token.width, token.height));
                    }
                } else if (currentToken() instanceof ButtonToken) {
                    // Button data is stored as view tags so onButtonClick can read it from the
                    // view; the ix tag holds the gravity code that addViewToLayout uses to align
                    // the button.
                    ButtonToken buttonToken = (ButtonToken) currentToken();
                    View row = LayoutInflater.from(context).inflate(LayoutRes.L4, null, false);
                    MaterialButton button = row.findViewById(ViewIds.M4);
                    button.setSingleLine();
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    button.setTag(ViewIds.ex, buttonToken.url);
                    button.setTag(ViewIds.fx, buttonToken.action);
                    button.setTag(ViewIds.gx, buttonToken.text);
                    button.setTag(ViewIds.hx, buttonToken.extra);
                    button.setTag(ViewIds.ix, gravity);
                    button.setText(buttonToken.text);
                    button.setAllCaps(false);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onButtonClick(v);
                        }
                    });
                    addItem(result, button);
                } else if (currentToken() instanceof LinkButtonToken) {
                    // Same button row as ButtonToken, but a tap opens the URL here instead of
                    // calling the listener, and only while linkClickable is true.
                    LinkButtonToken linkToken = (LinkButtonToken) currentToken();
                    View row = LayoutInflater.from(context).inflate(LayoutRes.L4, null, false);
                    MaterialButton button = row.findViewById(ViewIds.M4);
                    button.setSingleLine();
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    button.setTag(ViewIds.ex, linkToken.url);
                    button.setTag(ViewIds.gx, linkToken.text);
                    button.setTag(ViewIds.ix, gravity);
                    button.setText(linkToken.text);
                    button.setAllCaps(false);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!linkClickable)
                                return;
                            try {
                                String url = (String) v.getTag(ViewIds.ex);
                                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("HTTP://") && !url.startsWith("HTTPS://")) {
                                    url = "http://" + url;
                                }
                                UiUtils.openUrl(context, new URL(url));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    addItem(result, button);
                } else if (currentToken() instanceof VideoToken) {
                    VideoToken videoToken = (VideoToken) currentToken();
                    addItem(result, new YoutubeThumbnailView(context, videoToken.value));
                } else if (currentToken() instanceof PlainTextToken) {
                    PlainTextToken plainTextToken = (PlainTextToken) currentToken();
                    // PlainTextToken shows its value rather than its text, and still passes
                    // through addItem's linkifying.
                    addItem(result, new BbcodeText(plainTextToken.value));
                } else if (currentToken() instanceof TableToken) {
                    // Table and list tokens hand their full raw text to the builders, which pull
                    // out the inner row, cell and item tags themselves.
                    addItem(result, this.createTable(((Token) currentToken()).text));
                } else if (currentToken() instanceof ListToken) {
                    addItem(result, this.createBulletList(((Token) currentToken()).text));
                } else if (currentToken() instanceof NumberedListToken) {
                    addItem(result, this.createNumberedList(((Token) currentToken()).text));
                } else if (currentToken() instanceof QuoteToken) {
                    // Shows the quoted entry through createItemView; renderTokens has already
                    // removed that entry from items, so it is not appended a second time.
                    addItem(result, this.createItemView(((QuoteToken) currentToken()).item));
                }
            }

            // Moves past the token just handled; after a styled block this is its closing token.
            this.advanceToken();
        }

        if (endToken.isInstance(currentToken()))
            return result;
        else
            return null;
    }

    /**
     * One-pixel, full-width line in the text color, placed around table rows when showDividers is
     * set.
     */
    private View getHorizontalDivider() {
        View view = new View(this.context);
        view.setLayoutParams(new TableLayout.LayoutParams(-1, 1));
        view.setBackgroundColor(this.textColor);
        return view;
    }

    /**
     * One-pixel, full-height line in the text color, placed between table cells when showDividers
     * is set.
     */
    private View getVerticalDivider() {
        View view = new View(this.context);
        view.setLayoutParams(new TableRow.LayoutParams(1, -1));
        view.setBackgroundColor(this.textColor);
        return view;
    }

    /**
     * Collects [th] cells, wrapped in [b] so they render bold, then [td] cells; because the two
     * passes run one after the other, all header cells of a row come before its data cells. A row
     * without cell tags becomes a single cell holding its whole text.
     */
    private List<String> parseCells(String source) {
        Pattern pattern = Pattern.compile("\\[th\\]([\\S\\s]+?)\\[/th\\]");
        Matcher matcher = pattern.matcher(source);
        List<String> cells = new ArrayList();

        while (matcher.find()) {
            if (!TextUtils.isEmpty(matcher.group(1))) {
                cells.add("[b]" + matcher.group(1) + "[/b]");
            }
        }

        pattern = Pattern.compile("\\[td\\]([\\S\\s]+?)\\[/td\\]");
        matcher = pattern.matcher(source);

        while (matcher.find()) {
            if (!TextUtils.isEmpty(matcher.group(1))) {
                cells.add(matcher.group(1));
            }
        }

        if (cells.isEmpty()) {
            cells.add(source);
        }

        return cells;
    }

    /**
     * Applies one style in place to every BbcodeText in source and returns that same list; views
     * are left alone except that center sets images to CENTER scale. The flag value 17 equals
     * Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
     */
    private List<Object> applyTagStyle(List<Object> source, String styleName, final String... args) {
        Iterator iterator;
        Object item;
        switch (styleName) {
            case "bold":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 17);
                    }
                }
                break;
            case "italic":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(), 17);
                    }
                }
                break;
            case "underline":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new UnderlineSpan(), 0, builder.length(), 17);
                    }
                }
                break;
            case "size":
                iterator = source.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        try {
                            // args[0] is the size in dp, since AbsoluteSizeSpan gets dip true; a
                            // non-numeric value only logs and leaves that piece at its normal
                            // size.
                            int size = Integer.parseInt(args[0]);
                            builder.setSpan(new AbsoluteSizeSpan(size, true), 0, builder.length(), 17);
                        } catch (NumberFormatException e) {
                            Log.e("FlexibleRichTextView", "Wrong size value for tag size.");
                        }
                    }
                }
                break;
            case "color":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        try {
                            // Accepts what Color.parseColor does, such as a #RRGGBB string or a
                            // color name; anything else leaves the text uncolored.
                            int color = Color.parseColor(args[0]);
                            builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), 17);
                        } catch (IllegalArgumentException ignored) {

                        }
                    }
                }
                break;
            case "center": {
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();

                    Layout.Alignment alignment;
                    if (item instanceof BbcodeText) {
                        BbcodeText bbcodeText = (BbcodeText) item;
                        // args[0] is the gravity code from CenterTag: 100 centers, 102 aligns to
                        // the opposite edge, and any other code keeps normal alignment.
                        if (Integer.parseInt(args[0]) == 100) {
                            alignment = Layout.Alignment.ALIGN_CENTER;
                        } else if (Integer.parseInt(args[0]) == 102) {
                            alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        } else {
                            alignment = Layout.Alignment.ALIGN_NORMAL;
                        }
                        // cursor carries the code to LinkTextView.gravity in renderTokens, and
                        // changed stops addItems from joining this piece with neighbouring plain
                        // text, so the aligned text stays its own view.
                        bbcodeText.cursor = Integer.parseInt(args[0]);
                        bbcodeText.changed = true;
                        bbcodeText.setSpan(new AlignmentSpan.Standard(alignment), 0, bbcodeText.length(), 17);
                    } else if (item instanceof ImageView) {
                        ((ImageView) item).setScaleType(ImageView.ScaleType.CENTER);
                    }
                }
            }
            break;
            case "title":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 17);
                    }
                }
                break;
            case "curtain":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new BackgroundColorSpan(Color.DKGRAY), 0, builder.length(), 17);
                    }
                }
                break;
            case "delete":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new StrikethroughSpan(), 0, builder.length(), 17);
                    }
                }
                break;
            case "url":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        builder.setSpan(new HighlightSpan() {
                            @Override
                            public void onClick(View view) {
                                // tel: targets open the dialer; otherwise only http and https URIs
                                // start a view intent, and a click on any other scheme does
                                // nothing.
                                if (args[0].startsWith("tel:")) {
                                    FlexibleRichTextView.this.context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(args[0])));
                                } else {
                                    Uri uri = Uri.parse(args[0]);
                                    String scheme = uri.getScheme();
                                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                                        FlexibleRichTextView.this.context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                }
                            }
                        }, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                break;
            case "quote":
                iterator = source.iterator();

                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item instanceof BbcodeText) {
                        SpannableStringBuilder builder = (BbcodeText) item;
                        // Indents quoted text by 10 dp; the flag value 51 equals
                        // Spanned.SPAN_PARAGRAPH.
                        builder.setSpan(new LeadingMarginSpan.Standard((int) (UiUtils.getDisplayDensity(context) * 10F)), 0, builder.length(), 51);
                    }
                }
        }

        return source;
    }

    private void advanceToken() {
        ++this.tokenIndex;
    }

    private void initView(Context context) {
        this.initWithListener(context, null);
    }

    private void initWithListener(Context context, OnRichTextClickListener listener) {
        initViewState(context, listener, true);
    }

    /**
     * Resets to an empty vertical layout, loads the default text color, link color and text size
     * from resources, and installs root click and long-click forwarding. rootViewClickEnabled
     * still holds its initial true when the constructors reach this, so forwarding is always
     * installed here and only setRootViewClickEnabled(false) removes it.
     */
    private void initViewState(Context context, final OnRichTextClickListener listener, boolean showAttachments) {
        this.setOrientation(VERTICAL);
        this.listener = listener;
        this.context = context;
        this.showAttachments = showAttachments;
        removeAllViews();
        textColor = ThemeColors.getColor(context, ColorIds.i, 0);
        linkTextColor = ContextCompat.getColor(context, ColorRes.H);
        textSize = getResources().getDimension(DimenRes.f);
        if (rootViewClickEnabled) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so a listener set later through
                    // setOnViewClickListener is still reached.
                    if (FlexibleRichTextView.this.listener != null) {
                        FlexibleRichTextView.this.listener.onViewClick(v);
                    }
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (FlexibleRichTextView.this.listener != null) {
                        FlexibleRichTextView.this.listener.onViewLongClick(v);
                    }
                    // Returns false whatever the listener did, so the root's long press is never
                    // reported as consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Wraps and aligns one rendered piece by its type before adding it: images go into a
     * RelativeLayout inside a HorizontalScrollView so wide ones can scroll, videos fill the width,
     * buttons and text views align by their gravity code, and everything else wraps its content.
     */
    private void addViewToLayout(final View child, final ItemTouchListener touchListener) {
        boolean found = child instanceof ImageItemView;
        if (found) {
            RelativeLayout centerView = new RelativeLayout(this.context);
            // Reuses the RelativeLayout params that createImageView set, adding the alignment rule
            // again for this container.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (((ImageItemView) child).gravity == 100) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            } else if (((ImageItemView) child).gravity == 102) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            }

            child.setLayoutParams(params);
            centerView.addView(child);
            centerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            HorizontalScrollView scrollView = new HorizontalScrollView(this.getContext());
            scrollView.addView(centerView);
            scrollView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
            this.addView(scrollView);
        } else if (child instanceof YoutubeThumbnailView) {
            child.setLayoutParams(new LayoutParams(-1, -2));
            this.addView(child);
        } else if (child instanceof MaterialButton) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Each button must carry the ix tag; parseTokens sets it for both button kinds from
            // the gravity at that moment.
            int gravity = (Integer) child.getTag(ViewIds.ix);
            if (gravity == 100) {
                params.gravity = Gravity.CENTER;
            } else if (gravity == 102) {
                params.gravity = Gravity.RIGHT;
            } else {
                params.gravity = Gravity.LEFT;
            }
            params.setMargins(0, UiUtils.dpToPx(context, 8.0F), 0, 0);
            child.setLayoutParams(params);
            this.addView(child);
        } else if (child instanceof LinkTextView) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int gravity = ((LinkTextView) child).gravity;
            if (gravity == 100) {
                params.gravity = Gravity.CENTER;
            } else if (gravity == 102) {
                params.gravity = Gravity.RIGHT;
            } else {
                params.gravity = Gravity.LEFT;
            }
            child.setLayoutParams(params);
            this.addView(child);
        } else {
            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(child);
        }

        // Images and buttons keep their own click handlers, so only other children forward taps to
        // onViewClick; a long press on any child marks its ItemTouchListener selected, if it has
        // one, and returns what onViewLongClick returns.
        if (rootViewClickEnabled) {
            if (!(child instanceof MaterialButton) && !found) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onViewClick(v);
                        }
                    }
                });
            }

            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (touchListener != null) {
                        touchListener.setSelected(true);
                    }

                    if (listener != null) {
                        return listener.onViewLongClick(v);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Linkifies text before queuing it: phone numbers and map addresses only when autoLinkEnabled,
     * and always links matching ChatListViewAdapter's URL pattern under its scheme prefix.
     */
    private void addItem(List<Object> source, Object view) {
        if (view instanceof BbcodeText) {
            Linkify.addLinks((BbcodeText) view, this.autoLinkEnabled ? Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES : 0);
            Linkify.addLinks((BbcodeText) view, ChatListViewAdapter.BELRAZO_URL_PATTERN, "belrazo");
        }

        this.addItems(source, Collections.singletonList(view));
    }

    /**
     * Appends items to source, except that when the last piece already in source and the first new
     * piece are both BbcodeText with changed unset, the new one is appended onto the old and its
     * recorded spans are moved by the old length. Example: a 3-character piece followed by a
     * 5-character one gives one 8-character piece, with a span recorded at 0 to 5 in the second
     * now at 3 to 8.
     */
    private <T> void addItems(List<Object> source, List<T> items) {
        if (source.size() == 0) {
            source.addAll(items);
        } else if (items.size() > 0) {
            if (source.get(source.size() - 1) instanceof BbcodeText &&
                    !((BbcodeText) source.get(source.size() - 1)).changed && (items.get(0) instanceof BbcodeText) && !((BbcodeText) items.get(0)).changed) {
                BbcodeText result = (BbcodeText) source.get(source.size() - 1);
                BbcodeText toAdd = (BbcodeText) items.get(0);

                for (Object span : toAdd.getSpans()) {
                    ((BbcodeText.Span) span).start += result.length();
                    ((BbcodeText.Span) span).end += result.length();
                    ((BbcodeText.Span) span).style += result.length();
                    ((BbcodeText.Span) span).flags += result.length();
                }

                result.getSpans().addAll(toAdd.getSpans());
                result.append(toAdd);
                source.addAll(items.subList(1, items.size()));
            } else {
                source.addAll(items);
            }
        }
    }

    /**
     * Numbers the items from 1 in the order splitListItems returns them, prefixing each with its
     * number, a dot and a space.
     */
    private View createNumberedList(CharSequence text) {
        LinearLayout listLayout = new LinearLayout(this.getContext());
        listLayout.setOrientation(VERTICAL);
        int i = 0;

        for (String item : this.splitListItems(text.toString())) {
            ++i;
            TextView textView = new TextView(this.getContext());
            textView.setText(i + ". " + new SpannableString(item));
            textView.setTextColor(this.textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            textView.setLinkTextColor(this.linkTextColor);
            listLayout.addView(textView);
        }

        return listLayout;
    }

    /**
     * Same size rules as createImageView, but returns a DrawableSpan that shows the placeholder at
     * w by h straight away; when Glide delivers the image, the span's drawable is swapped and the
     * children are redrawn.
     */
    private DrawableSpan createInlineImage(String url, String text, int width, int height) {
        if (width != -1) {
            width = (int) (width * Resources.getSystem().getDisplayMetrics().density);
        }

        if (height != -1) {
            height = (int) (height * Resources.getSystem().getDisplayMetrics().density);
        }

        int h;
        int w;
        if (height != -1 && width != -1) {
            w = width;
            h = height;
        } else if (width != -1) {
            w = width;
            h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            height = defaultMaxWidth / 2;
        } else if (height != -1) {
            w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            h = height;
            width = defaultMaxWidth;
        } else {
            w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            width = defaultMaxWidth;
            height = width / 2;
        }

        final Drawable drawable1 = this.getResources().getDrawable(ResourceIdsMain.x5);
        final int w1 = w;
        final int h1 = h;
        drawable1.setBounds(0, 0, w1, h1);
        final DrawableSpan span = new DrawableSpan(drawable1);
        Glide.with(this.context)
                .load(url)
                .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .override(width, height)
                        .dontAnimate()
                        .placeholder(ResourceIdsMain.x5))
                        .error(ResourceIdsMain.u))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        resource.setBounds(0, 0, w1, h1);
                        span.setDrawable(resource);

                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < getChildCount(); ++i) {
                                    getChildAt(i).invalidate();
                                }
                            }
                        });
                        return false;
                    }
                }).submit();
        return span;
    }

    /**
     * Returns the body of each [li] pair, matched non-greedily so neighbouring items stay apart;
     * with no pairs, the whole string becomes one item.
     */
    private List<String> splitListItems(String str) {
        Pattern pattern = Pattern.compile("\\[li\\]([\\S\\s]+?)\\[/li\\]");
        Matcher matcher = pattern.matcher(str);
        List<String> resultList = new ArrayList();

        while (matcher.find()) {
            if (!TextUtils.isEmpty(matcher.group(1))) {
                resultList.add(matcher.group(1));
            }
        }

        if (resultList.isEmpty()) {
            resultList.add(str);
        }

        return resultList;
    }

    private void resetTokenIndex() {
        this.tokenIndex = 0;
    }

    /**
     * Parses [tr] rows into cell strings, falling back to the [table] body as one row or to the
     * raw text as a single cell, then builds a TableLayout where each cell is a nested
     * FlexibleRichTextView without attachments and all columns share one width.
     */
    private View createTable(CharSequence text) {
        Pattern pattern = Pattern.compile("\\[tr\\]([\\S\\s]+?)\\[/tr\\]");
        Matcher matcher = pattern.matcher(text);
        List<List<String>> parsedTable = new ArrayList();

        while (matcher.find()) {
            if (!TextUtils.isEmpty(matcher.group(1))) {
                parsedTable.add(this.parseCells(matcher.group(1)));
            }
        }

        if (parsedTable.isEmpty()) {
            pattern = Pattern.compile("\\[table\\]([\\S\\s]+?)\\[/table\\]");
            matcher = pattern.matcher(text);
            if (matcher.find()) {
                parsedTable.add(this.parseCells(matcher.group(1)));
            } else {
                parsedTable.add(Collections.singletonList(text.toString()));
            }
        }

        List<String[]> result = new ArrayList();
        Iterator iterator = parsedTable.iterator();

        while (iterator.hasNext()) {
            List<String> row = (List) iterator.next();
            result.add(row.toArray(new String[0]));
        }

        TableLayout parent = new TableLayout(this.context);
        if (this.showDividers) {
            parent.addView(this.getHorizontalDivider());
        }

        int tableWidth = 0;

        for (int i = 0; i < result.size(); ++i) {
            String[] row = result.get(i);
            if (row.length > tableWidth) {
                tableWidth = row.length;
            }
        }

        if (tableWidth == 0) {
            tableWidth = 1;
        }

        // Column width is contentWidth divided by the widest row; for example 900 px and a widest
        // row of 3 cells give 300 px per cell, and tableWidth was forced to at least 1 so the
        // division cannot be by zero.
        int colWidth = this.contentWidth / tableWidth;
        int rowIndex = 0;

        while (rowIndex < result.size()) {
            String[] row = result.get(rowIndex);
            if (row.length != 0) {
                TableRow tr = new TableRow(this.context);
                tr.setLayoutParams(new TableLayout.LayoutParams(-1, -2));
                if (this.showDividers) {
                    tr.addView(this.getVerticalDivider());
                }

                for (int cellIndex = 0; cellIndex < row.length; ++cellIndex) {
                    String cell = row[cellIndex];
                    // Each cell's markup is rendered recursively with this view's listener, colors
                    // and items list.
                    View cellLayout = FlexibleRichTextView.create(this.getContext(), cell, items, this.listener
                            , false, this.textColor, this.linkTextColor);

                    TableRow.LayoutParams cellParam = new TableRow.LayoutParams(colWidth, -2);
                    // 8388627 is Gravity.START combined with Gravity.CENTER_VERTICAL.
                    cellParam.gravity = 8388627;
                    cellLayout.setPadding(10, 10, 10, 10);
                    cellLayout.setLayoutParams(cellParam);
                    tr.addView(cellLayout);
                    if (this.showDividers) {
                        tr.addView(this.getVerticalDivider());
                    }
                }

                parent.addView(tr);
                if (this.showDividers) {
                    parent.addView(this.getHorizontalDivider());
                }
            }
            ++rowIndex;
        }

        return parent;
    }

    private Token currentToken() {
        return tokens.get(tokenIndex);
    }

    public int getTokenIndex() {
        return this.tokenIndex;
    }

    /**
     * Converts size in the given unit to pixels with the current display metrics; text views and
     * buttons built on the next render use it.
     */
    public void applyTextSize(int unit, float size) {
        textSize = TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Caps the width at maxWidth: when it is set and the spec's size differs from it, the layout
     * is measured with an AT_MOST maxWidth spec. Example: maxWidth 600 under an exact 1080 spec
     * measures at most 600 wide; an unspecified spec reads as 0 here, which also differs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.maxWidth != 0) {
            int width = getDefaultSize(0, widthMeasureSpec);
            if (width != this.maxWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Removes soft hyphens, applies each EmojiReplacer replacement with replaceAll, so keys act as
     * regular expressions, then runs EmojiReplacer.replace; the tokens and items are then
     * rendered, replacing any earlier children.
     */
    public void setRichText(String text, List<ItemEntry> items) {
        // drop soft hyphens before tokenizing
        String source = text.replace("\u00ad", "");
        for (Map.Entry entry : EmojiReplacer.getReplacements().entrySet()) {
            source = source.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }
        String converted = EmojiReplacer.replace(source);
        this.items = items;
        renderTokens(this.tokens = BbcodeTokenizer.tokenize(converted, items), items);
    }

    public void setAutoLinkEnabled(boolean autoLinkEnabled) {
        this.autoLinkEnabled = autoLinkEnabled;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    public void setFirstBaselineToTopHeight(int firstBaselineToTopHeight) {
        this.firstBaselineToTopHeight = firstBaselineToTopHeight;
    }

    public void setHighlightType(ViewStyle highlightType) {
        this.highlightType = highlightType;
    }

    public void setImgClickable(boolean imgClickable) {
        this.imgClickable = imgClickable;
    }

    public void setLastBaselineToBottomHeight(int lastBaselineToBottomHeight) {
        this.lastBaselineToBottomHeight = lastBaselineToBottomHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLinkClickable(boolean linkClickable) {
        this.linkClickable = linkClickable;
    }

    public void setLinkTextColor(int linkTextColor) {
        this.linkTextColor = linkTextColor;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Also overwrites the static defaultMaxWidth, which sizes images without explicit dimensions
     * in every instance, not only this one.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        defaultMaxWidth = maxWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setNeedHighLightMentionMe(boolean highLightMentionMe) {
        this.highlightMentionMe = highLightMentionMe;
    }

    public void setOnViewClickListener(OnRichTextClickListener listener) {
        this.listener = listener;
    }

    public void setQuoteViewId(int quoteViewId) {
        this.quoteViewId = quoteViewId;
    }

    /**
     * Disabling removes the root listeners that initViewState installed and makes the root
     * unclickable; children are only affected on the next render, and setting true again does not
     * reinstall the root listeners.
     */
    public void setRootViewClickEnabled(boolean rootViewClickEnabled) {
        this.rootViewClickEnabled = rootViewClickEnabled;
        if (!rootViewClickEnabled) {
            setOnClickListener(null);
            setClickable(false);
            setOnLongClickListener(null);
            setLongClickable(false);
        }
    }

    /**
     * Renders with a fresh empty list, so no attachments are appended.
     */
    public void setText(String message) {
        this.setRichText(message, new ArrayList());
    }

    public void setTextAppearance(int resId) {
        this.textAppearance = resId;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The value is taken as sp and converted to pixels.
     */
    public void setTextSize(float textSize) {
        this.applyTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    /**
     * Clears the children and rebuilds them: quote items are removed from the given items list
     * itself, the tokens are parsed from index 0 up to the EndToken, the remaining items are
     * appended as attachments, and each piece becomes a view.
     */
    public void renderTokens(List<Token> tokens, List<ItemEntry> items) {
        this.removeAllViews();
        this.items = items;
        this.tokens = tokens;

        for (Token token : tokens) {
            if (token instanceof QuoteToken) {
                this.items.remove(((QuoteToken) token).item);
            }
        }

        this.resetTokenIndex();
        List<Object> result = this.parseTokens(EndToken.class);
        if (this.showAttachments) {
            List<ItemEntry> items1 = this.items;
            if (items1 != null) {
                for (ItemEntry item : items1) {
                    this.addItem(result, createItemView(item));
                }
            }
        }

        if (result == null)
            return;
        // With more than one piece, one trailing newline is trimmed from each text and pieces left
        // empty are dropped; for example Hi plus a newline followed by an image shows Hi above the
        // image, while a lone piece is kept unchanged.
        boolean onlyMessage = result.size() == 1;

        for (Object view : result) {
            ItemTouchListener touchListener = null;
            if (!(view instanceof BbcodeText)) {
                this.addViewToLayout((View) view, null);
                continue;
            }

            BbcodeText textView = (BbcodeText) view;
            if (!onlyMessage) {
                if (textView.toString().endsWith("\n")) {
                    textView.replace(textView.length() - 1, textView.length(), "");
                }

                if (textView.length() == 0) {
                    continue;
                }
            }

            LinkTextView textView1 = new LinkTextView(this.context, this.highlightMentionMe, this.highlightType);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // cursor holds the gravity code when a center tag set it; addViewToLayout aligns the
            // text view by it.
            textView1.gravity = textView.cursor;
            textView1.setId(ViewIds.SF);

            // Applied after the text size but before the color, so an appearance's size wins while
            // this view's colors override the appearance's.
            if (this.textAppearance != 0) {
                TextViewCompat.setTextAppearance(textView1, this.textAppearance);
            }
            textView1.setTextColor(this.textColor);
            textView1.setLinkTextColor(this.linkTextColor);
            textView1.setLinksClickable(this.linkClickable);
            if (this.lineHeight != 0) {
                TextViewCompat.setLineHeight(textView1, UiUtils.dpToPx(this.getContext(), this.lineHeight));
            }
            if (firstBaselineToTopHeight != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    textView1.setFirstBaselineToTopHeight(UiUtils.dpToPx(this.getContext()
                            , firstBaselineToTopHeight));
                } else {
                    TextViewCompat.setFirstBaselineToTopHeight(textView1, UiUtils.dpToPx(this.getContext()
                            , firstBaselineToTopHeight));
                }
            }

            if (lastBaselineToBottomHeight != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    textView1.setLastBaselineToBottomHeight(UiUtils.dpToPx(this.getContext()
                            , lastBaselineToBottomHeight));
                } else {
                    TextViewCompat.setLastBaselineToBottomHeight(textView1, UiUtils.dpToPx(this.getContext()
                            , lastBaselineToBottomHeight));
                }
            }

            if (maxLines != 0) {
                textView1.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                textView1.setEllipsize(ellipsize);
            }
            // setBbcodeText also receives autoLinkEnabled; when it is true, LinkifyUtil then adds
            // further links to the finished view.
            textView1.setBbcodeText(textView, this.autoLinkEnabled);
            if (autoLinkEnabled) {
                LinkifyUtil.linkifyTextView(textView1);
            }

            if (maxWidth != 0) {
                textView1.setMaxWidth(maxWidth);
                textView1.setMinWidth(minWidth);
            }

            // Touch tracking is installed only with clickable links; addViewToLayout marks it
            // selected on a long press.
            if (this.linkClickable) {
                touchListener = new ItemTouchListener();
                textView1.setOnTouchListener(touchListener);
            }

            this.addViewToLayout(textView1, touchListener);
        }
    }

    /**
     * Callbacks for the interactions this view forwards; onViewLongClick's result becomes the
     * long-click result of each child.
     */
    public interface OnRichTextClickListener {
        void onButtonClick(View view);

        void onViewClick(View view);

        boolean onViewLongClick(View view);

        void onSpanClick(ItemEntry item);

        void onImageClick(ImageView imageView);
    }
}
