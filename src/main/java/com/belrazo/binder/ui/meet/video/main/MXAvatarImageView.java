/*
 * Draws a participant's label as centred white text over the image, with the text size scaled to
 * the view's width; setRoster builds that label from a ParticipantState and redraws.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.StringRes;
import meet.video.state.ParticipantState;

public class MXAvatarImageView extends AppCompatImageView {
    private String displayName;
    private TextPaint textPaint;
    /**
     * Shared by every instance; style 0 is Typeface.NORMAL.
     */
    private static Typeface avatarTypeface = Typeface.create("sans-serif-medium", 0);

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(avatarTypeface);
        float density = getResources().getDisplayMetrics().density;
        // This starting size is replaced on every draw by the size derived from the width.
        textPaint.setTextSize(9 * density);
        displayName = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = getWidth() / 2;
        // Text grows with the view at 9 px per 160 px of width, so a 320 px wide view draws 18 px
        // text.
        textPaint.setTextSize(9.0f * (getWidth() / 160f));
        // Subtracting the mean of descent and ascent centres the glyphs vertically on the view's
        // middle.
        int textY = (int) (getHeight() / 2.0f - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
        // The label is cut with an end ellipsis to the width minus 10 px so it stays inside the
        // edges.
        canvas.drawText(
                TextUtils.ellipsize(displayName, textPaint, getWidth() - 10, TextUtils.TruncateAt.END).toString(),
                x, textY,
                textPaint);
    }

    /**
     * With video, a presenter gets the presenter label appended and anyone else is wrapped by the
     * video name format. Without video, only a presenter is reformatted and others keep the bare
     * name. Both formatted forms start with a space.
     */
    public void setRoster(ParticipantState roster) {
        displayName = roster.getDisplayName();
        if (roster.hasVideo()) {
            if (roster.isPresenter()) {
                displayName += " " + getContext().getString(StringRes.video_presenter_label);
            } else {
                displayName = " " + getContext().getString(StringRes.video_name_format, displayName);
            }
        } else {
            if (roster.isPresenter()) {
                displayName = " " + getContext().getString(StringRes.presenter_name_format, displayName);
            }
        }
        invalidate();
    }
}
