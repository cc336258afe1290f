/*
 * Compound card that inflates v5_main_card_photo into itself, fills its description and button
 * text from XML attributes, and shows images through FixPhotoView. Taps on the button and on the
 * whole card both reach onClick, which forwards them to the single listener set through
 * setClickListener, if there is one.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.photo.view.FixPhotoView

class PhotoBackupCardView : LinearLayout, View.OnClickListener {

    private var mDescTextView: TextView? = null
    private var mBtnTextView: TextView? = null

    private var mFixPhotoView: FixPhotoView? = null
    private var mDescText: CharSequence? = null
    private var mBtnText: CharSequence? = null
    private var clickListener: OnClickListener? = null
    private var mContext: Context? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // Attributes are read before initUi so that setContentText can apply them; the
        // context-only constructor skips them, which leaves both texts null.
        initFromAttributes(context, attrs)
        mContext = context
        initUi(mContext!!)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initFromAttributes(context, attrs)
        mContext = context
        initUi(mContext!!)
    }

    constructor(context: Context) : super(context) {
        mContext = context
        initUi(mContext!!)
    }

    private fun initUi(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.v5_main_card_photo, this, true)
        mDescTextView = findViewById(R.id.photo_card_desc)
        mBtnTextView = findViewById(R.id.photo_card_btn)
        mFixPhotoView = findViewById(R.id.show_photos_view)
        mBtnTextView!!.setOnClickListener(this)
        setContentText()
        setOnClickListener(this)
    }

    private fun initFromAttributes(context: Context, attrs: AttributeSet) {
        // Both texts come from the SettingItem styleable at fixed indices, and recycle releases
        // the TypedArray after reading.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem)
        mDescText = ta.getString(14)
        mBtnText = ta.getString(17)
        ta.recycle()
    }

    /**
     * Replaces the description that was taken from the XML attributes.
     */
    fun setDescription(charSequence: CharSequence) {
        mDescTextView!!.text = charSequence
    }

    /**
     * A null list is ignored, so the images shown before stay in place.
     */
    fun setImages(images: List<ImageInfo>?) {
        if (images != null) {
            mFixPhotoView?.setImageSource(images)
        }
    }

    private fun setContentText() {
        mDescTextView!!.text = mDescText
        mBtnTextView!!.text = mBtnText
    }

    fun setClickListener(l: OnClickListener) {
        clickListener = l
    }

    /**
     * When no listener has been set, taps are dropped.
     */
    override fun onClick(view: View) {
        if (clickListener != null) {
            clickListener!!.onClick(view)
        }
    }

    companion object {
        private val TAG = PhotoBackupCardView::class.java.simpleName
    }
}
