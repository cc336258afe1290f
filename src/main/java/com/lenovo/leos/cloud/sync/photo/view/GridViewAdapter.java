/*
 * Backs a grid of albums whose list always ends with one extra placeholder entry with id "-1",
 * which getView draws as an add tile while every other entry gets its name, image count and a
 * thumbnail. A click on the placeholder calls the OperateListener's onCreateAlbum, and a click on
 * a real album goes to the OnGridItemClickListener. A long click binds the album to a single
 * shared AlbumWindow popup, which getSelectedAlbum later reads back. Thumbnails come from the
 * ImageLoadTask, and the handler moves their callbacks onto the UI thread when they arrive on
 * another thread.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter{

	public static final String TAG = "GridViewAdapter";
	private Context context;
	private LayoutInflater mInflater;
	private List<Album> albumList;
	private OnGridItemClickListener onGridItemClickListener;
	private ImageLoadTask imageTask;
	private AlbumWindow albumWindow;
	
	/**
	 * Bound to the looper of the thread that builds the adapter; loadImage posts thumbnail draws
	 * through it, so the adapter has to be created on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private static final String ADD_ALBUM_ID = "-1";
	
	public static final String TYPE_ALBUM_ID = "album_id";
	public static final String TYPE_IS_CLOUD = "is_cloud";
	public static final String TYPE_TOUCH_PHOTO_POSITION = "touch_photo_position";

	private AlbumWindow.OperateListener operateListener;
	
	public GridViewAdapter(Context context,List<Album> albumList,
			ImageLoadTask imageTask, AlbumWindow.OperateListener operateListener) {
		super();
		this.context = context;
		this.imageTask = imageTask;
		this.operateListener = operateListener;
		setAlbumList(albumList);
		mInflater = LayoutInflater.from(context);
		albumWindow = new AlbumWindow(context);
		albumWindow.setOperateListener(operateListener);
	}

	public void setAlbumList(List<Album> albumList) {
		setAlbumList(albumList, false);
	}

	/**
	 * Keeps the list by reference and appends the placeholder to it, so the caller's list grows by
	 * one entry. A null list is replaced by a new list that holds only the placeholder, giving a
	 * count of 1. Only the refresh form redraws the grid.
	 */
	public void setAlbumList(List<Album> albumList, boolean refresh) {
		this.albumList = albumList;
		setAddAlbum();
		if (refresh) {
			notifyDataSetChanged();
		}
	}

	
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	// Appends the placeholder entry used to create a new album
	private void setAddAlbum() {
		if (albumList == null) {
			albumList = new ArrayList<Album>();
		}
		Album album = new Album();
		album.albumId = ADD_ALBUM_ID;
		albumList.add(album);
	}
	
	@Override
	public int getCount() {
		return albumList == null ? 0 : albumList.size();
	}

	@Override
	public Album getItem(int position) {
		return albumList == null ? null : albumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so both branches set all three views explicitly; otherwise a reused
		// placeholder row would keep its hidden image when it shows a real album, or the reverse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cloud_gridview_text, null);
		}
		final Album album = getItem(position);
		if (isAddAlbum(album)) {
			convertView.findViewById(R.id.photo_text).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.cloud_photo_image).setVisibility(View.GONE);
			convertView.findViewById(R.id.frame).setBackgroundResource(R.drawable.album_add);
		}else{
			convertView.findViewById(R.id.photo_text).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.cloud_photo_image).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.frame).setBackgroundResource(R.drawable.cloud_photo_bg);
		}
		updateText(album, position, convertView);
		loadImage(album, position, convertView);
		setListener(album, position, convertView);
		return convertView;
	}
	
	private boolean isAddAlbum(Album album) {
		return ADD_ALBUM_ID.equals(album.albumId);
	}

	private void setListener(final Album album, int position, final View convertView) {
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isAddAlbum(album)) {
					if (operateListener != null) {
						operateListener.onCreateAlbum();
					}
				}else{
					if (onGridItemClickListener != null) {
						onGridItemClickListener.onClickListener(album);
					}
				}
			}
		});
		// Returns true in every case, which consumes the event so the short-click handler does not
		// also run. Album id "0" only gets a toast, and the placeholder is ignored.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if ("0".equals(album.albumId)) {
					Toast.makeText(context, R.string.photo_update_normal_album_failed, Toast.LENGTH_SHORT).show();
				}else{
					if (!isAddAlbum(album)) {
						albumWindow.bind(album);
						albumWindow.showLikePopDownMenu(convertView, 2);
					}
				}
				return true;
			}
			
		});
	}
	
	/**
	 * Reads back whatever album the shared popup reports as bound; this class binds one only from
	 * a long click.
	 */
	public Album getSelectedAlbum() {
		return albumWindow == null ? null : albumWindow.getBindedAlbum();
	}
	
	private void updateText(Album album, int position, View convertView) {
		TextView album_name = (TextView) convertView.findViewById(R.id.cloud_photo_text);
		TextView tvCount = (TextView) convertView.findViewById(R.id.cloud_photo_sign_text);
		album_name.setText(album.albumName);
		Integer count = album.getImagesCount();
		// A null image count is shown as "0".
		tvCount.setText(context.getString(R.string.photo_finish_number, (count == null ? "0" : (count + ""))));
	}

	private void loadImage(final Album album, int position, final View view) {
		// The tag ties the image view to this album id. If the row is recycled for another album
		// before the thumbnail arrives, the tag changes, drawImageView's findViewWithTag finds no
		// match and the late bitmap is dropped. The default image is set first so a recycled row
		// never shows the previous album's picture.
		view.findViewById(R.id.cloud_photo_image).setTag(album.albumId);
		((ImageView) view.findViewById(R.id.cloud_photo_image)).setImageResource(R.drawable.default_photo);
		if (!isAddAlbum(album)) {
			imageTask.loadAlbumThumbnail(album, new ImageLoadTask.LoadCallBack() {
				
				@Override
				public void onSuccess(final Bitmap bitmap) {
					if (ThreadUtil.isUiThread()) {
						drawImageView(view, album.albumId, bitmap);
					}else{
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								drawImageView(view, album.albumId, bitmap);
							}
						});
					}
				}
				
				@Override
				public void onFail(String msg) {
					
				}
			});
		}
	}
	
	private void drawImageView(final View convertView, final String albumId, final Bitmap bitmap) {
		ImageView iv = (ImageView) convertView.findViewWithTag(albumId);
		if (iv != null) {
			iv.setImageBitmap(bitmap);
		}
	}

	public void setOnGridItemClickListener(OnGridItemClickListener onGridItemClickListener) {
		this.onGridItemClickListener = onGridItemClickListener;
	}
	
	/**
	 * Exact, case-sensitive name match over every entry. Entries with an empty or null name, the
	 * placeholder among them, are skipped, so a null argument returns false.
	 */
	public boolean findAlbum(String albumName) {
		if (albumList != null) {
			for (Album a : albumList) {
				if (! TextUtils.isEmpty(a.albumName)) {
					if (a.albumName.equals(albumName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public interface OnGridItemClickListener{
		public void onClickListener(Album album);
	}
}
