/*
 * Holds a parsed configuration: one map mixing plain key/value properties, keyed by key, and
 * groups, keyed by ssid. Each from* factory wraps its source in an ANTLR character stream. The
 * shared from method then runs the WifiCfgLex token source and the WifiCfgParser over it. toString
 * writes all plain lines first, then all groups.
 */
package com.lenovo.leos.cloud.lcp.common.wificfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

public class WifiConf
{
  /**
   * Values are either WifiConfProp or WifiConfGroup. groups and lineProps split them by runtime
   * type and return new lists on each call.
   */
  public Map<String, WifiConfProp> properties;
  
  public WifiConf() {
    this.properties = new HashMap();
  }
  
  public static WifiConf fromStr(String str)
    throws RecognitionException
  {
    ANTLRStringStream in = new ANTLRStringStream(str);
    return from(in);
  }
  
  public static WifiConf fromFile(String pathName)
    throws RecognitionException, IOException
  {
    ANTLRFileStream in = new ANTLRFileStream(pathName);
    return from(in);
  }
  
  public static WifiConf fromStream(InputStream is)
    throws IOException, RecognitionException
  {
    ANTLRInputStream in = new ANTLRInputStream(is);
    return from(in);
  }
  
  public static WifiConf fromReader(Reader reader)
    throws IOException, RecognitionException
  {
    ANTLRReaderStream in = new ANTLRReaderStream(reader);
    return from(in);
  }
  
  /**
   * Order within each section follows HashMap iteration, not input order.
   */
  public String toString()
  {
    return lineProps2Str() + groups2Str();
  }
  
  public List<WifiConfGroup> groups() {
    List<WifiConfGroup> groups = new ArrayList();
    for (WifiConfProp prop : this.properties.values())
    {
      if ((prop instanceof WifiConfGroup))
      {
        groups.add((WifiConfGroup)prop);
      }
    }
    return groups;
  }
  
  public String groups2Str()
  {
    return toStr(groups());
  }
  
  public List<WifiConfProp> lineProps() {
    List<WifiConfProp> props = new ArrayList();
    for (WifiConfProp prop : this.properties.values())
    {
      if (!(prop instanceof WifiConfGroup))
      {
        props.add(prop);
      }
    }
    return props;
  }
  
  public String lineProps2Str()
  {
    return toStr(lineProps());
  }
  
  /**
   * Concatenates each item's toString; each item's text already ends in a newline.
   */
  String toStr(List list) {
    StringBuilder builder = new StringBuilder();
    for (Object item : list) {
      builder.append(item.toString());
    }
    return builder.toString();
  }
  
  /**
   * All the public stream types extend ANTLRStringStream, so this single path serves string, file,
   * InputStream and Reader input.
   */
  static WifiConf from(ANTLRStringStream ins)
    throws RecognitionException
  {
    WifiCfgLex lex = new WifiCfgLex(ins);
    CommonTokenStream tokens = new CommonTokenStream(lex);
    WifiCfgParser parser = new WifiCfgParser(tokens);
    return parser.parse();
  }
}
