package com.almedex.assistant;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void assetsLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getAssets().open("oww/hey_jarvis_v0.1.onnx"));
        Vad.init(app);
    }
}
