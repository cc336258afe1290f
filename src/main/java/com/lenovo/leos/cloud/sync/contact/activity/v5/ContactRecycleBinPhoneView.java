/*
 * Compound row that shows a phone number, an optional address line and a phone icon. All three
 * constructors inflate the same layout through initUi. setPhoneNumber stores the number with
 * spaces removed, along with a PhoneCallClickListener. Tapping the icon hands that number to the
 * listener.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.R;

/**
 * 自定义的电话号码条目类型
 */
public class ContactRecycleBinPhoneView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    private TextView phonenumber;
    private ImageView phoneImg;
    private TextView addrtext;
    /**
     * The last non-empty number with spaces removed. This is what the call listener receives.
     */
    private String phonenum;

    /**
     * Null until setPhoneNumber supplies one. While null, tapping the icon only logs.
     */
    private PhoneCallClickListener phoneClickCallback;

    /**
     * Instantiates a new contact phone view.
     *
     * @param context the context
     */
    public ContactRecycleBinPhoneView(Context context) {
        super(context);
        mContext = context;
        initUi();
    }

    /**
     * Instantiates a new contact phone view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ContactRecycleBinPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUi();
    }

    /**
     * Instantiates a new contact phone view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ContactRecycleBinPhoneView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initUi();
    }

    public void initUi() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is attached to this view, so the lookups below search this view's own
        // children.
        layoutInflater.inflate(R.layout.v5_contact_recyclebin_phone_item, this,
                true);
        phonenumber = (TextView) this.findViewById(R.id.phone);
        addrtext = (TextView) this.findViewById(R.id.addrtext);
        phoneImg = (ImageView) this.findViewById(R.id.phone_icon);
        // The icon is the only child given a click listener, so it is the only tap target.
        phoneImg.setClickable(true);
        phoneImg.setOnClickListener(this);
    }

    /**
     * Hiding uses INVISIBLE, so the icon keeps its space and the row does not shift.
     */
    public void setPhoneImgVisable(boolean flag) {
        if (flag)
            phoneImg.setVisibility(View.VISIBLE);
        else
            phoneImg.setVisibility(View.INVISIBLE);
    }

    public void setPhoneNumber(String data, PhoneCallClickListener clickCallback, String addr) {
        LogHelper.d("", "ContactRecycleBinPhoneView-setPhoneNumber-phone=" + data + ",addrText=" + addr);
        // Null or empty data leaves the previous number shown and stored. For example, "12 34 56"
        // becomes "123456".
        if (phonenumber != null && !TextUtils.isEmpty(data)) {
            phonenum = data.replace(" ", "");
            phonenumber.setText(data.replace(" ", ""));
        }
        if (addrtext != null && !TextUtils.isEmpty(addr)) {
            addrtext.setVisibility(View.VISIBLE);
            addrtext.setText(addr);
        } else {
            // A null or empty address removes the line with GONE, which frees its space.
            addrtext.setVisibility(View.GONE);
        }
        // The listener is replaced on every call, even with null.
        phoneClickCallback = clickCallback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        LogHelper.d("", "ContactRecycleBinPhoneView-onClick-id=" + id);
        switch (id) {
            case R.id.phone_icon:
                LogHelper.d("", "ContactRecycleBinPhoneView-onClick-call-phone=" + phonenum);
                if (null != phoneClickCallback) {
                    LogHelper.d("", "ContactRecycleBinPhoneView-onClick-call-phone-callback=" + phonenum);
                    phoneClickCallback.onClick(phonenum);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Receives the number with spaces removed.
     */
    public interface PhoneCallClickListener {
        void onClick(String num);
    }
}
