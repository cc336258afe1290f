package com.lenovo.leos.cloud.lcp.common.wificfg;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Lexer of the Wi-Fi config file (wpa_supplicant form) for WifiCfgParser:
 * <pre>
 * update_config=1
 * network={
 *     ssid="home"
 *     psk="secret"
 * }
 * </pre>
 * A key is a run of name characters; "=" up to the line end is one EQUALVALUE, unless the next
 * thing after "=" is "{", which makes a GroupStart; "}" ends a group. Spaces and comments
 * ("#" to the line end, and C block comments) go to the hidden channel.
 */
public class WifiCfgLex extends Lexer {
    public WifiCfgLex() {
    }

    public WifiCfgLex(CharStream input) {
        this(input, new RecognizerSharedState());
    }

    public WifiCfgLex(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    @Override
    public String getGrammarFileName() {
        return "WifiCfgLex.g";
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    private static boolean isLineEnd(int c) {
        return c == '\n' || c == '\r' || c == CharStream.EOF;
    }

    private static boolean isKeyChar(int c) {
        return c != CharStream.EOF && !isSpace(c) && !isLineEnd(c)
                && c != '=' && c != '{' && c != '}' && c != '#';
    }

    @Override
    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        if (isSpace(c)) {
            while (isSpace(input.LA(1))) {
                input.consume();
            }
            state.type = WifiCfgParser.Space;
            state.channel = HIDDEN;
        } else if (c == '\r' || c == '\n') {
            input.consume();
            if (c == '\r' && input.LA(1) == '\n') {
                input.consume();
            }
            state.type = WifiCfgParser.LineBreak;
        } else if (c == '#') {
            while (!isLineEnd(input.LA(1))) {
                input.consume();
            }
            state.type = WifiCfgParser.SL_COMMENT;
            state.channel = HIDDEN;
        } else if (c == '/' && input.LA(2) == '*') {
            input.consume();
            input.consume();
            while (input.LA(1) != CharStream.EOF && !(input.LA(1) == '*' && input.LA(2) == '/')) {
                input.consume();
            }
            if (input.LA(1) != CharStream.EOF) {
                input.consume();
                input.consume();
            }
            state.type = WifiCfgParser.ML_COMMENT;
            state.channel = HIDDEN;
        } else if (c == '=') {
            int i = 2;
            while (isSpace(input.LA(i))) {
                i++;
            }
            if (input.LA(i) == '{') {
                for (int k = 0; k < i; k++) {
                    input.consume();
                }
                state.type = WifiCfgParser.GroupStart;
            } else {
                while (!isLineEnd(input.LA(1))) {
                    input.consume();
                }
                state.type = WifiCfgParser.EQUALVALUE;
            }
        } else if (c == '}') {
            input.consume();
            state.type = WifiCfgParser.GroupEnd;
        } else if (c == '{') {
            input.consume();
            state.type = WifiCfgParser.LBRACE;
        } else if (isKeyChar(c)) {
            while (isKeyChar(input.LA(1))) {
                input.consume();
            }
            state.type = WifiCfgParser.KEY;
        } else {
            throw new NoViableAltException("", 0, 0, input);
        }
    }
}
