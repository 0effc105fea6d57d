/*
 * Draws a 3x3 grid of dots and lets the user drag across them to build a pattern, encoded as the
 * digits 0–8 of the cells touched, in order. Cells are laid out on the first draw from the canvas
 * clip bounds. A touch-down starts a fresh pattern; each move adds cells, including a skipped
 * middle cell on a straight row or column, records line segments and updates a trailing line to
 * the finger; touch-up validates. A pattern of fewer than three cells reports error 1. Otherwise
 * the encoded string, hashed with SHA-256/Base64 when setPattern asked for it, is compared with
 * the stored string, and the view reports completion or error 2 and turns the lines red. With no
 * comparison string set, any pattern of three or more cells completes.
 */
package in.lantalor.weltelio.views.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import in.weltelio.R;
import in.lantalor.weltelio.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatternLockView extends View {
    /**
     * The six triples are the three columns and the three rows, with no diagonals; the middle
     * entry is the cell passed over when jumping between the two ends, so a move from 0 to 6
     * inserts 3.
     */
    private static final int[][] lines = {
            {0, 3, 6},
            {0, 1, 2},
            {2, 5, 8},
            {6, 7, 8},
            {3, 4, 5},
            {1, 4, 7}
    };
    /**
     * Finished segments between the centers of consecutive selected cells; currentLine is the
     * trailing segment from the last cell to the finger.
     */
    private ArrayList<LineSegment> pathLines;
    /**
     * Null until the first onDraw, so hit tests return null before the view has been drawn.
     */
    private ArrayList<Cell> cells;
    /**
     * Selection order defines the encoded pattern.
     */
    private ArrayList<Cell> selectedCells;
    private LineSegment currentLine;
    private Paint cellPaint;
    private Paint selectedPaint;
    private Paint linePaint;
    private PatternListener patternListener;
    private String patternToCompare;
    private boolean hashPattern;
    /**
     * Read by drawPath to pick red lines; set on a mismatch and cleared by clearPattern.
     */
    private boolean error;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        selectedCells = new ArrayList<>();
        pathLines = new ArrayList<>();
        // A no-op listener stands in until setPatternListener is called, so callbacks need no null
        // checks unless null is passed in.
        patternListener = new EmptyPatternListener();
        initPaints();
        invalidate();
    }

    private class LineSegment {
        int startX;
        int startY;
        int endX;
        int endY;
    }

    /**
     * The index is the row-major position 0–8; bounds serve hit testing, and their center is where
     * the dot and line ends are drawn.
     */
    private class Cell {
        Rect bounds;
        int index;
        boolean selected = false;

        public Cell(int cellNum, int left, int top, int right, int bottom) {
            bounds = new Rect(left, top, right, bottom);
            this.index = cellNum;
        }
    }

    /**
     * Returns the indices of the selected cells (of a 3x3 grid), concatenated
     * in the order in which they were selected.
     * E.g. 0125
     *
     * @return The pattern as string
     */
    public String getEncodedPattern() {
        StringBuilder builder = new StringBuilder();
        // An empty selection encodes as "".
        if (selectedCells != null && !selectedCells.isEmpty()) {
            for (Cell cell : selectedCells) {
                builder.append(cell.index);
            }
        }
        return builder.toString();
    }

    public PatternListener getPatternListener() {
        return patternListener;
    }

    public void setPatternListener(PatternListener patternListener) {
        this.patternListener = patternListener;
    }

    public String getPatternToCompare() {
        return patternToCompare;
    }

    /**
     * When encodedString is true, the stored value is compared against the hash of the drawn
     * digits rather than the digits themselves.
     */
    public void setPattern(String pattern, boolean encodedString) {
        this.patternToCompare = pattern;
        hashPattern = encodedString;
    }

    public boolean isError() {
        return error;
    }

    public void setIsError(boolean error) {
        this.error = error;
    }

    private void initPaints() {
        cellPaint = new Paint();
        cellPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        cellPaint.setAntiAlias(true);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.BEVEL);
        linePaint.setStrokeWidth(20.0f);
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        selectedPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumWidth = getSuggestedMinimumWidth();
        int minimumHeight = getSuggestedMinimumHeight();
        int measuredWidth = measureDimension(minimumWidth, widthMeasureSpec);
        int measuredHeight = measureDimension(minimumHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * UNSPECIFIED uses the suggested minimum, EXACTLY and unknown modes use the spec size, and
     * AT_MOST takes the larger of the two: with a limit of 500 and a minimum of 0, the result is
     * 500.
     */
    private int measureDimension(int preferredSize, int measureSpec) {
        int result;
        int size = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                result = preferredSize;
                break;

            case MeasureSpec.AT_MOST:
                // Take the larger of the spec size and the preferred size.
                result = Math.max(size, preferredSize);
                break;

            case MeasureSpec.EXACTLY:
                result = size;
                break;

            default:
                result = size;
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = true;
        // A disabled view still consumes events by returning true but ignores them.
        if (!isEnabled()) {
            return handled;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(motionEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(motionEvent);
                break;

            case MotionEvent.ACTION_UP:
                handleUp(motionEvent);
                break;

            default:
                // Other actions, ACTION_CANCEL included, return false and leave the pattern
                // unchanged.
                handled = false;
        }
        return handled;
    }

    private void handleDown(MotionEvent motionEvent) {
        // Each press wipes the previous pattern and its error state.
        clearPattern();
        Cell cell = getCellAt(motionEvent.getX(), motionEvent.getY());
        // A press outside every cell selects nothing, and handleMove then returns early for the
        // whole gesture because selectedCells stays empty.
        if (cell != null) {
            cell.selected = true;
            selectedCells.add(cell);
        }
        patternListener.onPatternStart();
        invalidate();
    }

    /**
     * Reset the view, which will be invalidated and redrawn.
     */
    public void clearPattern() {
        selectedCells.clear();
        pathLines.clear();
        currentLine = null;
        setIsError(false);
        invalidate();
    }

    private void handleMove(MotionEvent motionEvent) {
        if (selectedCells.isEmpty()) {
            return;
        }
        Cell lastCell = selectedCells.get(selectedCells.size() - 1);
        Cell cell = null;

        // Get the nearest cell
        if ((cell = getNearestCell(motionEvent.getX(), motionEvent.getY())) != null) {
            // A cell already in the pattern does not start a new connection.
            if (!selectedCells.contains(cell)) {
                connectCells(getCellsBetween(cell));
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
        // lastCell was read before connectCells, so on the move that adds a cell the trailing line
        // still starts at the previous cell; the next move starts it at the new one.
        currentLine = new LineSegment();
        currentLine.startX = lastCell.bounds.centerX();
        currentLine.startY = lastCell.bounds.centerY();
        currentLine.endX = (int) motionEvent.getX();
        currentLine.endY = (int) motionEvent.getY();
        invalidate();
    }

    /**
     * Chains segments from the current last cell through each given cell and appends each one to
     * selectedCells. With last cell 0 and cells [3, 6], it adds segments 0→3 and 3→6; the open
     * segment left after the loop is discarded.
     */
    private void connectCells(List<Cell> betweenCells) {
        Cell lastCell = selectedCells.get(selectedCells.size() - 1);
        LineSegment segment = new LineSegment();
        segment.startX = lastCell.bounds.centerX();
        segment.startY = lastCell.bounds.centerY();
        for (Cell cell : betweenCells) {
            segment.endX = cell.bounds.centerX();
            segment.endY = cell.bounds.centerY();
            pathLines.add(segment);
            segment = new LineSegment();
            segment.startX = cell.bounds.centerX();
            segment.startY = cell.bounds.centerY();
            selectedCells.add(cell);
        }
    }

    /**
     * Returns the skipped middle cell, if any, followed by the target. cells.get(middle) works
     * because layoutCells adds the cells in index order, so list position equals index.
     */
    private List<Cell> getCellsBetween(Cell cell) {
        ArrayList<Cell> betweenCell = new ArrayList<>();

        if (!selectedCells.isEmpty()) {
            Cell lastCell = selectedCells.get(selectedCells.size() - 1);
            for (int i = 0; i < lines.length; i++) {
                if ((cell.index == lines[i][0] && lastCell.index == lines[i][2]) ||
                        (cell.index == lines[i][2] && lastCell.index == lines[i][0])) {
                    betweenCell.add(cells.get(lines[i][1]));
                }
            }
        }
        betweenCell.add(cell);
        return betweenCell;
    }

    private void handleUp(MotionEvent motionEvent) {
        // Too short a pattern reports reason 1 without setting the red error state.
        if (selectedCells == null || selectedCells.size() < 3) {
            patternListener.onPatternError(1);
        } else {
            // Validate with compare pattern if present
            if (!TextUtils.isEmpty(patternToCompare)) {
                String encodedPattern = getEncodedPattern();
                if (hashPattern) {
                    encodedPattern = GeneralUtils.hashSha256Base64(encodedPattern);
                }
                // TextUtils.equals compares the stored string with the digits, or with their hash
                // when hashPattern is set.
                if (TextUtils.equals(patternToCompare, encodedPattern)) {
                    patternListener.onPatternComplete(encodedPattern);
                } else {
                    setIsError(true);
                    patternListener.onPatternError(2);
                }
            } else {
                patternListener.onPatternComplete(getEncodedPattern());
            }
        }
        // Only the trailing line is cleared; the selection and path stay drawn until the next
        // press or clearPattern.
        currentLine = null;

        // Update the view to show the new lines
        invalidate();
        getEncodedPattern();
    }

    /**
     * Get the cell whose bounds contain the specified coordinates, if any.
     *
     * @param x x coordinate in display pixels
     * @param y y coordinate in display pixels
     * @return the cell or null.
     */
    private Cell getCellAt(float x, float y) {
        // Rect.contains includes the left and top edges and excludes the right and bottom, so a
        // shared border belongs to the cell to the right or below.
        if (cells != null) {
            Iterator<Cell> iterator = cells.iterator();
            while (iterator.hasNext()) {
                Cell cell = iterator.next();
                if (cell.bounds.contains((int) x, (int) y)) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Get the first cell whose center lies within 60 pixels of the specified
     * coordinates on both axes, if any.
     *
     * @param x x coordinate in display pixels
     * @param y y coordinate in display pixels
     * @return the cell or null.
     */
    private Cell getNearestCell(float x, float y) {
        if (cells != null) {
            for (Cell cell : cells) {
                if (Math.abs(cell.bounds.centerX() - x) < 60 &&
                        Math.abs(cell.bounds.centerY() - y) < 60) {
                    return cell;
                }
            }
        }
        return null;
    }

    /* Draw the view and any associated paths */

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells are computed once from the first clip bounds; later draws reuse them even if the
        // view is resized.
        if (cells == null || cells.isEmpty()) {
            layoutCells(canvas.getClipBounds());
        }
        drawCells(canvas);
        drawPath(canvas);
    }

    /**
     * Splits the bounds into thirds. For 900x600, the columns end at 300, 600 and 900 and the rows
     * at 200, 400 and 600, so cell 4 spans (300,200)-(600,400) with its center at (450,300).
     */
    private void layoutCells(Rect bounds) {
        cells = new ArrayList<>();
        int col1 = bounds.width() / 3;
        int col2 = (int) (bounds.width() * 0.6666667f);
        int col3 = bounds.width();

        int row1 = bounds.height() / 3;
        int row2 = (int) (bounds.height() * 0.6666667f);
        cells.add(new Cell(0, bounds.left, bounds.top, col1, row1));
        cells.add(new Cell(1, col1, bounds.top, col2, row1));
        cells.add(new Cell(2, col2, bounds.top, col3, row1));
        cells.add(new Cell(3, bounds.left, row1, col1, row2));
        cells.add(new Cell(4, col1, row1, col2, row2));
        cells.add(new Cell(5, col2, row1, col3, row2));
        cells.add(new Cell(6, bounds.left, row2, col1, bounds.height()));
        cells.add(new Cell(7, col1, row2, col2, bounds.height()));
        cells.add(new Cell(8, col2, row2, col3, bounds.height()));

    }

    /**
     * Every cell gets a filled dot of radius 20; selected cells also get a ring of radius 30,
     * because selectedPaint uses stroke style.
     */
    private void drawCells(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        for (Cell cell : cells) {
            canvas.drawCircle(cell.bounds.centerX(), cell.bounds.centerY(), 20, cellPaint);
        }
        for (Cell cell : selectedCells) {
            canvas.drawCircle(cell.bounds.centerX(), cell.bounds.centerY(), 30, selectedPaint);
        }
    }

    private void drawPath(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // The color is set on every draw, so clearing the error state restores the normal color on
        // the next frame.
        if (isError()) {
            linePaint.setColor(Color.RED);
        } else {
            linePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        for (LineSegment segment : pathLines) {
            canvas.drawLine(segment.startX, segment.startY, segment.endX, segment.endY, linePaint);
        }
        if (currentLine != null) {
            canvas.drawLine(currentLine.startX, currentLine.startY, currentLine.endX, currentLine.endY, linePaint);
        }
    }

    /**
     * handleUp calls onPatternError with reason 1 for fewer than three cells and reason 2 for a
     * mismatch with the stored pattern.
     */
    public interface PatternListener {
        void onPatternStart();

        void onPatternError(int reason);

        void onPatternComplete(String pattern);
    }

    /**
     * Null implementation of pattern listener
     */
    private class EmptyPatternListener implements PatternListener {
        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternComplete(String pattern) {

        }


        @Override
        public void onPatternError(int reason) {

        }


    }
}
