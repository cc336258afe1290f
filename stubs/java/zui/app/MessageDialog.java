/* Stand-in for a missing part of the ROM widget library (zui): plain Android dialogs doing the same work. */
package zui.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An alert dialog that can also show titled items (a bold title over its text) and a check box.
 */
public class MessageDialog extends AlertDialog {
    private final LinearLayout content;
    private final CheckBox checkBox;

    protected MessageDialog(Context context) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);
        checkBox = new CheckBox(context);
        checkBox.setVisibility(View.GONE);
        content.addView(checkBox);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        setView(scroll);
    }

    /** Shows the check box with this text and state. */
    public void setCheckMessage(CharSequence text, boolean checked) {
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    /** Adds items above the check box: titles[i] in bold over messages[i]. */
    void setPairedItems(CharSequence[] titles, CharSequence[] messages, int style) {
        int count = Math.min(titles.length, messages.length);
        int at = content.indexOfChild(checkBox);
        for (int i = 0; i < count; i++) {
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, i == 0 ? 0 : 12, 0, 0);
            TextView message = new TextView(getContext());
            message.setText(messages[i]);
            content.addView(title, at++);
            content.addView(message, at++);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int type;
        private CharSequence checkMessage;
        private boolean checked;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private CharSequence[] itemTitles;
        private CharSequence[] itemMessages;
        private int itemStyle;
        private boolean center;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;
        private MessageDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        /** 0 is the plain message dialog, the only kind made here. */
        public Builder setMessageDialogType(int type) {
            this.type = type;
            return this;
        }

        public Builder setCheckMessage(CharSequence text, boolean checked) {
            this.checkMessage = text;
            this.checked = checked;
            return this;
        }

        public Builder setCheckMessage(int textId, boolean checked) {
            return setCheckMessage(context.getText(textId), checked);
        }

        public Builder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkedListener = listener;
            return this;
        }

        public Builder setPairedItems(CharSequence[] titles, CharSequence[] messages, int style) {
            this.itemTitles = titles;
            this.itemMessages = messages;
            this.itemStyle = style;
            return this;
        }

        public Builder setPairedItems(int titlesId, int messagesId, int style) {
            return setPairedItems(context.getResources().getTextArray(titlesId),
                    context.getResources().getTextArray(messagesId), style);
        }

        public Builder setDialogCenter(boolean center) {
            this.center = center;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MessageDialog create() {
            MessageDialog d = new MessageDialog(context);
            d.setTitle(title);
            if (message != null) {
                d.setMessage(message);
            }
            if (itemTitles != null && itemMessages != null) {
                d.setPairedItems(itemTitles, itemMessages, itemStyle);
            }
            if (checkMessage != null) {
                d.setCheckMessage(checkMessage, checked);
            }
            d.setOnCheckedChangeListener(checkedListener);
            if (positiveText != null) {
                d.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                d.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                d.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            if (dismissListener != null) {
                d.setOnDismissListener(dismissListener);
            }
            d.setCancelable(cancelable);
            if (center && d.getWindow() != null) {
                d.getWindow().setGravity(Gravity.CENTER);
            }
            dialog = d;
            return d;
        }

        /** Shows the dialog made by create(), making it first when there is none. */
        public MessageDialog show() {
            MessageDialog d = dialog != null ? dialog : create();
            d.show();
            return d;
        }
    }
}
