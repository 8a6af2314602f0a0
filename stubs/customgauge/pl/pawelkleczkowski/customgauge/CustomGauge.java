// Stand-in for pl.pawelkleczkowski.customgauge.CustomGauge (the CustomGauge library, which no registry serves):
// an arc gauge whose value, between a start and an end value, fills the arc from its start colour to its end colour.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import garnelia.freesafev2.R;

public class CustomGauge extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();

    private int startValue;
    private int endValue;
    private int value;
    private int strokeColor;
    private int pointStartColor;
    private int pointEndColor;
    private float strokeWidth;
    private float startAngle;
    private float sweepAngle;

    public CustomGauge(Context context) {
        this(context, null);
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomGauge);
        // Only these attributes are read here. The library's point-size and divider attributes
        // have no effect in this stub, which always fills the arc up to the value.
        startValue = a.getInt(R.styleable.CustomGauge_gaugeStartValue, 0);
        endValue = a.getInt(R.styleable.CustomGauge_gaugeEndValue, 1000);
        strokeColor = a.getColor(R.styleable.CustomGauge_gaugeStrokeColor, Color.LTGRAY);
        pointStartColor = a.getColor(R.styleable.CustomGauge_gaugePointStartColor, Color.BLUE);
        pointEndColor = a.getColor(R.styleable.CustomGauge_gaugePointEndColor, Color.BLUE);
        strokeWidth = a.getDimension(R.styleable.CustomGauge_gaugeStrokeWidth, 10 * getResources().getDisplayMetrics().density);
        startAngle = a.getFloat(R.styleable.CustomGauge_gaugeStartAngle, 135);
        sweepAngle = a.getFloat(R.styleable.CustomGauge_gaugeSweepAngle, 270);
        a.recycle();
        value = startValue;
        paint.setStyle(Paint.Style.STROKE);
    }

    public int getValue() {
        return value;
    }

    // Also the "value" property that ObjectAnimator animates
    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setPointStartColor(int color) {
        pointStartColor = color;
        invalidate();
    }

    public void setPointEndColor(int color) {
        pointEndColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(width, height) - strokeWidth) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(strokeWidth);

        // Background arc
        paint.setShader(null);
        paint.setColor(strokeColor);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);

        // Value arc, from the start colour to the end colour
        float fraction = endValue == startValue ? 0 : (float) (value - startValue) / (endValue - startValue);
        fraction = Math.max(0, Math.min(1, fraction));
        if (fraction > 0) {
            SweepGradient gradient = new SweepGradient(cx, cy, new int[]{pointStartColor, pointEndColor},
                    new float[]{0, sweepAngle * fraction / 360});
            matrix.setRotate(startAngle, cx, cy);
            gradient.setLocalMatrix(matrix);
            paint.setShader(gradient);
            canvas.drawArc(rect, startAngle, sweepAngle * fraction, false, paint);
        }
    }
}
