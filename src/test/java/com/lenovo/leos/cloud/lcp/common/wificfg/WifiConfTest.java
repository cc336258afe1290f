package com.lenovo.leos.cloud.lcp.common.wificfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class WifiConfTest {

    private static final String FILE = "ctrl_interface=/data/misc/wifi/sockets\n"
            + "# saved networks\n"
            + "update_config=1\n"
            + "\n"
            + "network={\n"
            + "\tssid=\"home net\"\n"
            + "\tpsk=\"p=ss{word}\"\n"
            + "\tkey_mgmt=WPA-PSK\n"
            + "}\n";

    @Test
    public void parsesLinePropertiesAndNetworkGroups() throws Exception {
        WifiConf conf = WifiConf.fromStr(FILE);

        assertEquals("/data/misc/wifi/sockets", conf.properties.get("ctrl_interface").value);
        assertEquals("1", conf.properties.get("update_config").value);
        List<WifiConfGroup> groups = conf.groups();
        assertEquals(1, groups.size());
        WifiConfGroup network = groups.get(0);
        assertEquals("network", network.key);
        assertEquals("\"home net\"", network.properties.get("ssid").value);
        // everything after the first '=' up to the line end is the value
        assertEquals("\"p=ss{word}\"", network.properties.get("psk").value);
        assertEquals("WPA-PSK", network.properties.get("key_mgmt").value);

        WifiConf again = WifiConf.fromStr(conf.toString());
        assertEquals(conf.properties.size(), again.properties.size());
        assertTrue(again.groups2Str().contains("psk=\"p=ss{word}\""));
    }
}
