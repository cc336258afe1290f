/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

/** Plain text of a Weibo post. */
public class TextObject extends BaseMediaObject {
    public String text;

    @Override
    public String toPostText() {
        return text != null ? text : super.toPostText();
    }
}
