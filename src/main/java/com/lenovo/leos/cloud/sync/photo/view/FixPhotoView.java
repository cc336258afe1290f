/*
 * Inflates five rounded image views into this layout, and setImageSource fills at most the first
 * three from the list it receives. Each view is tagged with its image's _id and loaded through a
 * local ImageLoadTask, whose callback reloads with itself when asked.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.util.List;

public class FixPhotoView extends RelativeLayout implements View.OnClickListener {
	
	
	private View rootView;
	private ImageLoadTask mImageLoadTask;
	
	private RadiusImageView imageOne;
	private RadiusImageView imageTwo;
	private RadiusImageView imageThree;
	private RadiusImageView imageFour;
	private RadiusImageView imageFive;

	public FixPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mImageLoadTask = TaskFactory.getLocalImageLoadTask(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so rootView is the same
		// object.
		rootView = inflater.inflate(R.layout.v6_show_need_backup_view, this,true);
		imageOne = (RadiusImageView) rootView.findViewById(R.id.need_show_first);
		imageTwo = (RadiusImageView) rootView.findViewById(R.id.need_show_second);
		imageThree = (RadiusImageView) rootView.findViewById(R.id.need_show_third);
		imageFour = (RadiusImageView) rootView.findViewById(R.id.need_show_four);
		imageFive = (RadiusImageView) rootView.findViewById(R.id.need_show_five);
		
		// Each thumbnail gets a 15 dp corner radius through setmRoundRadiusDp.
		imageOne.setmRoundRadiusDp(15);
		imageTwo.setmRoundRadiusDp(15);
		imageThree.setmRoundRadiusDp(15);
		imageFour.setmRoundRadiusDp(15);
		imageFive.setmRoundRadiusDp(15);
		
		
		imageOne.setOnClickListener(this);
		imageTwo.setOnClickListener(this);
		imageThree.setOnClickListener(this);
		imageFour.setOnClickListener(this);
		imageFive.setOnClickListener(this);

	}
	
	
	private void loadImage(final ImageInfo path, final View v , int id) {
		final ImageView img = (ImageView) v.findViewById(id);
		// The tag is the image _id as a Long, the same id handed to the callback.
		img.setTag(Long.valueOf(path._id));
		v.findViewById(id);
		mImageLoadTask.loadThumbnail(path , new ImageSyncLoadCallBack(v,Long.valueOf(path._id),true,1){
			@Override
			protected void reloadImage() {
				// Reissues the load with this same callback and image view.
				mImageLoadTask.loadThumbnail(path, this,img);
			}
		}  ,img);
	}


	@Override
	public void onClick(View v) {
		v.getId();
	}

	public void setImageSource(List<ImageInfo> images) {
		// A null or empty list returns early and leaves the current thumbnails as they are.
		if(images != null && images.size() > 0){
			// All five views are hidden first so a shorter list leaves no stale images; a list of
			// two shows only the first two views.
			imageFive.setVisibility(GONE);
			imageFour.setVisibility(GONE);
			imageThree.setVisibility(GONE);
			imageTwo.setVisibility(GONE);
			imageOne.setVisibility(GONE);
			
			// Only the first three entries are loaded, so later entries and the fourth and fifth
			// views stay hidden.
			if(images.size() >= 1){
				ImageInfo path = images.get(0);
				imageOne.setVisibility(VISIBLE);
				loadImage(path ,rootView,R.id.need_show_first );
			}
			
			if(images.size() >= 2){
				ImageInfo path = images.get(1);
				imageTwo.setVisibility(VISIBLE);
				loadImage(path ,rootView,R.id.need_show_second);
			}
			
			if(images.size() >= 3){
				ImageInfo path = images.get(2);
				imageThree.setVisibility(VISIBLE);
				loadImage(path ,rootView,R.id.need_show_third);
			}
		}
		
	}

}
