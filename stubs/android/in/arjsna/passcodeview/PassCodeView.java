// Stand-in for in.arjsna.passcodeview.PassCodeView (not served by any registry): a 4-digit passcode
// entry drawn as a row of dots above a keypad (1-9, 0 and a delete key). Each typed or deleted digit
// is reported to the TextChangeListener; setError(true) clears the entry and shows the dots in red
// until the next key.
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PassCodeView extends View {
    private static final int DIGIT_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final StringBuilder text = new StringBuilder();
    private TextChangeListener listener;
    private boolean error;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyPaint.setColor(Color.BLACK);
        keyPaint.setTextAlign(Paint.Align.CENTER);
        dotPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public String getPassCodeText() {
        return text.toString();
    }

    /** Clears the entry (without telling the listener). */
    public void reset() {
        text.setLength(0);
        error = false;
        invalidate();
    }

    public void setError(boolean error) {
        this.error = error;
        if (error) {
            text.setLength(0);
        }
        invalidate();
    }

    public void setKeyTextColor(int color) {
        keyPaint.setColor(color);
        invalidate();
    }

    public void setTypeFace(Typeface typeface) {
        keyPaint.setTypeface(typeface);
        invalidate();
    }

    /** Types one digit (0-9), as a tap on its key does. */
    public void appendDigit(int digit) {
        if (text.length() < DIGIT_LENGTH) {
            text.append(digit);
            changed();
        }
    }

    private void deleteDigit() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
            changed();
        }
    }

    private void changed() {
        error = false;
        invalidate();
        if (listener != null) {
            listener.onTextChanged(text.toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (280 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 5 / 4, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        float rowHeight = getHeight() / 5f;
        int row = (int) (event.getY() / rowHeight) - 1;
        int column = (int) (event.getX() / (getWidth() / 3f));
        if (row < 0 || row > 3 || column < 0 || column > 2) {
            return true;
        }
        String key = KEYS[row * 3 + column];
        if (key.equals("\u232B")) {
            deleteDigit();
        } else if (!key.isEmpty()) {
            appendDigit(Integer.parseInt(key));
        }
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getHeight() / 5f;
        float columnWidth = getWidth() / 3f;
        float radius = rowHeight / 8f;

        dotPaint.setColor(error ? Color.RED : keyPaint.getColor());
        float dotSpacing = getWidth() / (DIGIT_LENGTH + 1f);
        for (int i = 0; i < DIGIT_LENGTH; i++) {
            dotPaint.setStyle(i < text.length() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(dotSpacing * (i + 1), rowHeight / 2f, radius, dotPaint);
        }

        keyPaint.setTextSize(rowHeight * 0.4f);
        float textOffset = (keyPaint.descent() + keyPaint.ascent()) / 2f;
        for (int i = 0; i < KEYS.length; i++) {
            float x = columnWidth * (i % 3) + columnWidth / 2f;
            float y = rowHeight * (i / 3 + 1) + rowHeight / 2f - textOffset;
            canvas.drawText(KEYS[i], x, y, keyPaint);
        }
    }
}
