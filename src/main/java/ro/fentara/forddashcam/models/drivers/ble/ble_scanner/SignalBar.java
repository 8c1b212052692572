package ro.fentara.forddashcam.models.drivers.ble.ble_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Signal strength as four bars of rising height, filled from the left by RSSI level. An unknown
 * RSSI leaves every bar grey; filled bars are blue for a paired device and dark grey otherwise.
 */
public class SignalBar extends View {

    private static final int BARS = 4;
    /**
     * The lowest RSSI (dBm) that fills 1, 2, 3 and 4 bars.
     */
    private static final int[] LEVEL_RSSI = {-90, -80, -70, -60};
    private static final int COLOR_EMPTY = Color.rgb(0xCC, 0xCC, 0xCC);
    private static final int COLOR_PAIRED = Color.rgb(0x10, 0x3E, 0x8C);
    private static final int COLOR_UNPAIRED = Color.rgb(0x55, 0x55, 0x55);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean rssiUnknown = true;
    private boolean paired;
    private int rssi;

    public SignalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(boolean rssiUnknown, boolean paired) {
        this.rssiUnknown = rssiUnknown;
        this.paired = paired;
        invalidate();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        invalidate();
    }

    private int filledBars() {
        if (rssiUnknown) {
            return 0;
        }
        int filled = 0;
        for (int level : LEVEL_RSSI) {
            if (rssi >= level) {
                filled++;
            }
        }
        return filled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = bottom - getPaddingTop();
        // Bars and the gaps between them share the width: each gap is half a bar wide.
        float barWidth = width / (BARS + (BARS - 1) * 0.5f);
        int filled = filledBars();
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < filled ? (paired ? COLOR_PAIRED : COLOR_UNPAIRED) : COLOR_EMPTY);
            float x = left + i * barWidth * 1.5f;
            float top = bottom - height * (i + 1) / BARS;
            canvas.drawRect(x, top, x + barWidth, bottom, paint);
        }
    }
}
