/*
 * Binds a list of Album objects to grid cells, each showing the first cover thumbnail, a decorated
 * album name and an image count. setAlbumList copies the incoming list. getCount then limits how
 * many entries the grid shows, using the static LIMIT_COLUMNS. setHasTimeAlbum and
 * setHasIntelligentAlbum recompute that limit from the two album flags, the pad resource flag and
 * the current orientation. getView reuses cells through ViewHolder, sorts each position into an
 * album or add-album view type, and hands thumbnail loading to the shared ImageLoadTask.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

public class V6EditGridViewAdapter extends BaseAdapter {

    public static final String TAG = "GridViewAdapter";
    
    /**
     * Albums whose albumId equals this string are the add-album entry; isAddAlbum compares against
     * it, so an album with a null id never matches.
     */
    private static final String ADD_ALBUM_ID = "-1";
    
    private LayoutInflater mInflater;
    private List<Album> albumList;
    private Activity context;
    public static final String TYPE_PHOTO = "type_photo";
    public static final String TYPE_TOUCH_PHOTO_POSITION = "touch_photo_position";
    /**
     * When false, a time album makes getCount apply the LIMIT_COLUMNS cap; the value is also
     * passed to loadImage to choose the loading path.
     */
    private boolean showAll = false;
    
    private ImageLoadTask imageTask;
    private Album curAlbum;
    /**
     * Static and public, so every instance and any caller share one value; the two flag setters
     * overwrite it, and getCount reads it on each call.
     */
    public static int LIMIT_COLUMNS = 6;
    
    private static final int ITEMVIEW_TYPE_ALBUM = 0;
    private static final int ITEMVIEW_TYPE_ADD = 1;
    
    private boolean hasTimeAlbum = false;
    private boolean hasIntelligentAlbum = false;
    
    
	/**
	 * Only stores the album; the adapter never sets it itself, so getSelectedAlbum returns null
	 * until this is called.
	 */
	public void setCurAlbum(Album curAlbum) {
        this.curAlbum = curAlbum;
    }
    
    public V6EditGridViewAdapter(Activity context, List<Album> albums, 
            ImageLoadTask imageTask, AlbumWindow.OperateListener operateListener, boolean showAll) {
        this.context = context;
        this.imageTask = imageTask;
        setAlbumList(albums);
        this.mInflater = LayoutInflater.from(this.context);
        this.showAll = showAll;
    }

    public void setAlbumList(List<Album> albums) {
        setAlbumList(albums, false);
    }
    
    public void setAlbumList(List<Album> albums, boolean needRefresh) {
    	
        if (albums == null) {
            albumList = new ArrayList<Album>();
        } else {
            // Copies the list, so later edits to the caller's list do not reach the grid until
            // setAlbumList runs again; a null list becomes an empty one.
            albumList = new ArrayList<Album>(albums);
        }
   	 	setAddAlbum();
        // Only the two-argument form called with true redraws the grid; the constructor and the
        // one-argument form leave notifying to the caller.
        if (needRefresh) {
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        if (albumList == null) {
            return 0;
        }
        
        // The intelligent-album cap applies whatever showAll is. On a phone with the intelligent
        // flag set, LIMIT_COLUMNS is 3, so 10 albums show 3 cells, while 3 albums return the list
        // size of 3.
        if (albumList.size() > LIMIT_COLUMNS && hasIntelligentAlbum) {
        	return LIMIT_COLUMNS;
        }
        if (!showAll) {
            // With no intelligent albums, the time-album cap applies only when showAll is false;
            // on a phone, 10 albums with a time album show 6.
            if (albumList.size() > LIMIT_COLUMNS && hasTimeAlbum) {
                return LIMIT_COLUMNS;
            }
            return albumList.size();
        }
        
        return albumList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * LIMIT_COLUMNS is static, so all adapter instances share this value. Each setter recomputes
     * it from both flags, and both setters give the same value for the same flags. For example,
     * on a pad in portrait with only the intelligent flag set, either setter leaves 3.
     */
    public void setHasTimeAlbum(boolean hasTimeAlbum) {
		this.hasTimeAlbum = hasTimeAlbum;
		// Orientation is read at call time, so after a rotation LIMIT_COLUMNS keeps the earlier
		// value until a setter runs again.
		boolean isPad = context.getResources().getBoolean(R.bool.is_pad);
		if (isPad) {
			if (hasIntelligentAlbum) {
				// Pad with intelligent albums: 3 if a time album exists or the screen is in
				// portrait, otherwise 6.
				LIMIT_COLUMNS = (hasTimeAlbum || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 3 : 6;
			} else {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					LIMIT_COLUMNS = 6;
				} else {
					// Pad in landscape with neither flag set gives 12, the largest cap either
					// setter produces.
					LIMIT_COLUMNS = hasTimeAlbum ? 6 : 12;
				}
			}
		} else {
			LIMIT_COLUMNS = hasIntelligentAlbum ? 3 : 6;
		}
	}
    
    /**
     * Mirrors setHasTimeAlbum with the flags' roles swapped; a flag never set stays false. Neither
     * setter notifies observers, so the grid uses the new cap only on its next redraw.
     */
    public void setHasIntelligentAlbum(boolean hasIntelligentAlbum) {
		this.hasIntelligentAlbum = hasIntelligentAlbum;
		boolean isPad = context.getResources().getBoolean(R.bool.is_pad);
		if (isPad) {
			if (hasTimeAlbum) {
				LIMIT_COLUMNS = hasIntelligentAlbum ? 3 : 6;
			} else {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					LIMIT_COLUMNS = hasIntelligentAlbum ? 3 : 6;
				} else {
					LIMIT_COLUMNS = hasIntelligentAlbum ? 6 : 12;
				}
			}
		} else {
			LIMIT_COLUMNS = hasIntelligentAlbum ? 3 : 6;
		}
	}

    @Override
    public int getViewTypeCount(){
        // With two types, the grid recycles a cell only into a position of the same type, so
        // hidden add-album cells are never handed back as album cells.
        return 2;
    }
    
    @Override 
    public int getItemViewType(int position) {
        Album a = getItem(position);
        if (a != null && isAddAlbum(a)) {
            return ITEMVIEW_TYPE_ADD;
        } else {
           return ITEMVIEW_TYPE_ALBUM;
        }
 
    }
    
    @Override
    public Album getItem(int position) {
        // getCount never exceeds the list size, so positions the grid asks for stay in range for
        // ArrayList.get.
        return albumList == null ? null : albumList.get(position);
    }
    
    /**
     * Caches the cell's four child views, found once per inflated cell and stored as its tag;
     * album records which album the cell currently shows.
     */
    public static class ViewHolder {
        public Album album;

        public ViewHolder(View v) {
            signText = (TextView) v.findViewById(R.id.cloud_photo_sign_text);
            photoText = (TextView) v.findViewById(R.id.cloud_photo_text);
            videoImage = (ImageView) v.findViewById(R.id.video_img);
            photoImage = (RadiusImageView) v.findViewById(R.id.cloud_photo_image);
        }
        TextView signText;
        TextView photoText;
        ImageView videoImage;
        RadiusImageView photoImage;
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final Album album = getItem(position);
        ViewHolder holder;
        View gridView = convertView;
        if (convertView == null) {
            gridView = mInflater.inflate(R.layout.v61_cloud_gridview,
                    parent, false);
            holder = new ViewHolder(gridView);
            gridView.setTag(holder);
        } else {
            holder = (ViewHolder) gridView.getTag();
        }
        holder.album = album;
        int type = getItemViewType(position);
        if (type == ITEMVIEW_TYPE_ADD){
        	getAddAlbumView(gridView, holder);
        } else if (album != null) {

			if (isAddAlbum(album)) {
				// the "add album" (+) item
				getAddAlbumView(gridView, holder);

				return gridView;
            }
			// Visibility is restored on every bind because a recycled cell may carry view states
			// set for an earlier position.
			holder.signText.setVisibility(View.VISIBLE);
			holder.photoText.setVisibility(View.VISIBLE);
			holder.photoImage.setVisibility(View.VISIBLE);
            updateText(album, holder);

            initVideoImg(gridView, album);

            // Only the first cover image is shown; an album with no covers gets the default
            // drawable without a call to the load task.
            if (album.coverImageList != null && album.coverImageList.size() > 0) {
                loadImage(album.coverImageList.get(0), gridView, R.id.cloud_photo_image, showAll);
            } else {
                holder.photoImage.setImageResource(R.drawable.v4_default_photo);
            }
        }
    
        return gridView;
    }
    
	private void getAddAlbumView(View gridView, ViewHolder holder) {
		holder.signText.setVisibility(View.GONE);
		holder.photoText.setVisibility(View.GONE);
		holder.videoImage.setVisibility(View.INVISIBLE);
		holder.photoImage.setBackgroundResource(R.drawable.v4_album_add_selector);
		holder.photoImage.setImageDrawable(null);
		// Hides the whole cell, not just its text, while the position still counts toward
		// getCount.
		gridView.setVisibility(View.GONE);
	}
    
    private void initVideoImg (View view, final Album album) {
    	View videoImg = view.findViewById(R.id.video_img);
    	View videoDurationLayout = view.findViewById(R.id.video_duration_layout);
    	// Both indicators start hidden on each bind, so a recycled cell does not keep them from
    	// the previous album.
    	videoImg.setVisibility(View.GONE);
    	videoDurationLayout.setVisibility(View.GONE);
    	// Albums without a cover image show no video indicators.
    	if(album.coverImage == null){
    		return;
    	}
    	if(album.coverImage instanceof VideoImageInfo){
    		
    		// Indicators appear only when the cover is a VideoImageInfo and the album id is "-2";
    		// other video albums keep them hidden.
    		if (album.albumId.equals("-2")) {
    			videoImg.setVisibility(View.VISIBLE);
    			
    			videoDurationLayout.setVisibility(View.VISIBLE);
    		}
    	} else {
    		videoImg.setVisibility(View.GONE);
    		videoDurationLayout.setVisibility(View.GONE);
    	}
    }

    private void setAddAlbum(){
    }
    
    public static boolean isAddAlbum(Album album) {
    	return ADD_ALBUM_ID.equals(album.albumId);
    }
   
    public Album getSelectedAlbum(){
        return curAlbum;
    }
    
    private void updateText(Album album, ViewHolder holder){
        String name = album.albumName;
        holder.photoText.setText(CommonUtils.decorateAlbumName(context, name));
        holder.signText.setText(context.getString(R.string.photo_album_number, String.valueOf(album.getImagesCount())));
    }

    /**
     * The showAll parameter shadows the field, and getView passes the field. Both paths tag the
     * image view with the image's _id and show the default photo first, so the cell has a
     * placeholder until the task supplies a thumbnail.
     */
    protected void loadImage(ImageInfo info, View view, int id, boolean showAll) {
        if(showAll){
            view.findViewById(id).setTag(info._id);
            ImageView iv = (ImageView) view.findViewById(id);
            
            iv.setImageResource(R.drawable.v4_default_photo);
            
            imageTask.loadThumbnailByLaxImage(info, view, info._id);
        } else {
            view.findViewById(id).setTag(info._id);
            final ImageView imageView = (ImageView)view.findViewById(id);
            imageView.setImageResource(R.drawable.v4_default_photo);
            // The callback's reloadImage asks imageTask again for the same image with the same
            // callback and image view.
            imageTask.loadThumbnail(info, new ImageSyncLoadCallBack(view, info._id, true, 1) {
                @Override
                protected void reloadImage() {
                    imageTask.loadThumbnail(info, this, imageView);
                }
            }, imageView);
        }
    }
    
    /**
     * Scans all of albumList, including entries beyond what getCount shows. The match is exact and
     * case-sensitive, albums with null or empty names are skipped, and a null albumName returns
     * false.
     */
    public boolean findAlbum(String albumName){
        if (albumList == null) {
            return false;
        }
        for (Album item : albumList){
            if (!TextUtils.isEmpty(item.albumName) && item.albumName.equals(albumName)){
                return true;
            }
        }
        return false;
    }
    
    public interface OnGridItemClickListener{
        void onClickListener(Album album);
    }
    
}
