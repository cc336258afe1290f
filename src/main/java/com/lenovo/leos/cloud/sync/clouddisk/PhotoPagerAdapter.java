/*
 * Pager adapter that shows one full-screen photo per page, from either local path strings or cloud
 * file objects. The source kind is fixed from the first element passed to the constructor. Each
 * page gets an ItemPhotoView holder, and Glide loads the image (or a cloud thumbnail URL) into it.
 * GIFs go to a separate image view and still images are converted to bitmaps for the zoomable
 * view. setPrimaryItem marks the page now on screen, so a cloud load failure shows a toast only
 * for that page. getItemPosition lets a refresh keep, move or drop cloud pages by looking up their
 * file in the new list.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.widget.subscaleview.ImageSource;
import com.lenovo.leos.cloud.sync.common.widget.subscaleview.PhotoView;
import com.syteza.filemanager.sync.LcgFile;

import java.util.ArrayList;
import java.util.List;

class PhotoPagerAdapter extends PagerAdapter {
    private static final String TAG = "PhotoPagerAdapter";
    /**
     * Raw list holding either String paths or LcgFile objects, matching mType.
     */
    private List paths = new ArrayList();

    private PhotoViewActivity photoViewActivity;
    /**
     * Stays null when the constructor gets a null or empty list, and refresh never sets it again.
     */
    Type mType;
    /**
     * Holder of the page last reported as primary. It is cleared before a new one is set, so at
     * most one holder reports isPrimary.
     */
    private ItemPhotoView primaryItem;
    public PhotoPagerAdapter(PhotoViewActivity photoViewActivity, List listPaths) {
        this.photoViewActivity = photoViewActivity;
        paths.clear();
        // The constructor does not call notifyDataSetChanged; refresh does.
        if(listPaths != null && listPaths.size() > 0) {
            paths.addAll(listPaths);
            if(listPaths.get(0) instanceof String){
                mType = Type.LOCAL;
            } else {
                mType = Type.CLOUD;
            }
        }
    }

    public void refresh(List listPaths) {
        paths.clear();
        if(listPaths != null)
            paths.addAll(listPaths);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return  paths != null ? paths.size() : 0;
    }


    @Override
    public View instantiateItem(ViewGroup container, int position) {
        LogHelper.i(TAG, "instantiateItem :: position = " + position);
        View rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_photo_view, container, false);

        ItemPhotoView viewItem = new ItemPhotoView(rootView);
        // -1 keeps isPrimary false until setPrimaryItem marks this page.
        viewItem.position = position;
        viewItem.primaryPosition = -1;
        viewItem.photoView.setId(position);
        viewItem.photoView.setMaxScale(6.0F);
        if(mType == Type.LOCAL) {
            LoadPic(viewItem, viewItem.photoView, paths.get(position).toString(), viewItem.progressBar, viewItem.iv_gif, viewItem.iv_onfailure);
        }else {
            // Cloud pages carry the file as their plain tag, for getItemPosition, and the holder
            // under a keyed tag, for setPrimaryItem. Local pages carry neither.
            LcgFile lcgFile = (LcgFile) paths.get(position);
            rootView.setTag(lcgFile);
            rootView.setTag(R.id.view_holder_tag, viewItem);
            LoadPic(viewItem, viewItem.photoView, lcgFile.getThumbUrl(), viewItem.progressBar, viewItem.iv_gif, viewItem.iv_onfailure);
        }
        container.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The previous primary page is unmarked first, so a page that scrolls away stops counting
        // as primary.
        if (primaryItem != null) {
            primaryItem.primaryPosition = -1;
            primaryItem = null;
        }
        if (object instanceof View) {
            Object tag = ((View) object).getTag(R.id.view_holder_tag);
            if (tag instanceof ItemPhotoView) {
                ItemPhotoView viewItem = (ItemPhotoView) tag;
                viewItem.primaryPosition = position;
                primaryItem = viewItem;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof View) {
            View view = (View) object;
            if (view.getTag() instanceof LcgFile) {
                LcgFile lcgFile = (LcgFile) view.getTag();
                // Uses equals against the current list. A file still present returns its new
                // index, and a removed file returns POSITION_NONE so the pager destroys that page.
                // Local pages fall back to the default result.
                int position = paths.indexOf(lcgFile);
                return position >= 0 ? position : POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }

    public void resume() {
    }

    public void stop() {
    }

    /**
     * The memory cache is skipped while the disk cache keeps all variants. Both listener callbacks
     * return false, and the target's onResourceReady is empty, so the image is put on screen only
     * by the listener.
     */
    public void LoadPic(ItemPhotoView item, PhotoView iv_photoview, String mCloudUrl, ProgressBar pb_photoview, ImageView iv_gif, ImageView iv_onfailure) {

        Glide.with(photoViewActivity)
                .load(mCloudUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        LogHelper.i(TAG, "onException " + e);
                        // The toast appears only for cloud images and only when the failing page
                        // is the current primary page, so pages preloaded off-screen fail quietly.
                        if(mType == Type.CLOUD) {
                            if (item.isPrimary()) {
                                ToastUtil.showMessage(photoViewActivity, R.string.load_cloud_picture_failed_toast);
                            }
                        }
                        iv_onfailure.setVisibility(View.VISIBLE);
                        pb_photoview.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>  target, DataSource dataSource, boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            GifDrawable gifDrawable = (GifDrawable) resource;
                            // -1 makes the GIF loop forever.
                            gifDrawable.setLoopCount(-1);
                            iv_gif.setImageDrawable(resource);
                            gifDrawable.start();
                        } else {
                            // Still images are drawn into a new bitmap because the zoomable view
                            // takes an image source, not a drawable.
                            Bitmap bitmap = drawableToBitmap(resource);
                            iv_photoview.setImage(ImageSource.cachedBitmap(bitmap));
                        }
                        LogHelper.i(TAG, "onResourceReady " + resource);
                        pb_photoview.setVisibility(View.GONE);

                        return false;
                    }
                }).into(new ViewTarget<View, Drawable>(iv_photoview) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

            }

        });
    }


    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Uses ARGB_8888 unless the drawable reports itself as opaque, in which case it uses
        // RGB_565. For example, an opaque 1000×800 drawable gives a 2-byte-per-pixel bitmap of 1.6
        // MB. The drawable needs a positive intrinsic size, since createBitmap rejects zero or
        // negative dimensions.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config
                .RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap size, or draw would render at the drawable's old
        // bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void clearCache() {
    }

    private static final float MAX_LONG_IMAGE_ASPECT_RATIO = 2.5f;
    private static final int MAX_MEMORY_CACHE_SIZE = 50 * 1024 * 1024;


    /**
     * Per-page holder, looked up once from the inflated page layout.
     */
    class ItemPhotoView {
        PhotoView photoView;
        ProgressBar progressBar;
        TextView textView;
        ImageView iv_gif;
        ImageView iv_onfailure;

        int position;

        int primaryPosition;

        /**
         * For example, a page built for position 3 is primary only while setPrimaryItem has last
         * set primaryPosition to 3.
         */
        boolean isPrimary() {
            return position == primaryPosition;
        }

        public ItemPhotoView(View rootView) {
            photoView = rootView.findViewById(R.id.item_photo_image);
            progressBar = rootView.findViewById(R.id.item_photo_progress);
            textView = rootView.findViewById(R.id.tv_load);
            iv_gif = rootView.findViewById(R.id.iv);
            iv_onfailure = rootView.findViewById(R.id.iv_onfailure);
        }
    }

    enum Type {
        LOCAL,
        CLOUD
    }
}
