/*
 * Custom view that draws an isosceles triangle pointing north, south, east or west inside a box of
 * base length by height. The attribute constructor reads size, direction, colors and stroke
 * settings. init then builds three paints and three paths once: the main triangle, a secondary
 * fill covering the rest of the box, and an outline that can leave out the base. onDraw only
 * replays those paths, so later changes are limited to the protected color setters, which repaint
 * through invalidate.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class IsoscelesTriangle extends View {

    /**
     * Built once in init from constructor values. Nothing here rebuilds them, so size and
     * direction are fixed after construction.
     */
    Path mainTrianglePath;
    Path secondaryTrianglesPath;
    Path strokePath;

    Paint mainTrianglePaint;
    Paint secondaryTrianglesPaint;
    Paint strokePaint;

    /**
     * Coordinates are pixels from the view's top-left corner. x runs 0..mBaseLength and y runs
     * 0..mHeight for every direction, so for EAST and WEST the base is the vertical side of length
     * mHeight.
     */
    private int mBaseLength;
    private int mHeight;
    private int mDirection;
    private int mMainFillColor;
    private int mSecondaryFillColor;
    private int mStrokeWidth;
    private int mStrokeColor;
    private boolean mSkipStrokeBase;

    /**
     * Direction attribute values. Only these four are handled by the geometry switches.
     */
    private static final int NORTH = 0;
    private static final int SOUTH = 1;
    private static final int EAST = 2;
    private static final int WEST = 3;

    /**
     * Without attributes every field keeps its zero default: size 0, direction NORTH and colors 0
     * (transparent). The paths collapse to the origin and nothing is visible.
     */
    public IsoscelesTriangle(Context context) {
        super(context);
        init(context);
    }

    public IsoscelesTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IsoscelesTriangle, 0, 0);
        try{
            // getDimension returns pixels and the cast truncates. The fallback 50 is already in
            // pixels, so absent attributes give a 50 by 50 box.
            mBaseLength = (int) typedArray.getDimension(R.styleable.IsoscelesTriangle_base_length, 50);
            mHeight = (int) typedArray.getDimension(R.styleable.IsoscelesTriangle_height, 50);
            mDirection = typedArray.getInteger(R.styleable.IsoscelesTriangle_direction, NORTH);
            mMainFillColor = typedArray.getColor(R.styleable.IsoscelesTriangle_main_fill_color, Color.BLACK);
            mSecondaryFillColor = typedArray.getColor(R.styleable.IsoscelesTriangle_secondary_fill_color, Color.BLACK);
            mStrokeColor = typedArray.getColor(R.styleable.IsoscelesTriangle_stroke_color, Color.BLACK);
            // A default of 0 puts the stroke paint in hairline mode, so a thin black outline is
            // still drawn.
            mStrokeWidth = (int)typedArray.getDimension(R.styleable.IsoscelesTriangle_stroke_width, 0);
            mSkipStrokeBase = typedArray.getBoolean(R.styleable.IsoscelesTriangle_skip_base, false);
        } finally {
            typedArray.recycle();
        }
        // init must come after the reads because it copies these fields into the paints and paths.
        init(context);
    }

    private void init(Context context) {
        mainTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainTrianglePaint.setStyle(Paint.Style.FILL);
        mainTrianglePaint.setColor(mMainFillColor);

        secondaryTrianglesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryTrianglesPaint.setStyle(Paint.Style.FILL);
        secondaryTrianglesPaint.setColor(mSecondaryFillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(mStrokeWidth);
        strokePaint.setColor(mStrokeColor);

        // The apex is computed once and shared, so all three paths meet at the same point.
        Point topVertex = getTopVertex(mDirection);

        mainTrianglePath = getMainTriangle(topVertex, mBaseLength, mDirection);
        secondaryTrianglesPath = getSecondaryTriangles(topVertex, mBaseLength, mDirection);
        strokePath = getStroke(topVertex, mBaseLength, mDirection);
    }


    /**
     * Painted in this order, the stroke lies on top of both fills.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mainTrianglePath, mainTrianglePaint);
        canvas.drawPath(secondaryTrianglesPath, secondaryTrianglesPaint);
        canvas.drawPath(strokePath, strokePaint);
    }

    /**
     * invalidate triggers a redraw with the new color. The paths stay as built.
     */
    protected void setMainTrianglePaintColor(int color) {
        mainTrianglePaint.setColor(color);
        invalidate();
    }

    protected void setSecondaryTrianglesPaintColor(int color) {
        secondaryTrianglesPaint.setColor(color);
        invalidate();
    }

    protected void setStrokePaintColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    /**
     * The apex sits at the integer midpoint of the side opposite the base. With base 40 and height
     * 30, NORTH gives (20,0), SOUTH (20,30), EAST (40,15) and WEST (0,15). An odd base of 51
     * halves to 25.
     */
    private Point getTopVertex(int direction) {
        Point topVertex = new Point();

        switch(direction) {
            case NORTH:
                topVertex.x = mBaseLength / 2;
                topVertex.y = 0;
                break;
            case SOUTH:
                topVertex.x = mBaseLength / 2;
                topVertex.y = mHeight;
                break;
            case EAST:
                topVertex.x = mBaseLength;
                topVertex.y = mHeight / 2;
                break;
            case WEST:
                topVertex.x = 0;
                topVertex.y = mHeight / 2;
                break;
        }

        return topVertex;
    }

    private Path getMainTriangle(Point topVertex, int baseLength, int direction) {
        // Direction must be 0 to 3. Any other value leaves these points null, and the lineTo calls
        // throw NullPointerException.
        Point baseFirst = null;
        Point baseSecond = null;
        switch (direction) {
            case NORTH:
                baseFirst = new Point(0, mHeight);
                baseSecond = new Point(baseLength, mHeight);
                break;
            case SOUTH:
                baseFirst = new Point(0, 0);
                baseSecond = new Point(baseLength, 0);
                break;
            case EAST:
                baseFirst = new Point(0, 0);
                baseSecond = new Point(0, mHeight);
                break;
            case WEST:
                baseFirst = new Point(baseLength, 0);
                baseSecond = new Point(baseLength, mHeight);
                break;
        }

        // For NORTH with base 40 and height 30 this traces (20,0), (0,30), (40,30), then back to
        // (20,0).
        Path path = new Path();
        path.moveTo(topVertex.x, topVertex.y);
        path.lineTo(baseFirst.x, baseFirst.y);
        path.lineTo(baseSecond.x, baseSecond.y);
        path.lineTo(topVertex.x, topVertex.y);

        return path;
    }

    /**
     * Same NORTH case: (20,0), (0,30), (0,0), (40,0), (40,30), (20,0). The edge along y=0 passes
     * through the apex, so the filled area is the two corner triangles beside the main triangle,
     * that is, the box minus the main triangle.
     */
    private Path getSecondaryTriangles(Point topVertex, int baseLength, int direction) {
        Point bLeft = null;
        Point bRight = null;
        Point sLeft = null;
        Point sRight = null;

        switch (direction) {
            case NORTH:
                bLeft = new Point(0, mHeight);
                bRight = new Point(baseLength, mHeight);
                sLeft = new Point(0, 0);
                sRight = new Point(baseLength, 0);
                break;
            case SOUTH:
                bLeft = new Point(0, 0);
                bRight = new Point(baseLength, 0);
                sLeft = new Point(0, mHeight);
                sRight = new Point(baseLength, mHeight);
                break;
            case EAST:
                bLeft = new Point(0, 0);
                bRight = new Point(0, mHeight);
                sLeft = new Point(baseLength, 0);
                sRight = new Point(baseLength, mHeight);
                break;
            case WEST:
                bLeft = new Point(baseLength, 0);
                bRight = new Point(baseLength, mHeight);
                sLeft = new Point(0, 0);
                sRight = new Point(0, mHeight);
                break;
        }

        Path path = new Path();
        path.moveTo(topVertex.x, topVertex.y);
        path.lineTo(bLeft.x, bLeft.y);
        path.lineTo(sLeft.x, sLeft.y);
        path.lineTo(sRight.x, sRight.y);
        path.lineTo(bRight.x, bRight.y);
        path.lineTo(topVertex.x, topVertex.y);

        return path;
    }

    /**
     * Uses the same base corners as getMainTriangle. The path stays open so the base segment can
     * be left out.
     */
    private Path getStroke(Point topVertex, int baseLength, int direction) {
        Point baseFirst = null;
        Point baseSecond = null;
        switch (direction) {
            case NORTH:
                baseFirst = new Point(0, mHeight);
                baseSecond = new Point(baseLength, mHeight);
                break;
            case SOUTH:
                baseFirst = new Point(0, 0);
                baseSecond = new Point(baseLength, 0);
                break;
            case EAST:
                baseFirst = new Point(0, 0);
                baseSecond = new Point(0, mHeight);
                break;
            case WEST:
                baseFirst = new Point(baseLength, 0);
                baseSecond = new Point(baseLength, mHeight);
                break;
        }

        Path path = new Path();
        path.moveTo(topVertex.x, topVertex.y);
        path.lineTo(baseFirst.x, baseFirst.y);
        // When the base is skipped, jump to its far end without drawing it
        if (!mSkipStrokeBase) {
            path.lineTo(baseSecond.x, baseSecond.y);
        } else {
            path.moveTo(baseSecond.x, baseSecond.y);
        }
        // The closing leg is drawn either way, so with the base skipped only the two equal sides
        // remain.
        path.lineTo(topVertex.x, topVertex.y);

        return path;
    }

}
