package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.lenovo.leos.cloud.sync.common.widget.subscaleview.ImageSource;
import com.lenovo.leos.cloud.sync.common.widget.subscaleview.PhotoView;

/**
 * The preview image of a cloud file: fitted to the view, zoomable by pinch or double tap.
 */
public class MatrixImageView extends PhotoView {

    public MatrixImageView(Context context) {
        super(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxScale(4f);
    }

    /**
     * Shows the bitmap fitted to the view; the caller keeps ownership of it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            super.setImageBitmap(null);
            return;
        }
        setImage(ImageSource.cachedBitmap(bm));
    }
}
