// Stand-in for the zoom library's attacher: only its tap callback is used.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {
    public interface OnPhotoTapListener {
        /** x, y: the tap as a fraction (0..1) of the shown image's width and height. */
        void onPhotoTap(View view, float x, float y);
        void onOutsidePhotoTap();
    }
}
