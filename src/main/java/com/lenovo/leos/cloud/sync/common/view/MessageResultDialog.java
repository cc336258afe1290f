package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * A message dialog that reports a finished task. The screens set its title and message and hear
 * both buttons through one listener, carried in each button's tag as LenovoDialog expects.
 */
public class MessageResultDialog extends Dialogs.LenovoDialog implements ResultDialog {

    TextView mText;

    public MessageResultDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void initBodyView(Context context) {
        this.setTitleMargin(-1, 0);
        setContentView(getLayoutId());
        mText = (TextView) mBody.findViewById(R.id.lenovo_dialog_message_id);
        mText.setGravity(Gravity.CENTER);
        Button button = getButtonById(BUTTON_POSITIVE);
        if (button != null) {
            button.setText(R.string.dialog_confirm);
        }
    }

    protected int getLayoutId() {
        return R.layout.lenovo_dialog_message;
    }

    public void setMessage(int id) {
        setMessage(mResources.getText(id));
    }

    @Override
    public MessageResultDialog setMessage(CharSequence message) {
        mText.setText(message);
        return this;
    }

    @Override
    public void setButtonClickListener(OnClickListener buttonListener) {
        for (int id : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            Button button = getButtonById(id);
            if (button != null) {
                button.setOnClickListener(this);
                button.setTag(buttonListener);
            }
        }
    }
}
