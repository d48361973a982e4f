/*
 * Drives Groq.transcribe against Hosts and checks the multipart request it builds: the path, the
 * bearer header taken from the groq_key preference, the model, language and file parts, and the
 * closing boundary. It also checks that a rejected key surfaces as an exception whose message
 * holds 401.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class GroqTest {
    @Test public void request() throws Exception {
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_good").commit();
        Groq g = new Groq(app);
        byte[] wav = AudioCapture.wav(new byte[3200]);
        // Each pair is the language passed in and the language field expected: en-US is cut to en,
        // and null falls back to th.
        for (String[] t : new String[][]{{"en-US", "en"}, {null, "th"}}) {
            assertEquals(Hosts.heard, g.transcribe(wav, t[0]));
            Hosts.Req r = Hosts.requests.get(Hosts.requests.size() - 1);
            assertEquals("/openai/v1/audio/transcriptions", r.path);
            assertEquals("Bearer gsk_good", r.headers.get("authorization"));
            // Each part starts with two dashes plus the boundary from the content-type header, and
            // the body ends with that delimiter followed by two more dashes.
            String b = "--" + r.headers.get("content-type").split("boundary=")[1];
            String body = r.text();
            assertTrue(body, body.startsWith(b + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n"));
            assertTrue(body, body.contains(b + "\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\n" + t[1] + "\r\n" + b));
            assertTrue(body, body.contains("name=\"file\"; filename=\"audio.wav\""));
            assertTrue(body, body.endsWith(b + "--\r\n"));
        }
        // The same Groq instance now sends the changed key, so the key is read from preferences on
        // each call.
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_bad").commit();
        try {
            g.transcribe(wav, "th-TH");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }
}
