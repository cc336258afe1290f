/*
 * Shows a loaded bitmap in an ImageView found inside a row view by its tag, either as the image or
 * as the background drawable. On the main thread onSuccess updates the view at once; on any other
 * thread it posts the same update to the row view. The lookup by tag happens at delivery time, so
 * if no child carries the tag any more, the bitmap is dropped. Failures are ignored.
 */
package com.lenovo.leos.cloud.sync.photo.mode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

public  class ImageLoadCallBack implements ImageLoadTask.LoadCallBack
{
    private View rowView;
    private Object viewTag;
    private boolean isBackgroud;
                            
    /**
     * Defaults to setting the bitmap as the image rather than the background.
     */
    public ImageLoadCallBack(View rowView, Object viewTag)
    {
        this(rowView, viewTag, false);
    }

    
    public ImageLoadCallBack(View rowView, Object viewTag, boolean isBackgroud)
    {
        this.rowView = rowView;
        this.viewTag = viewTag;
        this.isBackgroud = isBackgroud;
    }

    @Override
    public void onSuccess(final Bitmap bitmap)
    {
        // The current thread counts as the UI thread when its id equals the main looper thread's
        // id.
        if(isUiThread()){
            ImageView img = (ImageView) rowView.findViewWithTag(viewTag);
            if(img!=null){
                if(isBackgroud) img.setBackgroundDrawable(new BitmapDrawable(bitmap));
                else            img.setImageBitmap(bitmap);
            }
        }else{
            updateImage(rowView,bitmap);
        }
    }
    private void updateImage(final View rowView,final Bitmap bitmap)
    {
        // The runnable runs later on the thread that handles the view's messages, so the tag
        // lookup reflects the row's state at that moment.
        rowView.post(new Runnable()
        {                           
            public void run()
            {
                ImageView img = (ImageView) rowView.findViewWithTag(viewTag);
                if(img!=null){
                    if(isBackgroud) img.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    else            img.setImageBitmap(bitmap);
                }
            }
        });
    }
    
    @Override
    public void onFail(String msg)
    {
    }
    
    private boolean isUiThread(){
        return Thread.currentThread().getId()== Looper.getMainLooper().getThread().getId();
    }
}
