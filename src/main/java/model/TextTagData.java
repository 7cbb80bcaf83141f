package model;

import android.graphics.Typeface;

/**
 * The text style of a text annotation, as the text element hands it to the style bar and takes it
 * back: colours, weight, slant, font and alignment.
 */
public class TextTagData {
    public Integer fillColor;
    public Integer strokeColor;
    public boolean bold;
    public boolean italic;
    public String fontFamily;
    public float fontSize;
    public String textAlign;
    public float strokeWidth;

    /**
     * The typeface of fontFamily (the default family when it is null) in this weight and slant.
     */
    public Typeface toTypeface() {
        int style = Typeface.NORMAL;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }
        return Typeface.create(fontFamily, style);
    }
}
