/*
 * Holds the two option strips found under a parent view and shows or hides them together or one at
 * a time. The constructor looks both up once. Each setter and isVisible first checks that both
 * were found. If either id is missing from the layout, every setter does nothing and isVisible
 * returns false, while the getters may return null.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.view.View;

import com.lenovo.leos.cloud.sync.R;

public class PhotoOptionBar {
    private View optionUp;
    private View optionDown;

    /**
     * A null parent is rejected at once, but a parent without these ids is accepted and leaves the
     * bar inert.
     */
    public PhotoOptionBar(View parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent could not be null");
        }
        this.optionUp = parent.findViewById(R.id.cloud_photo_option_up);
        this.optionDown = parent.findViewById(R.id.cloud_photo_option_down);
    }

    private boolean hasOptionBar() {
        return null != optionUp && null != optionDown;
    }

    public void setVisible(int visibility) {
        if (!hasOptionBar()) {
            return;
        }
        optionUp.setVisibility(visibility);
        optionDown.setVisibility(visibility);
    }

    public void setUpBarVisible(int visibility) {
        if (!hasOptionBar()) {
            return;
        }
        optionUp.setVisibility(visibility);
    }

    public void setDownBarVisible(int visibility) {
        if (!hasOptionBar()) {
            return;
        }
        optionDown.setVisibility(visibility);
    }

    public boolean isVisible() {
        if (!hasOptionBar()) {
            return false;
        }
        // Both strips must be VISIBLE, so one shown and one gone counts as hidden.
        return optionUp.getVisibility() == View.VISIBLE && optionDown.getVisibility() == View.VISIBLE;
    }

    public View getOptionUp() {
        return optionUp;
    }

    public View getOptionDown() {
        return optionDown;
    }
}
