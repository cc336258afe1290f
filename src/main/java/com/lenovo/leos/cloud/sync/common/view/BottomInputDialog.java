/*
 * Shows a bottom-style dialog with a title and one text field, placed by a gravity that defaults
 * to center. The views are built in onCreate, and the title and gravity stored before then are
 * applied there. After that, setTitleText writes to the view directly. Cancel calls doCancel on
 * the registered listener, and confirm calls doConfirm with the trimmed input. The input is saved
 * under "INPUT" in the instance state and put back into the field on recreation.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class BottomInputDialog extends Dialog {
    private Context context;
    private ClickListenerInterface clickListenerInterface;
    private TextView titleView;
    private String titleText;
    private EditText editText;
    /**
     * This is applied to the window only in onCreate, so setGravity after creation has no effect
     * until the dialog is created again.
     */
    private int gravity=Gravity.CENTER;

    public interface ClickListenerInterface {
        void doConfirm(String text);
        void doCancel();
    }

    public BottomInputDialog(Context context) {
        super(context, R.style.v5_bottom_dialog);
        this.context = context;
    }

    public void setGravity(int gravity) {
        this.gravity=gravity;
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        // The trimmed text is stored, so restored input loses its leading and trailing spaces.
        state.putString("INPUT",getInputText());
        return state;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.v5_bottom_input_dialog, null);
        editText=(EditText)view.findViewById(R.id.lenovo_dialog_edit_text);
        // savedInstanceState is non-null only when restoring, and then the text saved under
        // "INPUT" refills the field.
        if(savedInstanceState!=null){
            final String lastInput=savedInstanceState.getString("INPUT");
            editText.setText(lastInput);
        }
        titleView= (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText(titleText);
        view.findViewById(R.id.btn_negative).setOnClickListener(new clickListener());
        view.findViewById(R.id.btn_positive).setOnClickListener(new clickListener());
        setContentView(view);
        final Window  window=getWindow();
        if(window!=null){
            window.setGravity(gravity);
        }
    }

    /**
     * This must be set before any button is clicked, because the click handler calls the listener
     * directly.
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;

    }

    /**
     * Before onCreate, titleView is null, so the text is only kept in titleText and applied when
     * the views are built.
     */
    public void setTitleText(String newTitle){
        if(titleView!=null){
            titleView.setText(newTitle);
        }
        titleText=newTitle;
    }

    /**
     * Returns "" before onCreate, when no field exists yet; otherwise the text is trimmed, so "
     * abc " gives "abc".
     */
    public String getInputText(){
        if(editText!=null){
            final String text=editText.getText().toString().trim();
            return text;
        }
        return "";
    }


    /**
     * One instance is made per button, and each dispatches on the clicked view's id.
     */
    private class clickListener implements View.OnClickListener {

        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_negative:
                    clickListenerInterface.doCancel();
                    break;
                case R.id.btn_positive:
                    clickListenerInterface.doConfirm(getInputText());
                    break;
            }
        }

    }

}
