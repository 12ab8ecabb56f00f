/*
 * Draws one red marker dot over a zoomable image, at a point given in source-image pixels. The
 * constructor loads the image from the android:src attribute with tiling disabled. The setters
 * store the point or the paint and request a redraw, and onDraw clamps the point into the image
 * before converting it to view coordinates.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class LocationImageView extends SubsamplingScaleImageView {

    private PointF point;
    private Paint pointPaint;

    public LocationImageView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
        if (attr != null) {
            // If the src attribute is absent, the default 0 is returned and no image is set.
            int resId = attr.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            if (resId != 0) {
                setImage(ImageSource.resource(resId).tilingDisabled());
            }
        }
    }

    private void initPaint() {
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStrokeWidth(20);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setARGB(200, 255, 0, 0);
    }

    /**
     * alpha runs from 0 to 1 and is scaled to 0–255, so 0.5 gives 127. size is the stroke width,
     * which with the round cap is the dot's diameter in pixels.
     */
    public void setMarkerStyle(float size, float alpha) {
        pointPaint.setStrokeWidth(size);
        pointPaint.setARGB((int) (alpha * 255), 255, 0, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the image is ready its size is 0, and clamping would move the point to the origin.
        if (point != null && isReady()) {
            // The stored PointF is the caller's object, so this clamping changes it as well.
            if(point.x < 0) {
                point.x = 0;
            } else if(point.x > this.getSWidth()) {
                point.x = this.getSWidth();
            }

            if(point.y < 0) {
                point.y = 0;
            } else if(point.y > this.getSHeight()) {
                point.y = this.getSHeight();
            }

            PointF vPoint = sourceToViewCoord(point);
            if (vPoint != null) {
                canvas.drawPoint(vPoint.x, vPoint.y, pointPaint);
            }
        }
    }

    public void setPointF(PointF point) {
            this.point = point;
            invalidate();
    }
}
