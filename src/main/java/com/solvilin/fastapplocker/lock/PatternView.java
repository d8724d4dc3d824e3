package com.solvilin.fastapplocker.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.applock.applockmaster.appsecurity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of size x size cells for the pattern lock. A cell is chosen when the finger enters its hit
 * circle; cells on the straight line between two chosen cells are chosen with them.
 */
public class PatternView extends View {

    // Colour of the chosen cells and the path for each pattern style (0..3)
    private static final int[] STYLE_COLORS = {R.color.pattern_style_0, R.color.pattern_style_1, R.color.pattern_style_2, R.color.pattern_style_3};

    private final List<PatternCell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int[] styleColors = new int[STYLE_COLORS.length];
    private final int cellColor, wrongColor;
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };
    private PatternListener listener;
    private PatternDisplayMode displayMode = PatternDisplayMode.Correct;
    private int size = 3;
    private int style;
    private boolean invisibleMode, tactileFeedback, inputEnabled, drawing;
    private float touchX, touchY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (int i = 0; i < styleColors.length; i++) {
            styleColors[i] = getResources().getColor(STYLE_COLORS[i]);
        }
        cellColor = getResources().getColor(R.color.pattern_cell);
        wrongColor = getResources().getColor(R.color.lock_wrong);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setPatternStyle(int style) {
        this.style = style;
        invalidate();
    }

    /** In invisible mode neither the path nor the chosen cells are drawn. */
    public void setInvisibleMode(boolean invisibleMode) {
        this.invisibleMode = invisibleMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setDisplayMode(PatternDisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /** Touches draw a pattern only after this. */
    public void enableInput() {
        inputEnabled = true;
    }

    /**
     * The pattern as one char per cell in the order drawn: '1' + row * size + column, so a 3x3
     * grid reads like a keypad and the length is the number of cells. "" when nothing is drawn.
     */
    public String getPatternString() {
        StringBuilder string = new StringBuilder();
        for (PatternCell cell : pattern) {
            string.append((char) ('1' + cell.row * size + cell.column));
        }
        return string.toString();
    }

    /** Clears the grid and, if a pattern was there, reports it cleared. */
    public void clearPattern() {
        boolean hadCells = !pattern.isEmpty();
        markComplete();
        if (hadCells && listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long delayMillis) {
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, delayMillis);
    }

    /** The drawn pattern has been taken: clears the grid for the next one without reporting a clear. */
    public void markComplete() {
        removeCallbacks(clearRunnable);
        pattern.clear();
        invalidate();
    }

    public void release() {
        removeCallbacks(clearRunnable);
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                // fall through: the touch point may already hit a cell
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drawing = false;
                invalidate();
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                return true;
        }
        return false;
    }

    private void addCellAt(float x, float y) {
        float radius = cellSize() * 0.35f;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) < radius) {
                    addCell(row, column);
                }
            }
        }
    }

    private void addCell(int row, int column) {
        if (isChosen(row, column)) return;

        if (pattern.isEmpty()) {
            if (listener != null) {
                listener.onPatternStarted();
            }
        } else {
            // Cells on the straight line from the last chosen cell are chosen first, in order
            PatternCell last = pattern.get(pattern.size() - 1);
            int dRow = row - last.row;
            int dColumn = column - last.column;
            int steps = gcd(Math.abs(dRow), Math.abs(dColumn));
            for (int i = 1; i < steps; i++) {
                int betweenRow = last.row + dRow / steps * i;
                int betweenColumn = last.column + dColumn / steps * i;
                if (!isChosen(betweenRow, betweenColumn)) {
                    pattern.add(new PatternCell(betweenRow, betweenColumn));
                }
            }
        }
        pattern.add(new PatternCell(row, column));

        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            listener.onPatternProgress(new ArrayList<>(pattern));
        }
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private boolean isChosen(int row, int column) {
        for (PatternCell cell : pattern) {
            if (cell.row == row && cell.column == column) return true;
        }
        return false;
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / (float) size;
    }

    private float centerX(int column) {
        return (getWidth() - cellSize() * size) / 2 + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return (getHeight() - cellSize() * size) / 2 + cellSize() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        int color = displayMode == PatternDisplayMode.Wrong ? wrongColor : styleColors[style];

        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boolean chosen = !invisibleMode && isChosen(row, column);
                paint.setColor(chosen ? color : cellColor);
                canvas.drawCircle(centerX(column), centerY(row), cell * (chosen ? 0.2f : 0.1f), paint);
            }
        }
        if (invisibleMode || pattern.isEmpty()) return;

        path.rewind();
        for (int i = 0; i < pattern.size(); i++) {
            PatternCell chosen = pattern.get(i);
            if (i == 0) {
                path.moveTo(centerX(chosen.column), centerY(chosen.row));
            } else {
                path.lineTo(centerX(chosen.column), centerY(chosen.row));
            }
        }
        if (drawing) {
            path.lineTo(touchX, touchY);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cell * 0.08f);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    public enum PatternDisplayMode {
        Correct, Wrong
    }

    public static class PatternCell {
        public final int row;
        public final int column;

        public PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface PatternListener {
        /** The first cell of a pattern was chosen. */
        void onPatternStarted();

        /** A drawn pattern was cleared from the grid. */
        void onPatternCleared();

        void onPatternProgress(List<PatternCell> cells);

        /** The finger was lifted with at least one cell chosen. */
        void onPatternDetected(List<PatternCell> pattern);
    }
}
