/* Stand-in for the account SDK's sign-in service (not served by any registry): the signed-in user's profile: nickname and avatar. */
package com.lenovo.lsf.lenovoid;

import android.graphics.Bitmap;

public class UkiInfo {
    private final String alias;
    private final Bitmap avatar;

    public UkiInfo(String alias, Bitmap avatar) {
        this.alias = alias;
        this.avatar = avatar;
    }

    public String getAlias() {
        return alias;
    }

    public Bitmap getAvatar() {
        return avatar;
    }
}
