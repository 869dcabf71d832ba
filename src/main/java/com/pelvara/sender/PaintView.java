package com.pelvara.sender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer over the photo where strokes are drawn by finger. Each finished stroke goes
 * on the undo stack with its paint; undo and redo move strokes between the two stacks.
 */
public class PaintView extends View {

    private static final String TAG = "PaintView";

    /** A finished path with the paint it was drawn with. */
    private static class Stroke {
        final Path mPath;
        final Paint mPaint;

        Stroke(Path path, Paint paint) {
            mPath = path;
            mPaint = paint;
        }
    }

    private final List<Stroke> mUndoStack = new ArrayList<>();
    private final List<Stroke> mRedoStack = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mCurrentPath = null;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the paint of the strokes drawn from now on: round-capped lines of the given colour and
     * width in pixels.
     */
    public void setPaint(int color, float width) {
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void undo() {
        if (!mUndoStack.isEmpty()) {
            mRedoStack.add(mUndoStack.remove(mUndoStack.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!mRedoStack.isEmpty()) {
            mUndoStack.add(mRedoStack.remove(mRedoStack.size() - 1));
            invalidate();
        }
    }

    /**
     * Draws the finished strokes in this view's coordinates.
     */
    public void drawStrokes(Canvas canvas) {
        for (Stroke stroke : mUndoStack) {
            canvas.drawPath(stroke.mPath, stroke.mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
        if (mCurrentPath != null) {
            canvas.drawPath(mCurrentPath, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPath == null) {
                    return false;
                }
                mCurrentPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentPath == null) {
                    return false;
                }
                // A tap without movement still leaves a dot, thanks to the round cap.
                mCurrentPath.lineTo(x, y);
                mUndoStack.add(new Stroke(mCurrentPath, new Paint(mPaint)));
                mRedoStack.clear();
                mCurrentPath = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
