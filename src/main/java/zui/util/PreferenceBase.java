/*
 * Helper owned by a preference view, which supplies a PreferenceCallback to be told when to
 * refresh. init reads an activated background and start and end paddings from the Theme_Zui
 * attributes. onCreateView and onBindViewHolder each attach a pre-draw listener that runs once,
 * counts the title and summary lines, and calls refreshSelf when the count differs from the last
 * one seen. setActivated swaps between the original and the activated background, and
 * adjustPaddings applies the stored paddings. mLineCount persists across binds, so an unchanged
 * layout triggers no refresh.
 */
package zui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;

public class PreferenceBase {

    /**
     * Last counted total of title and summary lines; it starts at 0, so a first layout with any
     * text triggers a refresh.
     */
    private int mLineCount;
    private boolean mNeedRefresh;
    private PreferenceCallback mCallback;
    private Drawable mActivivatedBg, mBg;
    /**
     * -1 means unset; adjustPaddings treats any value of zero or less as "keep the view's own
     * padding".
     */
    private int mPaddingStart = -1, mPaddingEnd = -1;

    public interface PreferenceCallback {
        void refreshSelf();
    }

    public PreferenceBase(PreferenceCallback callback) {
        mCallback = callback;
    }

    public void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyle, 0);
        mActivivatedBg = a.getDrawable(R.styleable.Theme_Zui_preferenceActivatedBackground);
        mPaddingStart = a.getDimensionPixelSize(R.styleable.Theme_Zui_android_paddingStart, -1);
        // getDimensionPixelSize returns the -1 default when paddingStart is absent, which selects
        // the paddingLeft fallback; paddingEnd falls back to paddingRight the same way.
        if(mPaddingStart < 0) {
            mPaddingStart = a.getDimensionPixelSize(R.styleable.Theme_Zui_android_paddingLeft, -1);
        }
        mPaddingEnd = a.getDimensionPixelSize(R.styleable.Theme_Zui_android_paddingEnd, -1);
        if(mPaddingEnd < 0) {
            mPaddingEnd = a.getDimensionPixelSize(R.styleable.Theme_Zui_android_paddingRight, -1);
        }
        a.recycle();
    }

    public void onCreateView(final View view) {
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw, so the count runs once per
                // onCreateView call. If the captured observer is no longer alive, removal goes
                // through the view's current observer instead.
                if (vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                } else {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                int lineCount = 0;
                TextView title = view.findViewById(android.R.id.title);
                if (title != null) {
                    lineCount += title.getLineCount();
                }

                TextView summary = view.findViewById(android.R.id.summary);
                if (summary != null) {
                    // Summary lines count only when the summary sits below the title (title bottom
                    // <= summary top). Example: a 2-line title above a 1-line summary gives 3;
                    // side by side, only the title's 2 count.
                    if (title == null || title.getBottom() <= summary.getTop()) {
                        lineCount += summary.getLineCount();
                    }
                }

                if (mLineCount != lineCount) {
                    mLineCount = lineCount;
                    mNeedRefresh = true;
                }

                if (mNeedRefresh) {
                    // The flag is cleared before refreshSelf runs, so a refresh that rebinds the
                    // view starts from a clean state.
                    mNeedRefresh = false;
                    if (mCallback != null) {
                        mCallback.refreshSelf();
                    }
                }

                // Returning true lets the current frame draw; any refresh takes effect on a later
                // pass.
                return true;
            }
        });
    }

    public void onBindView(View view) {
    }

    /**
     * Same one-shot line counting as onCreateView, but applied to holder.itemView for androidx
     * preferences on every bind.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View view = holder.itemView;
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                } else {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                int lineCount = 0;
                TextView title = view.findViewById(android.R.id.title);
                if (title != null) {
                    lineCount += title.getLineCount();
                }

                TextView summary = view.findViewById(android.R.id.summary);
                if (summary != null) {
                    if (title == null || title.getBottom() <= summary.getTop()) {
                        lineCount += summary.getLineCount();
                    }
                }

                if (mLineCount != lineCount) {
                    mLineCount = lineCount;
                    mNeedRefresh = true;
                }

                if (mNeedRefresh) {
                    mNeedRefresh = false;
                    if (mCallback != null) {
                        mCallback.refreshSelf();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Does nothing unless init found an activated drawable. The view's original background is
     * captured once in mBg and then reused: activated and pressed shows that background's
     * pressed-state drawable, activated alone shows the activated drawable, and not activated
     * restores the original.
     */
    public void setActivated(View view, boolean activated, boolean pressed) {
        if(view != null && mActivivatedBg != null) {
            if(mBg == null) {
                mBg = view.getBackground();
            }
            if(activated) {
                if(pressed && mBg != null) {
                    mBg.setState(new int[] {android.R.attr.state_pressed});
                    view.setBackground(mBg.getCurrent());
                }else {
                    view.setBackground(mActivivatedBg);
                }
            }else {
                view.setBackground(mBg);
            }
        }
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        mPaddingStart = paddingStart;
        mPaddingEnd = paddingEnd;
    }

    public void adjustPaddings(View view) {
        // Runs only when at least one stored padding is positive. Example: start 16, end -1 gives
        // start 16 while end keeps the view's current value; top and bottom are always preserved.
        if(view != null && (mPaddingStart > 0 || mPaddingEnd > 0)) {
            int paddingStart = mPaddingStart, paddingEnd = mPaddingEnd;
            if(paddingStart <= 0) {
                paddingStart = view.getPaddingStart();
            }
            if(paddingEnd <= 0) {
                paddingEnd = view.getPaddingEnd();
            }
            view.setPadding(paddingStart, view.getPaddingTop(), paddingEnd, view.getPaddingBottom());
        }
    }
}
