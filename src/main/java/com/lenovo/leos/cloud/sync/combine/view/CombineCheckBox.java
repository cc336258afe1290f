/*
 * A row view for contact merging that shows either a check item row or a contact-name row with a
 * photo, both inside one inflated layout. setCheckBoxItem picks the mode and rebinds checkBox and
 * textView to that mode's widgets, so calls made before it act on the default item widgets.
 * Checking turns the label black and unchecking turns it gray. In contact mode with a cid set,
 * attaching to a window starts an async photo load, and detaching cancels that load while it is
 * running.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoAsyncLoader;

public class CombineCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private ImageView checkItem;

    private ContactPhotoAsyncLoader photoAsyncLoader;

    private TextView textView;

    private TextView subDesc;

    private CheckBox checkBox;

    private View titleLine;

    private View checkLayout;

    private  View v5ContactName;

    private String mainText;

    private TextView contactDefaultPhoto;

    /**
     * -1 means no contact, and onAttachedToWindow then skips the photo load.
     */
    private long cid = -1L;

    public void setCid(long cid) {
        this.cid = cid;
    }

    public CombineCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the layout and binds the child views.
     */
    public CombineCheckBox(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.v4_combine_checkbox, this);
        textView = (TextView) findViewById(R.id.desc);
        subDesc = (TextView) findViewById(R.id.sub_desc);
        checkBox = (CheckBox) findViewById(R.id.cb);
        titleLine = findViewById(R.id.titleline);
        checkLayout = findViewById(R.id.checkbox_layout);
        v5ContactName = findViewById(R.id.checkbox_layout_v5_contact);
        contactDefaultPhoto = (TextView) findViewById(R.id.contact_photo_default);
        // The contact-name part starts hidden, so a new row is in check item mode.
        v5ContactName.setVisibility( GONE );
        checkBox.setOnCheckedChangeListener(this);
        photoAsyncLoader = ContactPhotoAsyncLoader.getInstance( context );
        invisibleTitleLine();
    }

    public void invisibleTitleLine() {
        titleLine.setVisibility(GONE);
    }

    /**
     * The tag goes on both clickable containers so a shared click listener can read it whichever
     * one is visible.
     */
    public void setChecboxTag(int tag) {
        checkLayout.setTag(tag);
        v5ContactName.setTag(tag);
    }

    public int getCheckboxTag() {
        // Reads only checkLayout's tag; unboxing throws NullPointerException if setChecboxTag was
        // never called.
        return (Integer) checkLayout.getTag();
    }

    @Override
    public void setClickable(boolean flag) {
        // Forwards only to checkLayout, so the row itself and the contact-name part keep their own
        // clickability.
        checkLayout.setClickable(flag);
    }

    public void setCheckBoxItem( boolean isItem ) {
        checkLayout.setVisibility( isItem ? VISIBLE : GONE );
        v5ContactName.setVisibility( isItem ? GONE : VISIBLE );
        checkBox = (CheckBox) findViewById( isItem ? R.id.cb : R.id.combine_contact_name_checkbox );
        // The listener is registered on the newly bound box so its label colour follows checking;
        // the box bound before keeps its listener too.
        checkBox.setOnCheckedChangeListener(this);
        textView = (TextView) findViewById( isItem ? R.id.desc : R.id.combine_contact_name );
        if( !isItem ) {
            // checkItem is set only in contact mode, and onAttachedToWindow needs it to load a
            // photo.
            checkItem = (ImageView) findViewById(R.id.contact_photo);
        }
    }

    private AsyncTask asyncTask;

    public void setText(String text) {
        // mainText keeps the full text; the display cuts anything over 18 characters, so a
        // 20-character name shows its first 18 characters plus "...".
        mainText = text;
        if (!TextUtils.isEmpty(text)) {
            if (text.length() > 18) {
                text = text.substring(0, 18) + "...";
            }
        }
        textView.setText(text);
        // The placeholder photo shows the first character of the displayed text.
        if (contactDefaultPhoto != null && !TextUtils.isEmpty(text))
            contactDefaultPhoto.setText(text.substring(0, 1));
    }

    public void setSubText(String text) {
        subDesc.setText(text);
    }

    public String getMainText() {
        return mainText;
    }

    public String getText() {
        // Returns the displayed text, which may be cut short, unlike getMainText.
        return textView.getText().toString();
    }

    public void setChecked(boolean boo) {
        checkBox.setChecked(boo);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setClickListener(OnClickListener listener) {
        checkLayout.setOnClickListener(listener);
        v5ContactName.setOnClickListener( listener );
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean check) {
        if (check) {
            textView.setTextColor(getResources().getColor(R.color.v4_black));
        } else {
            textView.setTextColor(getResources().getColor(R.color.v4_gray));
        }
    }

    public void setCheckBoxVisibility(int visibility) {
        checkBox.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new load starts only when there is no earlier task or it has finished, so attaching
        // again during a load does not start a second one.
        if ((asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) && checkItem != null && cid != -1) {
            V5RecyclableContact contact = new V5RecyclableContact();
            contact.cid = cid;
            asyncTask = photoAsyncLoader.loadContactPhoto(checkItem, contact);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a RUNNING task is cancelled; a PENDING task is left to run, and cancel(true) may
        // interrupt the worker thread.
        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }
    }
}
