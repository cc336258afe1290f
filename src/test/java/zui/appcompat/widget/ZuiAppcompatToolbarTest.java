package zui.appcompat.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zui.platform.R;

/** The landscape toolbar sizes its own title. */
@RunWith(RobolectricTestRunner.class)
public class ZuiAppcompatToolbarTest {
    /** Another text in the window that reads as the title keeps its size. */
    @Test
    public void aTextElsewhereThatReadsAsTheTitleKeepsItsSize() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_NoActionBar);
        ZuiAppcompatToolbar toolbar = new ZuiAppcompatToolbar(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isHorizontal, "true").build());
        toolbar.setTitle("Photos");
        LinearLayout window = new LinearLayout(context);
        window.setOrientation(LinearLayout.VERTICAL);
        window.addView(toolbar);
        LinearLayout content = new LinearLayout(context);
        window.addView(content);
        AppCompatTextView other = new AppCompatTextView(context);
        other.setText("Photos");
        other.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        content.addView(other);

        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);

        assertEquals(10f, other.getTextSize(), 0f);
        AppCompatTextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof AppCompatTextView) {
                title = (AppCompatTextView) toolbar.getChildAt(i);
            }
        }
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal),
                title.getTextSize(), 0f);
    }
}
