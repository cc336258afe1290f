/*
 * Classifies a pair of UTF-16 chars as emoji using fixed code-point ranges and single values.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

public class EmojiUtils {
    /***
     * 检测是否有emoji字符
     * @return 是否为emoji字符
     */
    public static boolean isEmoji(char c1, char c2) {
        boolean isEmoji = false;
        if (Character.isHighSurrogate(c1)) {//判断是不是高代理项，一个俩字节表示的emoji的第一个char一定是高代理项
            // Rebuilds the supplementary code point from the surrogate pair. For example, 0xD83D,
            // 0xDE00 gives 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600, which lies in the accepted
            // range. c2 is not checked to be a low surrogate.
            int sc = (c1 - 0xd800) * 0x400 + (c2 - 0xdc00) + 0x10000;
            if (0x1d000 <= sc && sc <= 0x1f77f) {
                isEmoji = true;
            }
        } else {
            // 非4个字节UTF-8，走这里
            int sc = c1;
            if ((0x2100 <= sc && sc <= 0x27ff) && sc != 0x263b ||
                    (0x2B05 <= sc && sc <= 0x2b07) ||
                    (0x2934 <= sc && sc <= 0x2935) ||
                    (0x3297 <= sc && sc <= 0x3299) ||
                    sc == 0xa9 || sc == 0xae || sc == 0x303d ||
                    sc == 0x3030 || sc == 0x2b55 || sc == 0x2b1c ||
                    sc == 0x2b1b || sc == 0x2b50||sc==0x231a) {
                isEmoji = true;
            }

            // A second char of U+20E3 marks the pair as emoji whatever the first char is.
            if (!isEmoji && c2 == 0x20e3) {
                isEmoji = true;
            }
        }

        return isEmoji;
    }


}
