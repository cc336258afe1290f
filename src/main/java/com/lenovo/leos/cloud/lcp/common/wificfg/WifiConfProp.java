/*
 * One key/value pair that prints as key=value plus a newline.
 */
package com.lenovo.leos.cloud.lcp.common.wificfg;

public class WifiConfProp
{
  public String key;
  public String value;
  
  public String toString()
  {
    return this.key + "=" + this.value + "\n";
  }
  
  public WifiConfProp deepCopy() {
    WifiConfProp copy = new WifiConfProp();
    copy.key = this.key;
    copy.value = this.value;
    return copy;
  }
  
  /**
   * Keeps only the text after the first '=' and trims it, so "==x" gives "=x". Null and empty
   * input are returned unchanged.
   */
  public static String nakedValue(String value) {
    if ((value != null) && (!"".equals(value))) {
      int offset = value.indexOf('=');
      if (offset > -1) {
        value = value.substring(offset + 1);
      }
      value = value.trim();
    }
    return value;
  }
}
