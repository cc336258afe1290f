/*
 * Shows up to three smart albums in a grid, and each cell has a title and up to four thumbnails
 * from the album's thumbnail list. setAlbumList copies the given list, so later changes to the
 * caller's list do not reach the adapter. Each thumbnail URL is first looked up in ImageMemCache;
 * otherwise it is loaded through LaxImage, whose callback sets the drawable on the UI thread.
 * Tapping a cell opens the album's URL through IntentUtil and sends a click event.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.base.lib.img.ImageMemCache;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class IntelligentAlbumGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<IntelligentAlbums.IntelligentAlbum> albumList;
    private LayoutInflater mInflater;
    public static final String TAG = "GridViewAdapter";
    /**
     * Upper bound for getCount, so albums after the third are never bound.
     */
    public static final int LIMIT_COLUMNS = 3;

    public IntelligentAlbumGridViewAdapter(Context context, List<IntelligentAlbums.IntelligentAlbum> albumList) {
        super();
        this.context = context;
        setAlbumList(albumList);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A null list becomes an empty one, so albumList is never null after construction. No
     * observers are notified here, so a caller that replaces the list later must call
     * notifyDataSetChanged itself.
     */
    public void setAlbumList(List<IntelligentAlbums.IntelligentAlbum> albumList) {
        if (albumList == null) {
            this.albumList = new ArrayList<>();
        } else {
            this.albumList = new ArrayList<>(albumList);
        }
    }

    @Override
    public int getCount() {
        if (albumList == null) {
            return 0;
        }
        // Example: five albums give 3 cells, two albums give 2.
        return albumList.size() > LIMIT_COLUMNS ? LIMIT_COLUMNS : albumList.size();
    }

    @Override
    public IntelligentAlbums.IntelligentAlbum getItem(int position) {
        if (albumList == null) {
            return null;
        }
        // There is no bounds check; positions come from getCount, which never goes past the list
        // size.
        return albumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntelligentAlbums.IntelligentAlbum album = getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v55_photo_cloud_intelligent_album_single, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = ((ViewHolder) convertView.getTag());
        }
        // The click handler is set on every bind, and it uses the album at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.onClickGoTarget(context, album.getAlbumUrl());
                V5TraceEx.INSTANCE.clickEventPhoto("PhotoAlbum_N", "Click_Photo_AI", "0", album.getTitle(), "6");
            }
        });

        // A null album leaves the title empty instead of failing.
        viewHolder.title.setText(album == null ? null : album.getTitle());
        // All four slots are cleared first, so a recycled cell does not keep showing thumbnails
        // from the album it showed before.
        viewHolder.imgOne.setImageDrawable(null);
        viewHolder.imgTwo.setImageDrawable(null);
        viewHolder.imgThree.setImageDrawable(null);
        viewHolder.imgFour.setImageDrawable(null);
        // Without thumbnails, this returns with the title set and every image slot cleared.
        if (album == null || album.getThumbnails() == null || album.getThumbnails().size() <= 0) {
            return convertView;
        }
        // Slot i gets thumbnail i for i from 0 to 3. Thumbnails after the fourth are not shown,
        // and slots without a thumbnail stay empty.
        if (album.getThumbnails().size() > 0) {
            IntelligentAlbums.IntelligentAlbum.AlbumThumbnail albumThumbnail = album.getThumbnails().get(0);
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 开始加载 : " + position + "-0" + ", title : " + album.getTitle() + "-" + albumThumbnail.getPhotoId() + ", thumbnails.size : " + album.getThumbnails().size());
            loadImage(albumThumbnail, viewHolder.imgOne);
        }
        if (album.getThumbnails().size() > 1) {
            IntelligentAlbums.IntelligentAlbum.AlbumThumbnail albumThumbnail = album.getThumbnails().get(1);
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 开始加载 : " + position + "-1" + ", title : " + album.getTitle() + "-" + albumThumbnail.getPhotoId() + ", thumbnails.size : " + album.getThumbnails().size());
            loadImage(albumThumbnail, viewHolder.imgTwo);
        }
        if (album.getThumbnails().size() > 2) {
            IntelligentAlbums.IntelligentAlbum.AlbumThumbnail albumThumbnail = album.getThumbnails().get(2);
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 开始加载 : " + position + "-2" + ", title : " + album.getTitle() + "-" + albumThumbnail.getPhotoId() + ", thumbnails.size : " + album.getThumbnails().size());
            loadImage(albumThumbnail, viewHolder.imgThree);
        }
        if (album.getThumbnails().size() > 3) {
            IntelligentAlbums.IntelligentAlbum.AlbumThumbnail albumThumbnail = album.getThumbnails().get(3);
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 开始加载 : " + position + "-3" + ", title : " + album.getTitle() + "-" + albumThumbnail.getPhotoId() + ", thumbnails.size : " + album.getThumbnails().size());
            loadImage(albumThumbnail, viewHolder.imgFour);
        }
        return convertView;
    }

    /**
     * Passes the cover URL and photo id on; the photo id is used only in log lines.
     */
    protected void loadImage(IntelligentAlbums.IntelligentAlbum.AlbumThumbnail album, ImageView imageView) {
        loadThumbnailByLaxImage(album.getCoverUrl(), imageView, album.getPhotoId());
    }

    /**
     * A null or empty URL returns at once and leaves the slot cleared. The URL serves as both the
     * cache key and the load key. A cached drawable is set right away; otherwise the LaxImage
     * callback skips null drawables and posts the rest to the UI thread.
     */
    private void loadThumbnailByLaxImage(String url, ImageView imageView, long photoId) {
        LogUtil.d(TAG, ", loadThumbnailByLaxImage 开始加载 : " + photoId + ", url : " + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Drawable cachedDrawable = ImageMemCache.getCachedDrawable(url);
        if (cachedDrawable != null) {
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 使用缓存 : " + photoId + ", imageView : " + imageView + ", cachedDrawable : " + cachedDrawable + ", cacheKey : " + url);
            if (null != imageView) {
                imageView.setImageDrawable(cachedDrawable);
            }
        } else {
            LogUtil.d(TAG, ", loadThumbnailByLaxImage 第一次加载开始 : " + photoId + ", imageView : " + imageView + ", cacheKey : " + url);
            LaxImage.me().load(new LaxImage.ILaxImpl(url, imageView, (drawable, key) -> {
                LogUtil.d(TAG, ", loadThumbnailByLaxImage 第一次加载结束 : " + photoId + ", imageView : " + imageView + ", draw : " + drawable + ", cacheKey : " + url);
                if (null != imageView && drawable != null) {
                    ThreadUtil.runOnUiThread(() -> imageView.setImageDrawable(drawable));
                }
            }, url));
        }
    }


    /**
     * Finds the title and the four image views once per inflated cell and is kept as that view's
     * tag, so recycled cells skip the lookups.
     */
    public class ViewHolder {
        TextView title;
        RadiusImageView imgOne;
        RadiusImageView imgTwo;
        RadiusImageView imgThree;
        RadiusImageView imgFour;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            imgOne = (RadiusImageView) view.findViewById(R.id.rivOne);
            imgTwo = (RadiusImageView) view.findViewById(R.id.rivTwo);
            imgThree = (RadiusImageView) view.findViewById(R.id.rivThree);
            imgFour = (RadiusImageView) view.findViewById(R.id.rivFour);
        }
    }

    public interface OnGridItemClickListener {
        void onClickListener(IntelligentAlbums.IntelligentAlbum album);
    }
}
