/* Stand-in for a missing part of the ROM widget library (zui): a floating menu shown as a PopupMenu. */
package zui.app;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/** A floating menu whose items an adapter fills each time it is shown. */
public class FloatDialog {

    public interface MenuAdapter {
        void onCreateFloatDialog(Menu menu, View bindingView);

        void onFloatDialogItemSelected(MenuItem item);
    }

    private final Context context;
    private final MenuAdapter adapter;
    private final boolean asMenuPopup;
    private PopupMenu popup;

    private FloatDialog(Context context, MenuAdapter adapter, boolean asMenuPopup) {
        this.context = context;
        this.adapter = adapter;
        this.asMenuPopup = asMenuPopup;
    }

    /**
     * Shows the menu at the anchor, its items asked from the adapter anew each time; a popup menu
     * places itself, so the offsets are not used.
     */
    public void showAtLocation(View anchor, int xOffset, int yOffset, boolean refill) {
        hide();
        popup = new PopupMenu(context, anchor, asMenuPopup ? Gravity.END : Gravity.NO_GRAVITY);
        if (adapter != null) {
            adapter.onCreateFloatDialog(popup.getMenu(), anchor);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    adapter.onFloatDialogItemSelected(item);
                    return true;
                }
            });
        }
        popup.show();
    }

    public void hide() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public static class Builder {
        private final Context context;
        private MenuAdapter adapter;
        private boolean asMenuPopup;

        public Builder(Context context, int themeResId) {
            this.context = new ContextThemeWrapper(context, themeResId);
        }

        public Builder setMenuAdapter(MenuAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setShowAsMenuPopup(boolean asMenuPopup) {
            this.asMenuPopup = asMenuPopup;
            return this;
        }

        public FloatDialog create() {
            return new FloatDialog(context, adapter, asMenuPopup);
        }
    }
}
