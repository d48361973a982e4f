/*
 * Runs LiveWs, a WebSocket client, against Hosts. One test covers a full turn: the upgrade header,
 * the setup exchange, a large audio message and the replies. The other covers the two ways a
 * connection fails: a close carrying a reason, and an HTTP error on upgrade.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class LiveWsTest {
    @Before public void setUp() { Hosts.start(); }

    @Test public void turnOverTheLiveStandIn() throws Exception {
        // The extra header text goes raw into the upgrade request, CRLF-terminated, and Hosts
        // reads it as a header.
        LiveWs ws = new LiveWs(Live.HOST, Live.PATH, "x-goog-api-key: good-key\r\n", 5000);
        assertEquals("good-key", Hosts.requests.get(0).headers.get("x-goog-api-key"));
        ws.send("{\"setup\":{}}");
        ws.timeout(6000);
        assertTrue(ws.receive().contains("setupComplete"));      // a binary frame
        // 70 000 characters exceed 65 535, the most a 16-bit length field holds, so this frame
        // needs the 64-bit length form.
        char[] a = new char[70_000];                              // a 64-bit length frame
        Arrays.fill(a, 'A');
        String audio = "{\"realtimeInput\":{\"audio\":{\"data\":\"" + new String(a) + "\"}}}";
        ws.send(audio);
        ws.send("{\"realtimeInput\":{\"audioStreamEnd\":true}}");
        assertTrue(ws.receive().contains(Hosts.heard));
        assertTrue(ws.receive().contains(Hosts.reply));
        assertTrue(ws.receive().contains("inlineData"));          // a 16-bit length frame
        assertTrue(ws.receive().contains("turnComplete"));
        ws.close();
        // A second close must not throw.
        ws.close();
        // Index 1 is the second message sent, after setup, and equality shows the long frame
        // arrived whole.
        assertEquals(audio, Hosts.liveSent.get(1));
    }

    @Test public void refusedModelAndWrongPath() throws Exception {
        Hosts.liveRefuse = "models/x is not found";
        LiveWs ws = new LiveWs(Live.HOST, Live.PATH, "", 5000);
        ws.send("{\"setup\":{}}");
        assertNull(ws.receive());
        // receive returns null once the server closes, and lastClose keeps the close code and
        // reason joined by a space.
        assertEquals("1008 models/x is not found", ws.lastClose);
        ws.close();
        try {
            new LiveWs(Live.HOST, "/ws/nothing", "", 5000);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP/1.1 404"));
        }
    }
}
