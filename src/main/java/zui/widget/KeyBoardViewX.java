/*
 * Draws a soft keyboard on top of the platform KeyboardView, painting done, shift, delete and
 * mode-change keys with their own rounded backgrounds, text colors and icons after the base view
 * has drawn. Construction picks portrait or landscape dimensions, builds two Keyboard layouts and
 * shows the letter/number one. Each onDraw rebuilds mReDrawKeys from the current keyboard, paints
 * those keys, then paints the pressed key last so it sits on top. Callers report a press through
 * onPressKeys, which keeps it in mTouchKey until the next touch up or cancel. handleShiftPress
 * toggles letter case by editing the shared letter layout's labels and codes in place.
 */
package zui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zui.platform.R;
import zui.themes.ThemeManager;

public class KeyBoardViewX extends KeyboardView {
    private static final String TAG = "KeyBoardViewX";

    /**
     * Marker meaning no override, so the drawer's default applies; because -1 is also opaque white
     * as an ARGB int, that exact color cannot be passed as an override.
     */
    public static final int INVALID_COLOR = -1;

    /**
     * Keys painted over the base rendering, visited from last to first; onDraw clears and refills
     * it from the current keyboard, so entries added elsewhere last only until the next draw.
     */
    public ArrayList<ZuiCustomKey> mReDrawKeys;
    /**
     * Both layouts are built once, from the orientation seen at construction; handleShiftPress
     * changes the letter/number one in place.
     */
    public Keyboard mKeyboardLetterNumber;
    public Keyboard mKeyboardSymbols;
    /**
     * Haptic feedback on key down needs both this flag and the system haptic setting.
     */
    public boolean enableVibrate = false;
    private Typeface mFont;
    private boolean mIsUpper = false;
    private Paint mPaint;
    /**
     * The key currently shown as pressed; set by onPressKeys, cleared on touch up or cancel, and
     * painted after every other custom key.
     */
    private ZuiCustomKey mTouchKey;
    private Canvas mCanvas;
    private AudioManager mAudioManager;
    private Context mContext;

