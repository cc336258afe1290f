package com.lenovo.leos.cloud.lcp.common.httpclient;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;

import org.junit.Test;

public class URIRollerTest {

    @Test
    public void rollsFromTheLastServerAndSkipsFailedOnes() {
        URIRoller.DefaultURIRoller roller =
                new URIRoller.DefaultURIRoller("http://a.roll.example", "http://b.roll.example", "http://c.roll.example");
        assertEquals(URI.create("http://c.roll.example"), roller.roll(null));
        assertEquals(URI.create("http://b.roll.example"), roller.roll(new IOException()));
        // a failure seen by one roller is skipped by every roller
        URIRoller.DefaultURIRoller other =
                new URIRoller.DefaultURIRoller("http://a.roll.example", "http://c.roll.example");
        assertEquals(URI.create("http://a.roll.example"), other.roll(null));
    }

    @Test
    public void pilotAddressesKeepTheHostAndAddThePath() {
        HostURIRoller hosts = new HostURIRoller("https://storage.pilot.example/v2/", "https://io.pilot.example:8443/x");
        CombineURIRoller combined = new CombineURIRoller(hosts, "/v2/objects/42?part=1");
        assertEquals(URI.create("https://io.pilot.example:8443/v2/objects/42?part=1"), combined.roll(null));

        CombineURIRoller query = new CombineURIRoller(
                new URIRoller.DefaultURIRoller("https://cos.pilot.example/up/7"), "?callback=abc");
        assertEquals(URI.create("https://cos.pilot.example/up/7?callback=abc"), query.roll(null));
    }
}
