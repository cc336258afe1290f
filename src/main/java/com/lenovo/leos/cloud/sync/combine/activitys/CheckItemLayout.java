/*
 * A row view for one contact check item, listing its picture, name, phone number and a check box.
 * The constructor inflates the layout, starts the box checked and passes the box's toggles to the
 * caller's listener. initItemMessage binds a CheckItem and fills the row from it. Attaching to a
 * window starts a photo load keyed by the bound item's id through a shared loader, and detaching
 * cancels it, so an item must be bound before attachment for a photo to load. The setters below
 * change one widget each and leave the bound item unchanged.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoAsyncLoader;

public class CheckItemLayout extends LinearLayout {
	
	private static final String TAG = "CheckItemLayout";
	private ImageView accountPic;
	private TextView accountName;
	private TextView accountPhoneNumber;
	private CheckBox checkBox;
	private ImageView combinedIcon;
	private TextView defaultPhoto;
	private CheckItem checkItem;
    private ContactPhotoAsyncLoader photoAsyncLoader;
	private AsyncTask asyncTask;
	
	public CheckItemLayout(Context context,CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		super(context);
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.v4_new_check_item_layout,this);
		accountPic = (ImageView) findViewById(R.id.user_icon);
		accountName = (TextView) findViewById(R.id.user_name);
		accountPhoneNumber =  (TextView) findViewById(R.id.user_phoneNumber);
		checkBox = (CheckBox) findViewById(R.id.contact_check);
        defaultPhoto = (TextView) findViewById(R.id.contact_photo_default);
		// The box is checked before the listener is set, so this first check does not reach the
		// caller's listener.
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
		combinedIcon = (ImageView) findViewById(R.id.combined_icon);
		photoAsyncLoader = ContactPhotoAsyncLoader.getInstance(context);
	}
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new photo load starts only when no earlier task exists or the last one has finished
		// or was cancelled, so reattaching during a load does not queue a second one.
		if(asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED || asyncTask.isCancelled()) {
			if(checkItem != null) {
				V5RecyclableContact v5RC = new V5RecyclableContact();
				v5RC.cid = checkItem.getCheckItemId();
				// The contact passed to the loader carries only the item id, and the loaded photo
				// goes into accountPic.
				asyncTask = photoAsyncLoader.loadContactPhoto(accountPic, v5RC);
			}
		}
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A running or still pending task is cancelled.
		if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Passing true allows a task that is already running to be interrupted.
			asyncTask.cancel(true);
		}
	}
	
	/**
	 * Needs a bound item, or this throws NullPointerException. It stores 1 or 0 on the item but
	 * does not change the box.
	 */
	public void setIsChecked(boolean isChecked){
		checkItem.setIsCheacked(isChecked ? 1 : 0);
	}
	
	public void hideCheckbox(){
		// INVISIBLE hides the box but keeps its space in the row, unlike GONE.
		checkBox.setVisibility(INVISIBLE);
	}
	
	public CheckItem getCheckItem() {
		return checkItem;
	}
	
	/**
	 * Because the listener is already set, a bind that flips the box also calls the caller's
	 * listener.
	 */
	public void initItemMessage(CheckItem checkItem) {
		// Clears any background set earlier through setAccountPic(Drawable), so a reused row does
		// not keep an old picture.
		accountPic.setBackgroundDrawable(null);
		this.checkItem = checkItem;
		accountName.setText(checkItem.getUserName());
		// For a name "Anna" the placeholder is "A"; a null or empty name gives an empty
		// placeholder.
		defaultPhoto.setText(TextUtils.isEmpty(checkItem.getUserName()) ? "" : checkItem.getUserName().substring(0, 1));
		accountPhoneNumber.setText(checkItem.getPhoneNumber());
		// The box follows the check state of the bound item.
		checkBox.setChecked(checkItem.getIsCheacked() == 1);
		if(checkItem.getImage() != null){
			try{
				byte[] bts = checkItem.getImage();
				int size = bts.length;
				LogUtil.i(TAG, checkItem.getUserName()+"的图片大小:"+size);
				// Scales the stored bytes to a 60 by 60 square; on failure the picture is
				// cleared.
				Bitmap bm = ScalingUtilities.createSquareScaledThumbnail(bts, ScalingUtilities.ScalingLogic.FIT, 60, 60);
				accountPic.setImageDrawable(new BitmapDrawable(bm));
			}catch(Exception e){
				e.printStackTrace();
				accountPic.setImageDrawable(null);
			}
		}else{
			accountPic.setImageDrawable(null);
		}
		
	}
	
	public void showFinished() {
		combinedIcon.setVisibility(VISIBLE);
	}

	public void setImage(byte[] image) {
		// The array must not be null; bytes that cannot be decoded give a null bitmap, which
		// leaves the picture empty.
		accountPic.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
	}
	
	public void setAccountName(String name) {
		accountName.setText(name);
	}
	
	public void setAccountPic(Drawable drawable) {
		accountPic.setBackgroundDrawable(drawable);
	}
	
	public void setAccountPic(Bitmap bmp) {
		accountPic.setImageBitmap(bmp);
	}
	
	public void setAccountPhoneNumber(String phoneNumber) {
		accountPhoneNumber.setText(phoneNumber);
	}
}
