/*
 * Extends the platform ProgressBar to read a size attribute and, where
 * CommonUtils.isLegionStyleProduct() is true, to swap in another loading drawable and fix the
 * view's width and height. Each constructor hands its arguments to init, which reads the size from
 * the styled attributes and uses "normal" when the attribute is absent. For small, normal or
 * large, init sets the minimum and maximum width and height to equal values from matching
 * dimension resources, so the bar keeps one fixed size. The size setters are called by reflection,
 * and any failure is printed and skipped rather than thrown.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;
import zui.util.CommonUtils;

public class ProgressBar extends android.widget.ProgressBar{
    private static final String NORMAL_SIZE = "normal";
    private static final String SMALL_SIZE = "small";
    private static final String LARGE_SIZE = "large";

    public ProgressBar(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // R.style.Widget_Zui_ProgressBar is passed only to init, so the size lookup falls back to
        // that style while the super constructor receives no style resource.
        init(context, attrs, defStyleAttr, R.style.Widget_Zui_ProgressBar);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        //获取progress size
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, defStyleRes);
        String progressSize = a.getString(R.styleable.ProgressBar_size);
        if (progressSize == null) {
            progressSize = NORMAL_SIZE;
        }
        // The array is recycled as soon as the string is read, since nothing else is taken from
        // it.
        a.recycle();

        // When this check is false, nothing happens beyond the size read. An unrecognised size
        // value gets the new drawable but leaves the dimensions untouched.
        if (CommonUtils.isLegionStyleProduct()) {
            setIndeterminateDrawable(context.getDrawable(R.drawable.progressbar_loading_zui_legion));
            if (SMALL_SIZE.equals(progressSize)) {
                // Minimum and maximum come from the same resource, so if the small width resolves
                // to 24 px, the width is fixed at exactly 24 px; the height works the same way.
                setHeightAndWidth(
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion));

            } else if (LARGE_SIZE.equals(progressSize)) {
                setHeightAndWidth(
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion));
            } else if (NORMAL_SIZE.equals(progressSize)) {
                setHeightAndWidth(
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion),
                        getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion));
            }
        }
    }

    /**
     * 设置 height 和 width
     *
     * @param minWidth
     * @param maxWidth
     * @param minHeight
     * @param maxHeight
     */
    private void setHeightAndWidth(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        try {
            Class progressbarClass;
            // The class is resolved by name so the setters are looked up on the platform class; a
            // ClassNotFoundException skips all four calls.
            progressbarClass = Class.forName("android.widget.ProgressBar");

            callMethod(progressbarClass, "setMinWidth", minWidth);
            callMethod(progressbarClass, "setMaxWidth", maxWidth);
            callMethod(progressbarClass, "setMinHeight", minHeight);
            callMethod(progressbarClass, "setMaxHeight", maxHeight);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用反射方法
     *
     * @param methodClass
     * @param methodName
     * @param value
     */
    private void callMethod(Class methodClass, String methodName, int value) {
        Method method;
        try {
            method =
                    methodClass.getMethod(methodName, new Class[]{int.class});
            method.setAccessible(true);

            // Each setter is called on this instance. Because callMethod catches its own
            // exceptions, one missing or failing setter does not stop the others.
            method.invoke(this, value);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
