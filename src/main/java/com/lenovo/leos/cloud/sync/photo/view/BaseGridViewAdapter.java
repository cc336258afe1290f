/*
 * Fills a grid with one card per album, showing a cover thumbnail, the album name, the image count
 * and a video marker, and passes a card tap to an OnGridItemClickListener. Thumbnails load
 * asynchronously through imageTask. Because grid views are recycled, each ImageView carries two
 * tags: the plain tag holds the id of the image the view should show, and image_loaded_id_tag
 * holds the id actually drawn. A result is drawn only while the plain tag still matches, and a
 * view whose two tags already match is not reloaded. Subclasses change the card layout through
 * getViewResId.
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

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

import java.util.List;

public class BaseGridViewAdapter extends BaseAdapter {
	public static final String TYPE_IS_CLOUD = "is_cloud";
	public static final String TYPE_ALBUM_ID = "album_id";
	public static final String TYPE_TOUCH_PHOTO_POSITION = "touch_photo_position";
	protected List<Album> albumList;
	private LayoutInflater mInflater;
	protected Context context;
	private OnGridItemClickListener onGridItemClickListener;
	public static final String TAG = "GridViewAdapter";
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * adapter, and loadImage posts its draws there. The adapter must therefore be created on the
	 * UI thread.
	 */
	protected Handler handler = new Handler();
	protected ImageLoadTask imageTask;

	public BaseGridViewAdapter(Context context, List<Album> albumList,
			ImageLoadTask imageTask) {
		this.context = context;
		this.imageTask = imageTask;
		this.setAlbumList(albumList);
		mInflater = LayoutInflater.from(context);
	}

	public void setAlbumList(List<Album> albumList) {
		setAlbumList(albumList, false);
	}

	/**
	 * Stores the list reference as given and notifies observers only when needUpdate is true; the
	 * constructor takes the false path before any view is attached.
	 */
	public void setAlbumList(List<Album> albumList, boolean needUpdate) {
		this.albumList = albumList;
		if (needUpdate) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		if (albumList == null)
			return 0;
		return this.albumList.size();
	}

	@Override
	public Album getItem(int position) {
		if (albumList == null)
			return null;
		return this.albumList.get(position);
	}

	/**
	 * Matches names exactly and case-sensitively. Albums with a null or empty name are skipped, so
	 * an empty query returns false.
	 */
	public boolean findAlbum(String albumName) {
		if (albumList == null)
			return false;
		for (Album album : albumList) {
			if (!TextUtils.isEmpty(album.albumName)
					&& album.albumName.equals(albumName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an album's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are reused, and the layout from getViewResId must contain cloud_photo_image,
		// cloud_photo_text, cloud_photo_sign_text and video_img.
		if (convertView == null) {
			convertView = mInflater.inflate(getViewResId(), null);
		}
		ImageView imageView = (RadiusImageView) convertView.findViewById(R.id.cloud_photo_image);
		imageView.setVisibility(View.VISIBLE);
		final Album currentalbum = getItem(position);
		if (currentalbum != null) {
			updateText(currentalbum, convertView);
			loadImage(currentalbum, imageView, R.drawable.v4_default_photo);
			initVideoImg(convertView, currentalbum);
			setListener(currentalbum, convertView);
		} else {
			imageView.setImageResource(R.drawable.v4_default_photo);
		}
		return convertView;
	}

	/**
	 * The video marker shows only when the cover is a VideoImageInfo; an album with no cover hides
	 * it.
	 */
	protected void initVideoImg(View viewRoot, final Album album) {
		if (album.coverImage == null) {
			viewRoot.findViewById(R.id.video_img).setVisibility(View.GONE);
			return;
		}
		RadiusImageView videoImg=(RadiusImageView)viewRoot.findViewById(R.id.video_img);
		videoImg.setmRoundRadiusDp(20);
		if(videoImg!=null){
			if (album.coverImage instanceof VideoImageInfo) {
				videoImg.setVisibility(View.VISIBLE);
			} else {
				videoImg.setVisibility(View.GONE);
			}
		}
	}

	private void setListener(final Album currentalbum, View viewRoot) {
		viewRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onGridItemClickListener != null) {
					onGridItemClickListener.onClickListener(currentalbum);
				}
			}
		});
	}

	private void updateText(final Album currentalbum, View viewRoot) {
		TextView textView = (TextView) viewRoot.findViewById(R.id.cloud_photo_text);
		TextView textView1 = (TextView) viewRoot.findViewById(R.id.cloud_photo_sign_text);
		setAlbumName(currentalbum, textView);
		textView1.setText("" + currentalbum.getImagesCount());
	}

	protected void setAlbumName(final Album album, TextView textView) {
		// An album named "Camera", in any letter case, is shown under a localized name instead.
		if (album.albumName.equalsIgnoreCase("Camera")) {
			textView.setText(R.string.v53_photo_camera_photo_name);
		} else {
			textView.setText(album.albumName);
		}
	}

	protected void loadImage(final Album album, final ImageView imageView,
			final int defaultResId) {

		// With no cover, both tags are cleared, so a late result for the view's previous image
		// fails isDesiredImageView and cannot overwrite the default picture.
		if (album.coverImage == null) {
			imageView.setTag(null);
			imageView.setTag(R.id.image_loaded_id_tag, null);
			imageView.setImageResource(defaultResId);
			return;
		}
		if (imageLoaded(imageView, album.coverImage)) {
			return;
		}
		// Marks the view as wanting this cover and clears the drawn mark, so imageLoaded stays
		// false until drawImageView succeeds.
		imageView.setTag(album.coverImage._id);
		imageView.setTag(R.id.image_loaded_id_tag, null);

		imageTask.loadAlbumThumbnail(album, new ImageLoadTask.LoadCallBack() {

			@Override
			public void onSuccess(final Bitmap bitmap) {
				// The callback may arrive on a worker thread. In that case the bitmap is posted to
				// the handler, because Android views may only be changed on the UI thread.
				if (ThreadUtil.isUiThread()) {
					drawImageView(imageView, album.coverImage._id, bitmap);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							drawImageView(imageView, album.coverImage._id,
									bitmap);
						}
					});
				}
			}

			@Override
			public void onFail(String msg) {
				// A failure shows the default picture only if the view still wants this cover, so
				// it cannot wipe a newer image.
				if (isDesiredImageView(album.coverImage._id, imageView)) {
					imageView.setImageResource(defaultResId);
				}
			}

		}, album.coverImage, imageView, defaultResId);
	}

	/**
	 * Returns true only when both the wanted id and the drawn id equal info._id. A view reused for
	 * another image, or still loading, returns false.
	 */
	protected boolean imageLoaded(ImageView imageView, ImageInfo info) {
		boolean result = false;
		Object object = imageView.getTag();
		if (object instanceof Long // check is imageview address already
									// changed
				&& ((Long) object).longValue() == info._id) {
			Object loadedTag = imageView.getTag(R.id.image_loaded_id_tag);
			if (loadedTag instanceof Long // check thumb has been loaded.
					&& ((Long) loadedTag).longValue() == info._id) {
				result = true;
			}
		}
		return result;
	}

	protected void drawImageView(ImageView imageView, long currentImageInfoId,
			Bitmap bitmap) {
		if (isDesiredImageView(currentImageInfoId, imageView)) {
			imageView.setImageBitmap(bitmap);
			imageView.setTag(R.id.image_loaded_id_tag, currentImageInfoId);
		}
	}

	/**
	 * A missing tag or one that is not a Long counts as not wanted.
	 */
	protected boolean isDesiredImageView(long currentImageInfoId,
			ImageView imageView) {
		Object obj = imageView.getTag();
		Long desiredImageId = null;
		if (obj instanceof Long) {
			desiredImageId = ((Long) obj);
		}
		if (desiredImageId == null
				|| currentImageInfoId != desiredImageId.longValue()) {
			return false;
		} else {
			return true;
		}
	}

	public void setOnGridItemClickListener(
			OnGridItemClickListener onGridItemClickListener) {
		this.onGridItemClickListener = onGridItemClickListener;
	}

	/**
	 * Subclasses override this to use another card layout with the same view ids.
	 */
	protected int getViewResId() {
		return R.layout.v4_cloud_gridview_text;
	}

	public static interface OnGridItemClickListener {

		void onClickListener(Album album);
	}
}
