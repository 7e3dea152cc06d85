/*
 * Stand-in for CircleProgressView (at.grabner.circleprogress), which no registry here serves:
 * only the members the app calls, safe to call from any thread. It keeps what is set on it and draws a plain ring, filled to
 * value/100 in the bar colour, with the text (or the value) in the middle.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value;
    private int barColor = Color.GRAY;
    private String text = "";
    private TextMode textMode = TextMode.PERCENT;
    private boolean spinning;
    private boolean showTextWhileSpinning;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void spin() { spinning = true; postInvalidate(); }
    public void stopSpinning() { spinning = false; postInvalidate(); }
    public boolean isSpinning() { return spinning; }
    public void setShowTextWhileSpinning(boolean show) { showTextWhileSpinning = show; }

    public float getValue() { return value; }
    public void setValue(float value) { this.value = value; postInvalidate(); }
    public int getBarColor() { return barColor; }
    public void setBarColor(int color) { barColor = color; postInvalidate(); }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; postInvalidate(); }
    public TextMode getTextMode() { return textMode; }
    public void setTextMode(TextMode mode) { textMode = mode; postInvalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(4f, getWidth() / 10f);
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(barColor);
        // A spinning view draws a still quarter arc here, while the library animates its spinning
        // bar.
        canvas.drawArc(ring, -90, spinning ? 90 : 360 * value / 100f, false, paint);
        if (spinning && !showTextWhileSpinning) return;
        String label = textMode == TextMode.TEXT ? text : Math.round(value) + (textMode == TextMode.PERCENT ? "%" : "");
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3f, paint);
    }
}
