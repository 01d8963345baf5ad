// Stand-in for the zoom library's PhotoView: fits the image, pinch zooms it between 1 and the
// maximum scale, reports single taps in/outside the image, and long press to OnLongClickListener.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final Matrix m = new Matrix();
    private float scale = 1, max = 3;
    private PhotoViewAttacher.OnPhotoTapListener tap;
    private final ScaleGestureDetector sd;
    private final GestureDetector gd;

    public PhotoView(Context c) { this(c, null); }

    public PhotoView(Context c, AttributeSet a) {
        super(c, a);
        setScaleType(ScaleType.MATRIX);
        sd = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float s = Math.max(1, Math.min(max, scale * d.getScaleFactor()));
                if (s == 1) fit();
                else {
                    m.postScale(s / scale, s / scale, d.getFocusX(), d.getFocusY());
                    scale = s;
                    setImageMatrix(m);
                }
                return true;
            }
        });
        // Unlike the library's PhotoView, a double tap does not zoom and a drag does not pan a
        // zoomed image here: only confirmed single taps and long presses are handled.
        gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tap == null) return false;
                Drawable d = getDrawable();
                RectF r = new RectF();
                if (d != null) {
                    r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    m.mapRect(r);
                }
                float x = e.getX(), y = e.getY();
                if (r.contains(x, y)) tap.onPhotoTap(PhotoView.this, (x - r.left) / r.width(), (y - r.top) / r.height());
                else tap.onOutsidePhotoTap();
                return true;
            }
            @Override public void onLongPress(MotionEvent e) { performLongClick(); }
        });
    }

    public void setMaximumScale(float s) { max = s; }
    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener l) { tap = l; }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        if (m != null) fit(); // null while the super constructor sets android:src
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getPointerCount() > 1 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        sd.onTouchEvent(e);
        gd.onTouchEvent(e);
        return true;
    }

    /** Scale 1: the whole image centred in the view. */
    private void fit() {
        Drawable d = getDrawable();
        m.reset();
        scale = 1;
        if (d != null) m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(m);
    }
}
