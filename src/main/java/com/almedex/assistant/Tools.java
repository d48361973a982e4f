package com.almedex.assistant;

import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;

// SKELETON: to be written (issue 4)
class Tools {
    static final String MAPS = "com.google.android.apps.maps";
    static final String YTM = "com.google.android.apps.youtube.music";
    static final String YT = "com.google.android.youtube";
    String heard;
    Tools(Context ctx) { }
    static float fval(String s) { return Float.NaN; }
    static JSONObject ok(String message) { throw new UnsupportedOperationException(); }
    static JSONArray declarations() { return new JSONArray(); }
    JSONObject run(String name, JSONObject args) { throw new UnsupportedOperationException(); }
}
