/*
 * A brace-style group of nested properties that also records its "ssid" line's value in a separate
 * field. It prints as key={ followed by tab-indented lines and a closing }. It can be copied
 * deeply.
 */
package com.lenovo.leos.cloud.lcp.common.wificfg;

import java.util.HashMap;
import java.util.Map;

public class WifiConfGroup
  extends WifiConfProp
{
  public static final String SSID_Key = "ssid";
  public Map<String, WifiConfProp> properties;
  public String ssid;
  
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // The ssid line is always written first from the field, even when null.
    builder.append(this.key + "={\n");
    builder.append("\tssid=" + this.ssid + "\n");
    if (this.properties != null) {
      for (WifiConfProp prop : this.properties.values()) {
        // The ssid entry is skipped here because the line above already printed it from the field.
        if ((prop != null) && (!"ssid".equals(prop.key)))
        {
          builder.append("\t" + prop.toString());
        }
      }
    }
    builder.append("}\n");
    return builder.toString();
  }
  
  public WifiConfProp deepCopy()
  {
    WifiConfGroup copy = new WifiConfGroup();
    copy.key = this.key;
    copy.value = this.value;
    copy.ssid = this.ssid;
    if (this.properties != null) {
      copy.properties = new HashMap();
      // Each value is copied through its own deepCopy, so nested groups are copied recursively;
      // null values stay null.
      for (Map.Entry<String, WifiConfProp> entry : this.properties.entrySet())
      {
        WifiConfProp value = null;
        if (entry.getValue() != null) {
          value = entry.getValue().deepCopy();
        }
        copy.properties.put(entry.getKey(), value);
      }
    }
    return copy;
  }
}
