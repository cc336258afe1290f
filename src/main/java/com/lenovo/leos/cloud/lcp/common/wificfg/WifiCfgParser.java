/*
 * Parses a token stream of key/value lines and groups into a WifiConf, using the ANTLR runtime's
 * Parser base class. parse calls properties, which calls property repeatedly. property looks two
 * tokens ahead to choose lineProp, groupProp or emptyLine. groupProp goes through groupContent
 * into groupLines to read the lines between GroupStart and GroupEnd. Each sub-rule call is wrapped
 * in pushFollow and state._fsp--, which share the follow stack held in the RecognizerSharedState.
 * Every rule catches its own RecognitionException, reports it and recovers, so malformed input
 * gives partial or null results rather than an exception.
 */
package com.lenovo.leos.cloud.lcp.common.wificfg;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class WifiCfgParser extends Parser {
    /**
     * Token type numbers, which must agree with the lexer that feeds this parser; tokenNames is
     * indexed by them, so tokenNames[8] is "KEY".
     */
    public static final int EOF=-1;
    public static final int EQUALVALUE=4;
    public static final int Equals=5;
    public static final int GroupEnd=6;
    public static final int GroupStart=7;
    public static final int KEY=8;
    public static final int LBRACE=9;
    public static final int LineBreak=10;
    public static final int ML_COMMENT=11;
    public static final int RBRACE=12;
    public static final int SL_COMMENT=13;
    public static final int Space=14;
    public static final String[] tokenNames={"<invalid>","<EOR>","<DOWN>","<UP>","EQUALVALUE","Equals","GroupEnd","GroupStart","KEY","LBRACE","LineBreak","ML_COMMENT","RBRACE","SL_COMMENT","Space"};

    public WifiCfgParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public WifiCfgParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    public Parser[] getDelegates() {
        return new Parser[] {};
    }

    public String[] getTokenNames() { return tokenNames; }
    public String getGrammarFileName() { return "com\\lenovo\\leos\\cloud\\lcp\\common\\wificfg\\WifiCfgParser.g"; }

    /**
     * Follow sets, one for each sub-rule call site, which the runtime uses in recover() to decide
     * which tokens to skip after an error.
     */
    public static final BitSet FOLLOW_properties_in_parse57=new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_parse61=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_lineProp_in_property82=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_groupProp_in_property97=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_emptyLine_in_property112=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_property_in_properties144=new BitSet(new long[]{0x0000000000000502L});
    public static final BitSet FOLLOW_LineBreak_in_emptyLine166=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_lineProp_in_groupLines198=new BitSet(new long[]{0x0000000000000502L});
    public static final BitSet FOLLOW_emptyLine_in_groupLines211=new BitSet(new long[]{0x0000000000000502L});
    public static final BitSet FOLLOW_KEY_in_lineProp233=new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_EQUALVALUE_in_lineProp235=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_KEY_in_groupProp261=new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_groupContent_in_groupProp263=new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_GroupStart_in_groupContent293=new BitSet(new long[]{0x0000000000000540L});
    public static final BitSet FOLLOW_groupLines_in_groupContent298=new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_GroupEnd_in_groupContent307=new BitSet(new long[]{0x0000000000000002L});
    /**
     * Returns the configuration built by properties and then requires end of input; if tokens
     * remain, the EOF mismatch is reported but the already-built conf is still returned.
     */
    public final WifiConf parse() throws RecognitionException {
        WifiConf conf = null;

        try {
            {
            pushFollow(FOLLOW_properties_in_parse57);
            conf=properties();

            // Pops the follow set pushed just before the call; every pushFollow needs this
            // matching pop, or error recovery would use a stale stack.
            state._fsp--;

            match(input, EOF, FOLLOW_EOF_in_parse61);}
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return conf;
    }


    /**
     * Returns a WifiConfProp for a key line, a WifiConfGroup for a group, or null for a blank line
     * or a recovered error.
     */
    public final WifiConfProp property() throws RecognitionException {
        WifiConfProp prop = null;

        try {
            // Defaults to the blank-line choice and is overwritten by the lookahead below.
            int alt1=3;
            int LA1_0 = input.LA(1);
            // Type 8 is KEY, and a key alone is ambiguous, so the second token decides: KEY
            // EQUALVALUE is a plain line and KEY GroupStart opens a group.
            if ( (LA1_0==8) ) {
                int LA1_1 = input.LA(2);
                if ( (LA1_1==EQUALVALUE) ) {
                    alt1=1;
                }

                else if ( (LA1_1==GroupStart) ) {
                    alt1=2;
                }

                else {
                    // Consumes one token so the exception records the token after KEY as the
                    // offending one; the finally block rewinds, so the stream position is
                    // unchanged when error recovery begins.
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                            new NoViableAltException("", 1, 1, input);
                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }

            }
            else if ( (LA1_0==LineBreak) ) {
                alt1=3;
            }

            else {
                // Any first token other than KEY or LineBreak has no valid choice; the catch below
                // reports it, recovers and returns null.
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);
                throw nvae;
            }

            switch (alt1) {
                case 1 :
                    {
                    pushFollow(FOLLOW_lineProp_in_property82);
                    prop=lineProp();

                    state._fsp--;
                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_groupProp_in_property97);
                    prop=groupProp();

                    state._fsp--;
                    }
                    break;
                case 3 :
                    {
                    pushFollow(FOLLOW_emptyLine_in_property112);
                    // A blank line produces no property, so prop stays null and the caller skips
                    // it.
                    emptyLine();

                    state._fsp--;
                    }
                    break;

            }
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return prop;
    }


    /**
     * Collects properties until the next token is neither KEY nor LineBreak, then returns to
     * parse, which expects EOF there.
     */
    public final WifiConf properties() throws RecognitionException {
        WifiConf conf = null;

        WifiConfProp prop = null;



            // conf is created before the try, so a non-null WifiConf is returned even if an error
            // interrupts the loop.
            conf = new WifiConf();

        try {
            loop2:
            while (true) {
                int alt2=2;
                int LA2_0 = input.LA(1);
                if ( (LA2_0==KEY||LA2_0==LineBreak) ) {
                    alt2=1;
                }

                switch (alt2) {
                case 1 :
                    {
                    pushFollow(FOLLOW_property_in_properties144);
                    prop=property();

                    state._fsp--;

                    // Null entries, such as blank lines or failed rules, are left out of the map.
                    if (prop!=null) {
                                // Groups are keyed by their ssid value, not by their own key, and
                                // plain lines are keyed by key. A later entry with the same map
                                // key replaces an earlier one. A group with no ssid line is stored
                                // under a null key.
                                if (prop instanceof WifiConfGroup) {
                                    WifiConfGroup group = (WifiConfGroup)prop;
                                    conf.properties.put(group.ssid, group);
                                }
                                else
                                    conf.properties.put(prop.key, prop);
                            }
                    }
                    break;

                default :
                    break loop2;
                }
            }
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return conf;
    }


    /**
     * Consumes exactly one LineBreak token and builds nothing.
     */
    public final void emptyLine() throws RecognitionException {
        try {
            {
            match(input, LineBreak, FOLLOW_LineBreak_in_emptyLine166);}
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return ;
    }


    /**
     * Reads the lines inside a group. KEY starts a key/value line, LineBreak is skipped, and any
     * other token, normally GroupEnd, ends the loop. The returned map is never null and may be
     * empty.
     */
    public final Map<String, WifiConfProp> groupLines() throws RecognitionException {
        Map<String, WifiConfProp> properties = null;

        WifiConfProp prop = null;



            properties = new HashMap<String, WifiConfProp>();

        try {
            loop3:
            while (true) {
                int alt3=3;
                int LA3_0 = input.LA(1);
                // Inside a group, a KEY is always parsed as a key/value line, so a nested group
                // fails in lineProp when EQUALVALUE is expected.
                if ( (LA3_0==KEY) ) {
                    alt3=1;
                }

                else if ( (LA3_0==LineBreak) ) {
                    alt3=2;
                }

                switch (alt3) {
                case 1 :
                    {
                    pushFollow(FOLLOW_lineProp_in_groupLines198);
                    prop=lineProp();

                    state._fsp--;

                    // A repeated key within the group overwrites the earlier value.
                    if (prop!=null) properties.put(prop.key, prop);
                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_emptyLine_in_groupLines211);
                    emptyLine();

                    state._fsp--;

                    }
                    break;

                default :
                    break loop3;
                }
            }
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return properties;
    }


    /**
     * Matches KEY followed by EQUALVALUE; if either match fails, the exception skips construction
     * and null is returned.
     */
    public final WifiConfProp lineProp() throws RecognitionException {
        WifiConfProp prop = null;

        Token key=null;
        Token value=null;

        try {
            {
            key=(Token)match(input, KEY, FOLLOW_KEY_in_lineProp233);
            value=(Token)match(input, EQUALVALUE, FOLLOW_EQUALVALUE_in_lineProp235);

                        prop = new WifiConfProp();
                        prop.key = key != null ? key.getText() : null;
                        // The EQUALVALUE token text is cut after its first '=' and trimmed, so
                        // text "= home net " gives the value "home net".
                        prop.value = WifiConfProp.nakedValue((value != null ? value.getText() : null));
                    }
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return prop;
    }


    /**
     * Parses a group and attaches the KEY text to it. The key is set only after groupContent
     * returns, which is safe because groupContent never returns null.
     */
    public final WifiConfGroup groupProp() throws RecognitionException {
        WifiConfGroup group = null;

        Token key=null;

        try {
            {
            key=(Token)match(input, KEY, FOLLOW_KEY_in_groupProp261);
            pushFollow(FOLLOW_groupContent_in_groupProp263);
            group=groupContent();

            state._fsp--;

            group.key = key != null ? key.getText() : null;}
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return group;
    }


    /**
     * The group is created before any token is matched, so a failed GroupStart still returns a
     * group, with null properties and ssid. The ssid field is copied from the group's "ssid" line,
     * if there is one, and stays null otherwise.
     */
    public final WifiConfGroup groupContent() throws RecognitionException {
        WifiConfGroup group = null;

        Map<String, WifiConfProp> properties = null;


        try {

                    group = new WifiConfGroup();
                
            {
            match(input, GroupStart, FOLLOW_GroupStart_in_groupContent293);
            pushFollow(FOLLOW_groupLines_in_groupContent298);
            properties=groupLines();

            state._fsp--;

            group.properties = properties;
                    // groupLines never returns null, so this lookup needs no null check.
                    WifiConfProp ssid = properties.get(WifiConfGroup.SSID_Key);
                    if (ssid != null) group.ssid = ssid.value;
                    
            // GroupEnd is matched only after the properties and ssid are stored, so a missing
            // closer still leaves them on the group.
            match(input, GroupEnd, FOLLOW_GroupEnd_in_groupContent307);}
        }

            catch (RecognitionException e) {
                reportError(e);
                recover(input, e);
            }

        return group;
    }

}
