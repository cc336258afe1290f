/*
 * Binds an on-screen KeyBoardViewX to one EditText, so that taps on the keyboard edit the field's
 * text directly instead of going through the system input method. The constructor installs a
 * single action listener. Every keyboard event first goes to an optional
 * OnZuiKeyboardActionListener, and the default handling runs only when that listener returns false
 * or is unset. The default handling edits text at the cursor, toggles shift, hides the view,
 * reports the done key, or swaps between the letter-number and symbol layouts, tracking the shown
 * layout in mIsLetterNumber. Visibility, vibration and a theme-change receiver are controlled by
 * separate public calls.
 */
package zui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class KeyBoardViewXUtils {

    private static final String TAG = "KeyBoardViewXUtils";

    private KeyBoardViewX mKeyboardViewX;
    private OnKeyDonePressListener mOnKeyDonePressListener;

    private EditText editText;
    private Context mContext;

    private OnZuiKeyboardActionListener mZuiKeyboardActionListener;

    /**
     * The keyboard starts on the letter-number layout, which matches the initial true value of
     * mIsLetterNumber, so the first mode-change key switches to symbols; key previews are turned
     * off.
     */
    public KeyBoardViewXUtils(KeyBoardViewX keyboardViewX, EditText editText, Context context) {
        //disabled keyboard input method
        editText.setInputType(InputType.TYPE_NULL);
        this.mKeyboardViewX = keyboardViewX;
        this.editText = editText;
        mKeyboardViewX.setOnKeyboardActionListener(listener);
        mKeyboardViewX.setKeyboard(mKeyboardViewX.mKeyboardLetterNumber);
        mKeyboardViewX.setEnabled(true);
        mKeyboardViewX.setPreviewEnabled(false);
        mContext = context;
    }

    /**
     * Visibility changes only when the keyboard is GONE or INVISIBLE, so calling this while it is
     * already visible does nothing.
     */
    public void showKeyboard() {
        int visibility = mKeyboardViewX.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            mKeyboardViewX.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both VISIBLE and INVISIBLE end as GONE, so the hidden keyboard takes no layout space.
     */
    public void hideKeyboard() {
        int visibility = mKeyboardViewX.getVisibility();
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE) {
            mKeyboardViewX.setVisibility(View.GONE);
        }
    }

    /**
     * True while the letter-number layout is shown; it is flipped together with the layout on each
     * mode-change key.
     */
    private boolean mIsLetterNumber = true;

    public void setOnKeyDonePressListener(OnKeyDonePressListener mOnKeyDonePressListener) {
        this.mOnKeyDonePressListener = mOnKeyDonePressListener;
    }

    /**
     * Each callback offers the event to mZuiKeyboardActionListener first; a true return means that
     * listener consumed the event, and the default handling after the check is skipped.
     */
    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.zuiSwipeUp()) {
                    return;
                }
            }
        }

        @Override
        public void swipeRight() {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.zuiSwipeRight()) {
                    return;
                }
            }
        }

        @Override
        public void swipeLeft() {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.zuiSwipeLeft()) {
                    return;
                }
            }
        }

        @Override
        public void swipeDown() {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.zuiSwipeDown()) {
                    return;
                }
            }
        }

        @Override
        public void onText(CharSequence text) {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.onZuiText(text)) {
                    return;
                }
            }
        }

        @Override
        public void onRelease(int primaryCode) {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.onZuiRelease(primaryCode)) {
                    return;
                }
            }
            // After a key is released, the caps-lock state is redrawn and the view is invalidated
            // so the new key states are painted.
            mKeyboardViewX.redrawCapsLock();
            mKeyboardViewX.invalidate();
        }

        @Override
        public void onPress(int primaryCode) {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.onZuiPress(primaryCode)) {
                    return;
                }
            }
            mKeyboardViewX.onPressKeys(primaryCode);
        }

        @Override
        public void onKey(int key, int[] keyCodes) {
            if (null != mZuiKeyboardActionListener) {
                if (mZuiKeyboardActionListener.onZuiKey(key, keyCodes)) {
                    return;
                }
            }
            // The cursor position is read once before the switch; delete and insert both act at
            // selectionStart and ignore any selection end.
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            switch (key) {
                case Keyboard.KEYCODE_DELETE:// 回退
                    if (editable != null && editable.length() > 0) {
                        // Only the single character before the cursor is removed, so "abc" with
                        // the cursor at 2 becomes "ac"; with the cursor at 0 nothing is deleted.
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    }
                    break;
                case Keyboard.KEYCODE_SHIFT: // 大小写切换
                    mKeyboardViewX.handleShiftPress();
                    break;
                case Keyboard.KEYCODE_CANCEL:// 取消
                    // Hides the keyboard directly, without the visibility check that hideKeyboard
                    // uses.
                    mKeyboardViewX.setVisibility(View.GONE);
                    break;
                case Keyboard.KEYCODE_DONE: // 确定
                    if (mOnKeyDonePressListener != null) {
                        // The done key only notifies; it neither hides the keyboard nor changes
                        // the text.
                        mOnKeyDonePressListener.onKeyDonePress();
                    }
                    break;
                case Keyboard.KEYCODE_MODE_CHANGE: // 切换字母数字键盘
                    if (mIsLetterNumber){
                        mIsLetterNumber = false;
                        mKeyboardViewX.setKeyboard(mKeyboardViewX.mKeyboardSymbols);
                    }else {
                        mIsLetterNumber = true;
                        mKeyboardViewX.setKeyboard(mKeyboardViewX.mKeyboardLetterNumber);
                    }
                    // Runs after either layout swap, so the view is asked to resize for whichever
                    // layout was just set.
                    mKeyboardViewX.requestSizeChanged();
                    break;
                default:// 输入普通
                    // Any other code is treated as a character: the key code is cast to a char and
                    // inserted at the cursor, so code 97 inserts "a" ahead of the existing text
                    // from that point.
                    editable.insert(start, Character.toString((char) key));
                    break;
            }
        }
    };

    /**
     * This receiver only logs when the theme-change broadcast arrives; the two theme methods below
     * register and unregister it.
     */
    private BroadcastReceiver mThemeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive:: theme changed");
        }
    };

    //===============For ZUI Theme start ==================//

    /**
     * 注册Theme更新Message
     * @param context
     */
    public void registerThemeMessage(Context context){
        final IntentFilter intentFilter = new IntentFilter("com.syteza.intent.action.THEME_CHANGED");
        // Each call registers the same receiver instance. Pair it with unregisterThemeMessage on
        // the same context, because Android throws IllegalArgumentException when asked to
        // unregister a receiver that is not registered.
        context.registerReceiver(mThemeChangeReceiver, intentFilter);
    }

    /**
     * 取消注册Theme更新Message
     * @param context
     */
    public void unregisterThemeMessage(Context context){
        context.unregisterReceiver(mThemeChangeReceiver);
    }


    /**
     * 设置键盘是否打开震动
     * @param enable
     */
    public void enableKeyboardViewXVibrate(boolean enable){
        // Writes the view's enableVibrate field directly and changes no other state.
        mKeyboardViewX.enableVibrate = enable;
    }

    /**
     * Passing null restores the default handling for every event, since each callback checks for
     * null first.
     */
    public void setOnZuiKeyboardActionListener(OnZuiKeyboardActionListener zuiKeyboardActionListener){
        mZuiKeyboardActionListener = zuiKeyboardActionListener;
    }

    /**
     * The done key calls this only when a listener has been set, and setting a new listener
     * replaces the previous one.
     */
    public interface OnKeyDonePressListener {

        /**
         * OnKeyDonePress
         */
        void onKeyDonePress();
    }
    //===============For ZUI Theme end ==================//

    public interface OnZuiKeyboardActionListener{

        /**
         * swipe up
         */
        boolean zuiSwipeUp();

        /**
         * swipe right
         */
        boolean zuiSwipeRight();

        /**
         * swipe left
         */
        boolean zuiSwipeLeft();

        /**
         * swipe down
         */
        boolean zuiSwipeDown();

        /**
         * on text
         */
        boolean onZuiText(CharSequence text);

        /**
         * on release
         */
        boolean onZuiRelease(int primaryCode);

        /**
         * on press
         */
        boolean onZuiPress(int primaryCode);

        /**
         * on key
         */
        boolean onZuiKey(int key, int[] keyCodes);
    }
}
