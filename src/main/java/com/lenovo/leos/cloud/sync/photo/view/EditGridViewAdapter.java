/*
 * Backs an album grid. It copies the given albums and, when an operate listener is present,
 * appends a placeholder album with id "-1"; each cell then shows either an add icon or the album's
 * name, count, thumbnail and video badge. Thumbnails load asynchronously through the shared
 * ImageLoadTask and reach a cell only while its image view still carries that album's id as a tag.
 * Clicks on the placeholder go to the operate listener and other clicks to the grid item listener;
 * a long click stores the album as selected and then opens the edit screen.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.activity.AlbumEditActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class EditGridViewAdapter extends BaseAdapter {

	public static final String TAG = "GridViewAdapter";
	/** 相册id */
	public static final String TYPE_ALBUM_ID = "album_id";
	/** 照片是否备份 */
	public static final String TYPE_IS_CLOUD = "is_cloud";

	public static final String TYPE_PHOTO = "type_photo";

	public static final String TYPE_IS_NEED_BACKED_UP_PHOTO = "is_need_backed_up_photo";

	/***
	 * 触摸点
	 */
	public static final String TYPE_TOUCH_PHOTO_POSITION = "touch_photo_position";

	public static final String TYPE_TRACK_POSITION = "type_track_position";

	/**
	 * new Handler() binds to the looper of the thread that builds the adapter, so thumbnail
	 * results arriving on another thread are posted back through it.
	 */
	private Handler handler = new Handler();

	private Activity context;
	private List<Album> albumList;
	private LayoutInflater mInflater;
	/**
	 * Set by a long click just before the edit screen opens and read back through
	 * getSelectedAlbum.
	 */
	private Album curAlbum;
	private ImageLoadTask imageTask;
	private OnGridItemClickListener onGridItemClickListener;

	private AlbumWindow.OperateListener operateListener;
	private static final int ITEMVIEW_TYPE_ALBUM = 0;
	private static final int ITEMVIEW_TYPE_ADD = 1;
	private static final String ADD_ALBUM_ID = "-1";

	public EditGridViewAdapter(Activity context, List<Album> list,
			ImageLoadTask imageTask,AlbumWindow.OperateListener operateListener) {
		// operateListener must be stored before setAlbumList runs, because that call decides from
		// it whether to append the placeholder.
		this.context = context;
		this.imageTask = imageTask;
		this.operateListener=operateListener;
		setAlbumList(list);
		this.mInflater = LayoutInflater.from(context);
	}

	public void setAlbumList(List<Album> albumList) {
		setAlbumList(albumList,false);
	}
	/**
	 * Always copies the list, and null gives an empty one, so later changes to the caller's list
	 * appear only after another call. Example: three albums with an operate listener give a count
	 * of four, the last being the placeholder.
	 */
	public void setAlbumList(List<Album> albumList,boolean needUpdate) {
		if (albumList == null)
			this.albumList = new ArrayList<Album>();
		else
			this.albumList = new ArrayList<Album>(albumList);
		if(operateListener!=null){
			this.setAddAlbum();
		}
		// The one-argument form passes false and does not refresh the grid.
		if(needUpdate)
			notifyDataSetChanged();
	}
	private void setAddAlbum() {
		Album album=new Album();
		album.albumId=ADD_ALBUM_ID;
		albumList.add(album);
	}

	public int getCount() {
		return albumList == null ? 0 : albumList.size();
	}

	public Album getItem(int position) {
		return albumList == null ? null : albumList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getItemViewType(int position) {
		Album album = this.getItem(position);
		if(album!=null&&isAddAlbum(album)){
			return ITEMVIEW_TYPE_ADD;
		}
		return ITEMVIEW_TYPE_ALBUM;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView,
			ViewGroup parent) {
		View v = null;
		// Both types inflate the same layout and getView reshapes it, so a recycled cell may
		// arrive in either shape.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.v4_cloud_gridview_text, null);
		} else {
			v = convertView;
		}
		
		int type=getItemViewType(position);
		Album album = getItem(position);
		if (type == ITEMVIEW_TYPE_ADD) {
			getAddAlbumView(v);
		} else if (album != null) {
			if (isAddAlbum(album)) {
				getAddAlbumView(v);
			} else {
				// Restores the views a placeholder cell hid, since convertView may last have shown
				// the add icon.
				v.findViewById(R.id.cloud_photo_sign_text).setVisibility(View.VISIBLE);
				v.findViewById(R.id.cloud_photo_text).setVisibility(View.VISIBLE);
				v.findViewById(R.id.cloud_photo_image).setVisibility(View.VISIBLE);
				((ImageView)v.findViewById(R.id.cloud_photo_image)).setBackgroundResource(R.drawable.v4_default_photo);
				updateText(album, v);
				loadImage(album, v);
						initVideoImg(v,album);
			}
		}
		// Listeners are rebound on every call, so a recycled cell never acts on the album it
		// showed before.
		setListener(album, v);
		return v;
	}
	
  private void getAddAlbumView(View v) {
		v.findViewById(R.id.cloud_photo_sign_text).setVisibility(View.GONE);
		v.findViewById(R.id.cloud_photo_text).setVisibility(View.GONE);
		v.findViewById(R.id.video_img).setVisibility(View.INVISIBLE);
		((ImageView)v.findViewById(R.id.cloud_photo_image)).setBackgroundResource(R.drawable.v4_album_add_selector);
		((ImageView)v.findViewById(R.id.cloud_photo_image)).setImageDrawable(null);
		v.setVisibility(View.VISIBLE);

	}
	/**
	 * Only a cover of type VideoImageInfo shows the video badge; with no cover the badge is hidden
	 * and the method returns.
	 */
	private void initVideoImg(View v, Album album) {
			if(album.coverImage==null){
				v.findViewById(R.id.video_img).setVisibility(View.GONE);
				return;
			}
		final View  videoImg= v.findViewById(R.id.video_img);
		if(album.coverImage instanceof VideoImageInfo){
			videoImg.setVisibility(View.VISIBLE);
		}else{
			videoImg.setVisibility(View.GONE);
		}
	}

	private boolean isAddAlbum(Album album) {
	   return ADD_ALBUM_ID.equals(album.albumId);
	}

	private void setListener(final Album album,final View view) {
		((ImageView)view.findViewById(R.id.cloud_photo_image)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  // The placeholder triggers album creation; any other album goes to the grid item
			  // listener if one is set.
			  if(isAddAlbum(album)){
                if(operateListener!=null){
                    operateListener.onCreateAlbum();
                }
              } else if(onGridItemClickListener != null) {
				onGridItemClickListener.onClickListener(album);
			  }
			}
		});
		if(operateListener!=null){
			((ImageView)view.findViewById(R.id.cloud_photo_image)).setOnLongClickListener(new View.OnLongClickListener(){
	
				public boolean onLongClick(View v) {
					// Album id "0" only shows a failure toast, and the placeholder ignores long
					// clicks. Returning true consumes the event, so no click follows.
					if("0".equals(album.albumId)){
						ToastUtil.showMessage(context, R.string.photo_update_normal_album_failed);
					}else if(!isAddAlbum(album)){
						curAlbum=album;
						showWindow(v);
					}
	
					return true;
				}
				private void showWindow(View anchor){
					// Passes the cell's screen position and size to the edit activity; its result
					// returns to the hosting activity with request code 2.
					int[] location=new int[2];
					anchor.getLocationOnScreen(location);
					Intent intent = new Intent(context, AlbumEditActivity.class);
					intent.putExtra("VIEW_X", location[0]);
					intent.putExtra("VIEW_Y", location[1]);
					intent.putExtra("VIEW_HEIGHT", anchor.getHeight());
					intent.putExtra("VIEW_WIDTH", anchor.getWidth());
					context.startActivityForResult(intent, 2);
				}
			});
		}
	}

	public Album getSelectedAlbum(){
		return curAlbum;
	}

	private void updateText(Album album, View v) {
		TextView label = (TextView) v.findViewById(R.id.cloud_photo_text);
		TextView idsLabel = (TextView) v.findViewById(R.id.cloud_photo_sign_text);

		// A name equal to Camera, ignoring case, is replaced by a localized string.
		if (album.albumName.equalsIgnoreCase("Camera")) {
			label.setText(R.string.v53_photo_camera_photo_name);
		} else {
			label.setText(album.albumName);
		}
		idsLabel.setText(album.getImagesCount() + "");
	}

	private void loadImage(final Album album, final View v) {
		final ImageView img = (ImageView) v.findViewById(R.id.cloud_photo_image);
		// This tag lets both callbacks check that the view still belongs to this album.
		img.setTag(album.albumId);
		img.setImageResource(R.drawable.v4_default_photo);
		if(isAddAlbum(album)){
			return;
		}
		imageTask.loadAlbumThumbnail(album, new ImageLoadTask.LoadCallBack(){

			@Override
			public void onSuccess(final Bitmap bitmap) {
				// Views may only be touched on the UI thread, so results from other threads are
				// posted through handler.
				if(ThreadUtil.isUiThread()){
					drawImageView(v , album, bitmap);
				}else{
					handler.post(new Runnable() {
						@Override
						public void run() {
							drawImageView(v , album, bitmap);
						}
					});
				}
			}
			@Override
			public void onFail(String message) {
				// A missing or different tag means the view now shows another album, so the
				// failure is ignored.
				Object tag=img.getTag();
				String  id=null;
				if(tag instanceof String){
					id=(String) tag;
				}
				if(id==null||!TextUtils.equals(album.albumId, id)){
					return ;
				}
				img.setImageResource(R.drawable.v4_default_photo);
			}
            
        }, null, img , R.drawable.v4_default_photo);
	}

	private void drawImageView(View v ,  Album album, Bitmap thumbnail){
		String id=album.albumId;
    	// The lookup by album id fails once the cell has been recycled for another album, and the
    	// bitmap is then dropped. Example: id "12" logs the label "-121".
    	ImageView img =(ImageView)v.findViewWithTag(id);
    	if(img!=null){
			img.setImageBitmap(thumbnail);
    		V5TraceEx.INSTANCE.clickEvent("__CONTENT__", "PhotoAlbum_N", "Photo", null, "-" +  id + "1", null);
    	}
	}

	public void setOnGridItemClickListener(OnGridItemClickListener onGridItemClickListener) {
		this.onGridItemClickListener = onGridItemClickListener;
	}

	/**
	 * Case-sensitive exact match; albums with a null or empty name are skipped, and a null
	 * argument matches nothing.
	 */
	public boolean findAlbum(String name){
		if(albumList == null){
			return false;
		}
		for(Album a : albumList){
			if(!TextUtils.isEmpty(a.albumName) && a.albumName.equals(name)){
				return true;
			}
		}
		return false;
	}


	public static interface OnGridItemClickListener {

		void onClickListener(Album album);

	}
	
}
