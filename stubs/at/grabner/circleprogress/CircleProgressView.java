/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (the library is served by no
 * registry): a small busy indicator with only the members CycleTrackMain uses. It draws a rim
 * circle, an arc that turns while spinning and its text (with an optional unit) in the colours set.
 * Written from the app's calls, not from the library.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final float DEGREES_PER_MS = 0.36f; // one turn a second
    private static final float ARC_DEGREES = 90f;
    /**
     * The unit text is fixed in this stub, unlike the library's view, where setUnit sets it.
     */
    private static final String UNIT = "%";

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    private int barColor = 0xff3f51b5;
    private int rimColor = 0xffd0d0d0;
    private int textColor = Color.BLACK;
    private int unitColor = Color.GRAY;
    private int spinBarColor = 0xff3f51b5;
    private String text = "";
    private TextMode textMode = TextMode.TEXT;
    private boolean showTextWhileSpinning = false;
    private boolean unitVisible = true;
    private boolean spinning = false;
    private long spinStart = 0L;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void spin() {
        if (!spinning) {
            spinning = true;
            spinStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public void setShowTextWhileSpinning(boolean show) {
        showTextWhileSpinning = show;
        invalidate();
    }

    public void setTextMode(TextMode mode) {
        textMode = mode;
        invalidate();
    }

    public void setUnitVisible(boolean visible) {
        unitVisible = visible;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public int getUnitColor() {
        return unitColor;
    }

    public void setUnitColor(int color) {
        unitColor = color;
        invalidate();
    }

    public int getSpinBarColor() {
        return spinBarColor;
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) return;
        float stroke = Math.max(2f, size / 12f);
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (size - stroke) / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, rimPaint);

        // Nothing but the rim is drawn when the view is not spinning, since this stub holds no
        // value; the library's view draws its value as a bar.
        if (spinning) {
            // The arc's tail is drawn in the bar colour and its leading half in the spin colour.
            float start = ((SystemClock.uptimeMillis() - spinStart) * DEGREES_PER_MS) % 360f - 90f;
            barPaint.setStrokeWidth(stroke);
            barPaint.setColor(barColor);
            canvas.drawArc(circle, start, ARC_DEGREES / 2f, false, barPaint);
            barPaint.setColor(spinBarColor);
            canvas.drawArc(circle, start + ARC_DEGREES / 2f, ARC_DEGREES / 2f, false, barPaint);
        }

        if (textMode == TextMode.TEXT && (!spinning || showTextWhileSpinning)) {
            drawText(canvas, cx, cy, 2f * (radius - stroke) * 0.85f);
        }

        if (spinning && getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }

    /** The text, followed by the unit when visible, centred and shrunk to fit maxWidth. */
    private void drawText(Canvas canvas, float cx, float cy, float maxWidth) {
        String unit = unitVisible ? UNIT : "";
        if (text.isEmpty() && unit.isEmpty() || maxWidth <= 0) return;
        float textSize = maxWidth / 3f;
        textPaint.setTextSize(textSize);
        float total = textPaint.measureText(text) + textPaint.measureText(unit);
        if (total > maxWidth) {
            textSize *= maxWidth / total;
            textPaint.setTextSize(textSize);
        }
        float textWidth = textPaint.measureText(text);
        float unitWidth = textPaint.measureText(unit);
        float left = cx - (textWidth + unitWidth) / 2f;
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        textPaint.setColor(textColor);
        canvas.drawText(text, left + textWidth / 2f, baseline, textPaint);
        if (!unit.isEmpty()) {
            textPaint.setColor(unitColor);
            canvas.drawText(unit, left + textWidth + unitWidth / 2f, baseline, textPaint);
        }
    }
}