    /**
     * The system sound and haptic settings are read once in initParams and are not read again by
     * this view.
     */
    private int mSoundEffectsEnabled;
    /**
     * Latest onSizeChanged arguments, kept so requestSizeChanged can replay them.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int oldW = 0;
    private int oldH = 0;

    private float mKeyRadiusCorner;
    private int mPicPaddingLeft;
    private int mPicPaddingTop;
    private int mKeyPressBgColor;
    private int mKeyTextSize;
    private int mDarkKeyPressBgColor;
    private int mCapsLockUpperBgColor;
    private int mKeyDarkBgColor;
    private int mKeyTextNormalColor;
    private int mKeyTextPressColor;
    private int mConfirmKeyTextColorNormal;
    private int mConfirmKeyTextColorPress;
    private int mConfirmKeyBackgroundColor;
    private int mHapticFeedbackEnabled;

    public KeyBoardViewX(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initParams(context);
    }

    public KeyBoardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initParams(context);
    }

    public KeyBoardViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParams(context);
    }

    /**
     * Reads colors and the theme font first, then the orientation-specific dimensions and layouts;
     * setKeyboard comes last because the layouts only exist after the branch below has built them.
     */
    private void initParams(Context context) {
        mContext = context;
        mPaint = new Paint();

        mKeyPressBgColor = getResources().getColor(R.color.keyboardviewx_key_press_bg_color);
        mDarkKeyPressBgColor = getResources().getColor(R.color.keyboardviewx_key_press_bg_dark_color);
        mCapsLockUpperBgColor = getResources().getColor(R.color.keyboardviewx_capslock_press_bg_color);
        mKeyDarkBgColor = getResources().getColor(R.color.keyboardviewx_key_bg_dark_color);

        mKeyTextNormalColor = getResources().getColor(R.color.keyboardviewx_text_normal_color);
        mKeyTextPressColor = getResources().getColor(R.color.keyboardviewx_text_press_color);
        mConfirmKeyTextColorNormal = getResources().getColor(R.color.keyboardviewx_confirm_key_text_normal_color);
        mConfirmKeyTextColorPress = getResources().getColor(R.color.keyboardviewx_confirm_key_text_press_color);
        mFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        // Load Selected Font (if specified)
        Typeface selectedFont = getThemeFont();
        if (selectedFont != null) {
            mFont = selectedFont;
        }

        mConfirmKeyBackgroundColor = getResources().getColor(R.color.keyboardviewx_key_confirm_normal_bg_color);

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSoundEffectsEnabled = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0);
        mHapticFeedbackEnabled = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        getThemeFont();
        boolean isHorizontal = mContext.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The Activity cast is only evaluated in landscape, so there the context must be an
        // Activity or a ClassCastException is thrown; landscape in multi-window mode gets the
        // portrait resources.
        if (isHorizontal && !((Activity) mContext).isInMultiWindowMode()) {
            Log.d("KeyBoardViewX", "alex initParams:: landscape");
            mKeyTextSize = getResources().getDimensionPixelSize(R.dimen.keyboardviewx_key_text_size_land);
            mPicPaddingLeft = (int) getResources().getDimension(R.dimen.keyboardviewx_key_icon_padding_left_land);
            mPicPaddingTop = (int) getResources().getDimension(R.dimen.keyboardviewx_key_icon_padding_top_land);
            mKeyRadiusCorner = getResources().getDimension(R.dimen.keyboardviewx_rectangle_radius_corner_land);
            mKeyboardLetterNumber = new Keyboard(this.mContext, R.xml.keyboardviewx_key_letter_number_land);
            mKeyboardSymbols = new Keyboard(this.mContext, R.xml.keyboardviewx_key_symbols_land);
        } else {
            Log.d("KeyBoardViewX", "alex initParams:: port");
            mKeyTextSize = getResources().getDimensionPixelSize(R.dimen.keyboardviewx_key_text_size_port);
            mPicPaddingLeft = (int) getResources().getDimension(R.dimen.keyboardviewx_key_icon_padding_left_port);
            mPicPaddingTop = (int) getResources().getDimension(R.dimen.keyboardviewx_key_icon_padding_top_port);
            mKeyRadiusCorner = getResources().getDimension(R.dimen.keyboardviewx_rectangle_radius_corner_port);
            mKeyboardLetterNumber = new Keyboard(this.mContext, R.xml.keyboardviewx_key_letter_number_port);
            mKeyboardSymbols = new Keyboard(this.mContext, R.xml.keyboardviewx_key_symbols_port);
        }
        setKeyboard(mKeyboardLetterNumber);
    }


    /**
     * Replays onSizeChanged with the last recorded sizes so KeyboardView redoes its size-dependent
     * work; does nothing until a nonzero width and height have been seen.
     */
    public void requestSizeChanged() {
        if (lastWidth != 0 && lastHeight != 0) {
            onSizeChanged(lastWidth, lastHeight, oldW, oldH);
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class does the real resize work; the sizes are stored afterwards only so they
        // can be replayed.
        super.onSizeChanged(w, h, oldw, oldh);

        // Backup recent sizes for re-layout
        lastWidth = w;
        lastHeight = h;
        oldW = oldw;
        oldH = oldh;
    }

    public int getKeyDarkBgColor() {
        return mKeyDarkBgColor;
    }

    /**
     * Makes the first key in the current keyboard whose primary code equals primaryCode the
     * pressed key, using the platform codes -1 shift, -2 mode change, -4 done and -5 delete. With
     * no match nothing changes. Override colors not set here stay 0, not INVALID_COLOR, so
     * drawTouchKey uses 0 as given.
     */
    public void onPressKeys(int primaryCode) {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            if (key.codes[0] != primaryCode) {
                continue;
            }
            ZuiCustomKey customKey = new ZuiCustomKey();
            customKey.key = key;
            // Done is not part of the else-if chain below, so it keeps only these two overrides.
            if (primaryCode == -4) {
                customKey.customKeyBgColor = mContext.getResources()
                        .getColor(R.color.keyboardviewx_key_confirm_press_bg_color);
                customKey.customKeyTextColor = mConfirmKeyTextColorPress;
            }
            if (primaryCode == -5) {
                customKey.customKeyBgColor = mDarkKeyPressBgColor;
                customKey.icon = mContext.getDrawable(R.drawable.keyboardviewx_delete_press);
            } else if (primaryCode == -1) {
                customKey.customKeyBgColor = mDarkKeyPressBgColor;
                customKey.icon = mContext.getDrawable(R.drawable.keyboardviewx_capslock_press);
                // Pressing shift also rebuilds the shift entry in mReDrawKeys and invalidates the
                // view.
                redrawCapsLock();
            } else if (primaryCode == -2) {
                customKey.customKeyBgColor = mDarkKeyPressBgColor;
                customKey.customKeyTextColor = mKeyTextNormalColor;
            }
            setTouchKey(customKey);
            break;
        }
    }

    /**
     * Toggles mIsUpper and moves every letter key of the letter/number layout by 32 code points,
     * e.g. label "a" with code 97 becomes "A" with code 65 and back. Meeting the shift key
     * triggers redrawCapsLock. The layout is set again afterwards so the view shows the new
     * labels, which also switches to it when the symbols layout was showing.
     */
    public void handleShiftPress() {
        List<Keyboard.Key> keys = mKeyboardLetterNumber.getKeys();
        if (mIsUpper) {
            mIsUpper = false;
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                } else if (key.codes[0] == -1) {
                    redrawCapsLock();
                }
            }
        } else {
            mIsUpper = true;
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                } else if (key.codes[0] == -1) {
                    redrawCapsLock();
                }
            }
        }
        setKeyboard(mKeyboardLetterNumber);
    }

    /**
     * True when the lowercased text occurs in the alphabet string, so single letters pass; an
     * empty string also passes because indexOf returns 0 for it, and a run such as "ab" passes
     * too.
     */
    private boolean isLetter(String str) {
        String wordStr = "abcdefghijklmnopqrstuvwxyz";
        return wordStr.indexOf(str.toLowerCase()) > -1;
    }


    /**
     * Replaces any shift entry in mReDrawKeys with one built from the current case: dark
     * background and normal icon when lower, caps background and pressed icon when upper, then
     * invalidates. On any other layout it only removes the old entry. Does nothing before the
     * first draw has created the list.
     */
    public void redrawCapsLock() {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        if (mReDrawKeys == null) {
            return;
        }

        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        for (Iterator<ZuiCustomKey> iterator = mReDrawKeys.iterator(); iterator.hasNext(); ) {
            ZuiCustomKey customKey = iterator.next();
            if (customKey.key.codes[0] == -1) {
                iterator.remove();
            }
        }

        if (!getKeyboard().equals(mKeyboardLetterNumber)) {
            return;
        }

        ZuiCustomKey key = new ZuiCustomKey();
        for (Keyboard.Key keyTemp : keys) {
            if (keyTemp.codes[0] == -1) {
                key.key = keyTemp;
                int customKeyBgColor = getKeyDarkBgColor();
                key.icon = mContext.getDrawable(R.drawable.keyboardviewx_capslock_normal);
                if (mIsUpper) {
                    customKeyBgColor = mCapsLockUpperBgColor;
                    key.icon = mContext.getDrawable(R.drawable.keyboardviewx_capslock_press);
                }
                key.customKeyBgColor = customKeyBgColor;
                mReDrawKeys.add(key);
                break;
            }
        }
        invalidate();
    }

    /**
     * Rebuilds the custom-key list from the current keyboard: done gets the confirm colors, shift
     * a case-dependent background and icon, delete a dark background and icon, mode change a dark
     * background with normal text. Keys with any other primary code get no entry and keep the base
     * rendering.
     */
    private void updateRedrawKeys() {
        if (mReDrawKeys == null) {
            mReDrawKeys = new ArrayList<>();
        } else {
            mReDrawKeys.clear();
        }
        // With no keyboard set the list stays empty, which reDrawCustomKey treats as nothing to
        // draw.
        if (getKeyboard() == null) {
            return;
        }
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);

            if (key.codes[0] == -4) {
                ZuiCustomKey customKey = new ZuiCustomKey();
                customKey.key = key;
                customKey.customKeyBgColor = mConfirmKeyBackgroundColor;
                customKey.customKeyTextColor = mConfirmKeyTextColorNormal;
                mReDrawKeys.add(customKey);
            }
            if (key.codes[0] == -1) {
                ZuiCustomKey customKey = new ZuiCustomKey();
                customKey.key = key;
                if (mIsUpper) {
                    customKey.customKeyBgColor = mKeyPressBgColor;
                    customKey.icon = getResources()
                            .getDrawable(R.drawable.keyboardviewx_capslock_press);
                } else {
                    customKey.customKeyBgColor = getKeyDarkBgColor();
                    customKey.icon = getResources()
                            .getDrawable(R.drawable.keyboardviewx_btn_keyboard_capslock);
                }
                mReDrawKeys.add(customKey);
            }
            if (key.codes[0] == -5) {
                ZuiCustomKey customKey = new ZuiCustomKey();
                customKey.key = key;
                customKey.customKeyBgColor = getKeyDarkBgColor();
                customKey.icon = getResources()
                        .getDrawable(R.drawable.keyboardviewx_btn_keyboard_delete);
                mReDrawKeys.add(customKey);
            }
            if (key.codes[0] == -2) {
                ZuiCustomKey customKey = new ZuiCustomKey();
                customKey.key = key;
                customKey.customKeyTextColor = mKeyTextNormalColor;
                customKey.customKeyBgColor = getKeyDarkBgColor();
                mReDrawKeys.add(customKey);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Base drawing runs first so the custom keys paint over it; the canvas is kept for
        // getCanvas.
        super.onDraw(canvas);
        mCanvas = canvas;
        updateRedrawKeys();
        reDrawCustomKey(mCanvas);
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    /**
     * Walks the list backwards, painting background, then label, then icon for each key. Any entry
     * whose code matches the pressed key is skipped, so drawTouchKey, called last, decides that
     * key's look. An icon override in the entry wins over the key's own icon.
     */
    public void reDrawCustomKey(Canvas paramCanvas) {
        if (mReDrawKeys == null) {
            return;
        }
        if (mReDrawKeys.size() <= 0) {
            return;
        }

        ZuiCustomKey customKey;
        for (int i = mReDrawKeys.size() - 1; i >= 0; i--) {
            customKey = mReDrawKeys.get(i);
            if (mTouchKey != null) {
                if (customKey.key.codes[0] == mTouchKey.key.codes[0]) {
                    continue;
                }
            }

            // Skips a shift entry whose key does not belong to the layout now shown.
            if (customKey.key.codes[0] == -1) {
                if (!getKeyboard().getKeys().contains(customKey.key)) {
                    continue;
                }
            }
            RectF bgRect = null;
            // drawKeyBg maps INVALID_COLOR to the confirm background color, and drawKeyLabel maps
            // it to the normal text color.
            if (customKey.customKeyBgColor != INVALID_COLOR) {
                bgRect = drawKeyBg(paramCanvas, customKey.key, customKey.customKeyBgColor,
                        -1.0F);
            } else {
                bgRect = drawKeyBg(paramCanvas, customKey.key, INVALID_COLOR,
                        -1.0F);
            }
            if (customKey.key.label != null) {
                if (customKey.customKeyTextColor != INVALID_COLOR) {
                    drawKeyLabel(paramCanvas, customKey.key, bgRect, null, -1.0F,
                            customKey.customKeyTextColor);
                } else {
                    drawKeyLabel(paramCanvas, customKey.key, bgRect, null, -1.0F,
                            INVALID_COLOR);
                }
            }
            if (customKey.icon != null) {
                drawKeyIcon(paramCanvas, customKey.key, INVALID_COLOR, INVALID_COLOR,
                        customKey.icon);
            } else if (customKey.key.icon != null) {
                drawKeyIcon(paramCanvas, customKey.key, INVALID_COLOR, INVALID_COLOR,
                        customKey.key.icon);
            }
        }
        drawTouchKey(paramCanvas);
    }

    /**
     * Draws the pressed key with pressed-state defaults: mKeyPressBgColor for the background and
     * mKeyTextPressColor for the text when the key carries no override.
     */
    private void drawTouchKey(Canvas paramCanvas) {
        if (mTouchKey != null) {
            RectF bgRect = null;
            if (mTouchKey.customKeyBgColor != INVALID_COLOR) {
                bgRect = drawKeyBg(paramCanvas, mTouchKey.key, mTouchKey.customKeyBgColor, -1.0F);
            } else {
                bgRect = drawKeyBg(paramCanvas, mTouchKey.key, mKeyPressBgColor, -1.0F);
            }
            if (mTouchKey.key.label != null) {
                if (mTouchKey.customKeyTextColor != INVALID_COLOR) {
                    drawKeyLabel(paramCanvas, mTouchKey.key, bgRect, null,
                            -1.0F, mTouchKey.customKeyTextColor);
                } else {
                    drawKeyLabel(paramCanvas, mTouchKey.key, bgRect, null, -1.0F,
                            mKeyTextPressColor);
                }
            }

            if (mTouchKey.icon != null) {
                drawKeyIcon(paramCanvas, mTouchKey.key, INVALID_COLOR, INVALID_COLOR,
                        mTouchKey.icon);
            } else if (mTouchKey.key.icon != null) {
                drawKeyIcon(paramCanvas, mTouchKey.key, INVALID_COLOR, INVALID_COLOR,
                        mTouchKey.key.icon);
            }
        }
    }

    /**
     * Centers the drawable in the key by its intrinsic size, offset by the view padding; e.g. a
     * 100 px wide key at x 20 with a 48 px icon and no padding gets a left bound of 20 + 26 = 46.
     * A padding above 0 overwrites the stored icon padding fields, which this placement does not
     * read; the callers here pass INVALID_COLOR, which leaves them as they are.
     */
    private void drawKeyIcon(Canvas paramCanvas, Keyboard.Key paramKey, int paddingLeft,
                             int paddingTop, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // The space key icon is not redrawn
        if (paramKey.codes[0] == 32) {
            return;
        }
        if (paddingLeft > 0) {
            mPicPaddingLeft = paddingLeft;
        }
        if (paddingTop > 0) {
            mPicPaddingTop = paddingTop;
        }

        int infoX = (paramKey.width - drawable.getIntrinsicWidth()) / 2;
        int infoY = (paramKey.height - drawable.getIntrinsicHeight()) / 2;
        drawable.setBounds(paramKey.x + getPaddingLeft() + infoX,
                paramKey.y + getPaddingTop() + infoY,
                paramKey.x + getPaddingLeft() + infoX
                        + drawable.getIntrinsicWidth(),
                paramKey.y + getPaddingTop() + infoY
                        + drawable.getIntrinsicHeight());
        drawable.draw(paramCanvas);
    }

    /**
     * Draws the label centered horizontally in the rectangle, with a baseline that centers the
     * glyph box vertically: for a rectangle from 0 to 100 with font metrics top -30 and bottom 8,
     * baseY is (100 - 8 + 30) / 2 = 61. paramRectF must be non-null; callers pass the rectangle
     * from drawKeyBg. A size of 0 or less falls back to mKeyTextSize, and a non-null typeface
     * replaces mFont for every later label too.
     */
    private void drawKeyLabel(Canvas paramCanvas, Keyboard.Key paramKey,
                              RectF paramRectF, Typeface paramTypeface, float paramFloat,
                              int keyTextcolor) {
        if (paramKey.label == null) {
            return;
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (keyTextcolor != INVALID_COLOR) {
            mPaint.setColor(keyTextcolor);
        } else {
            mPaint.setColor(mKeyTextNormalColor);
        }
        if (paramTypeface != null) {
            mFont = paramTypeface;
        }
        mPaint.setTypeface(mFont);
        mPaint.setAntiAlias(true);
        if (paramFloat > 0) {
            mPaint.setTextSize(paramFloat);
        } else {
            mPaint.setTextSize(mKeyTextSize);
        }

        Paint.FontMetricsInt localFontMetricsInt = mPaint.getFontMetricsInt();
        int baseY = (int) ((paramRectF.bottom + paramRectF.top
                - localFontMetricsInt.bottom - localFontMetricsInt.top) / 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        paramCanvas.drawText(paramKey.label.toString(),
                paramRectF.centerX(),
                baseY, mPaint);
    }

    /**
     * Fills the key's area, shifted by the view padding and widened by 1 px on each side, as a
     * rounded rectangle and returns it for label placement; e.g. a key at x 10 with width 50 and
     * no padding spans 9 to 61. A radius of 0 or less uses mKeyRadiusCorner. The shared mPaint
     * keeps this color, so later drawing must set its own.
     */
    private RectF drawKeyBg(Canvas paramCanvas, Keyboard.Key paramKey,
                            int paramInt, float paramFloat) {
        if (paramInt != INVALID_COLOR) {
            mPaint.setColor(paramInt);
        } else {
            mPaint.setColor(mConfirmKeyBackgroundColor);
        }
        // round corner
        if (paramFloat > 0) {
        } else {
            paramFloat = mKeyRadiusCorner;
        }
        RectF localRectF2 = new RectF(
                paramKey.x + getPaddingLeft() - 1,
                paramKey.y + getPaddingTop() - 1,
                paramKey.x + paramKey.width + getPaddingLeft() + 1,
                paramKey.y + paramKey.height + getPaddingTop() + 1);

        paramCanvas.drawRoundRect(localRectF2, paramFloat, paramFloat, mPaint);
        return localRectF2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // KeyboardView handles the event first and its result is returned unchanged. Up and cancel
        // clear the pressed key but do not invalidate, so the change shows on the next draw. Down
        // plays the click sound and haptic feedback when the settings read at construction were 1.
        // getAction is not masked, so multi-touch pointer actions match no case.
        boolean bRet = super.onTouchEvent(ev);
        int i = ev.getAction();
        switch (i) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchKey = null;
                break;
            case MotionEvent.ACTION_DOWN:
                if (mSoundEffectsEnabled == 1) {
                    mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                if (mHapticFeedbackEnabled == 1) {
                    if (enableVibrate) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                }
                break;
        }
        return bRet;
    }

    /**
     * Does not invalidate; the new pressed key appears on the next draw.
     */
    public void setTouchKey(ZuiCustomKey touchKey) {
        mTouchKey = touchKey;
    }

    /**
     * Asks ThemeManager for the system font name and, unless it is null, empty or "system", loads
     * a .ttf file of that name from the theme fonts directory. Any exception while loading is
     * swallowed and gives null, so the caller keeps its sans-serif default.
     */
    private Typeface getThemeFont() {
        String name = ThemeManager.getInstance(mContext).getSystemFont();
        String fontPath = "";

        if (name != null && name.length() > 0 && !name.equals("system")) {
            fontPath = "/data/system/theme/fonts/" + name + ".ttf";
        }
        Typeface typeface = null;
        try {
            if (fontPath.length() > 0) {
                typeface = Typeface.createFromFile(fontPath);
            }
        } catch (Exception e) {
        }
        return typeface;
    }

    /**
     * Per-key drawing overrides: INVALID_COLOR in a color field means the drawer's default is
     * used, and a null icon means the key's own icon is used. The int fields start at 0, not
     * INVALID_COLOR, so a color left unset is drawn as 0.
     */
    static class ZuiCustomKey {
        public Keyboard.Key key;
        public Drawable icon;
        public int customKeyTextColor;
        public int customKeyBgColor;
        public Typeface font;

        public ZuiCustomKey() {
        }
    }
}
