package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for SmartCropper's CropImageView: shows the bitmap with a rectangular crop frame, which
 * the user drags by its four corners; crop() cuts out what lies inside the frame.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    /** The frame in the bitmap's pixels. */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    /** 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; -1 none. */
    private int dragCorner = -1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(0, 200, 83));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        // SmartCropper's setImageToCrop normally scans the picture for the document's edges; this
        // stub always starts from the whole bitmap.
        setFullImgCrop();
    }

    public void setFullImgCrop() {
        if (bitmap != null) {
            frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /**
     * SmartCropper crops a free four-point shape and corrects its perspective; this stub's frame
     * stays an upright rectangle, cut out as it is.
     */
    public Bitmap crop() {
        int left = Math.round(frame.left);
        int top = Math.round(frame.top);
        int width = Math.max(1, Math.round(frame.right) - left);
        int height = Math.max(1, Math.round(frame.bottom) - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** The frame's corners on the screen, in view coordinates. */
    private float[] cornersOnView() {
        float[] pts = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
        getImageMatrix().mapPoints(pts);
        for (int i = 0; i < pts.length; i += 2) {
            pts[i] += getPaddingLeft();
            pts[i + 1] += getPaddingTop();
        }
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float[] p = cornersOnView();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], paint);
            canvas.drawCircle(p[2 * i], p[2 * i + 1], touchRadius / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = cornersOnView();
                dragCorner = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(event.getX() - p[2 * i], event.getY() - p[2 * i + 1]) <= touchRadius) {
                        dragCorner = i;
                    }
                }
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner >= 0) {
                    moveCorner(event.getX() - getPaddingLeft(), event.getY() - getPaddingTop());
                    invalidate();
                }
                return true;
            default:
                dragCorner = -1;
                return true;
        }
    }

    /** Moves the dragged corner's two edges, inside the bitmap and never past the opposite edges. */
    private void moveCorner(float viewX, float viewY) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] pt = {viewX, viewY};
        inverse.mapPoints(pt);
        float x = Math.max(0, Math.min(bitmap.getWidth(), pt[0]));
        float y = Math.max(0, Math.min(bitmap.getHeight(), pt[1]));
        if (dragCorner == 0 || dragCorner == 3) {
            frame.left = Math.min(x, frame.right - 1);
        } else {
            frame.right = Math.max(x, frame.left + 1);
        }
        if (dragCorner == 0 || dragCorner == 1) {
            frame.top = Math.min(y, frame.bottom - 1);
        } else {
            frame.bottom = Math.max(y, frame.top + 1);
        }
    }
}
