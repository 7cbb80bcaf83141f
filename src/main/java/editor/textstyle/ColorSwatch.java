/*
 * Draws a single rounded square in filledColor, with an outline in strokeColor while selected;
 * each setter calls invalidate so the next draw picks up the change.
 */
package editor.textstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ColorSwatch extends View  {

    private int filledColor;
    /**
     * Default outline color until setStrokeColor replaces it; initPaints copies it into
     * strokePaint once.
     */
    private int strokeColor = 0xff00ffff;
    private boolean selected;

    private Paint fillPaint = new Paint();
    private RectF rect = new RectF();
    private Paint strokePaint = new Paint();

    public ColorSwatch(Context context)
    {
        super(context);

        initPaints();
    }

    private void initPaints()
    {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10);
        strokePaint.setColor(strokeColor);
    }


    public int getFilledColor() {
        return filledColor;
    }

    @Override
    protected void onDraw(final Canvas c)
    {
        super.onDraw(c);

        int width = getWidth();
        int height = getHeight();

        // The square's side is the smaller of width and height and sits at the top-left, so an 80
        // by 56 view draws a 56 by 56 square and leaves 24 pixels unused on the right.
        if (width > height)
        {
            width = height;
        }
        else if (width < height) {
            height = width;
        }
        else {
            int temp = width;
            width = height;
            height = temp;
        }

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(filledColor);
        fillPaint.setStyle(Paint.Style.FILL);

        rect.set(0, 0, width, height);

        c.drawRoundRect(rect, 15, 15, fillPaint);

        // The 10-pixel stroke uses the same rect and corner radius 15 as the fill and is drawn
        // over it.
        if (selected) {
            c.drawRoundRect(rect, 15, 15, strokePaint);
        }
    }

    public void setFilledColor(int filledColor) {
        this.filledColor = filledColor;

        invalidate();
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        invalidate();
    }

    public void setStrokeColor(int color)
    {
        strokeColor = color;
        strokePaint.setColor(strokeColor);
        invalidate();
    }
}
