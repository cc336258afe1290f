package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a name into tokens for the sort key: runs of Latin letters/digits, single Chinese
 * characters with their pinyin, and other characters.
 */
class HanziToPinyin {
    private static final HanziToPinyin INSTANCE = new HanziToPinyin();

    static class Token {
        static final int LATIN = 1;
        static final int PINYIN = 2;
        static final int UNKNOWN = 3;

        /** LATIN, PINYIN or UNKNOWN. */
        int type;
        /** The original text of the token. */
        String source;
        /** Pinyin (upper case) for PINYIN tokens, else the source. */
        String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    static HanziToPinyin getInstance() {
        return INSTANCE;
    }

    List<Token> get(String input) {
        List<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 0x80 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            flushLatin(latin, tokens);
            if (Pinyin.isChinese(c)) {
                tokens.add(new Token(Token.PINYIN, String.valueOf(c), Pinyin.toPinyin(c)));
            } else if (!Character.isWhitespace(c)) {
                tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
            }
        }
        flushLatin(latin, tokens);
        return tokens;
    }

    private static void flushLatin(StringBuilder latin, List<Token> tokens) {
        if (latin.length() > 0) {
            tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
            latin.setLength(0);
        }
    }
}
