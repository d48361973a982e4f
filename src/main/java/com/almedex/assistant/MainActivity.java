package com.almedex.assistant;

import android.app.Activity;

// SKELETON: to be written (issue 5)
public class MainActivity extends Activity {
    static final int C_TEXT = 0xFFE8F0F8, C_MUTED = 0xFF8FA3B8, C_OK = 0xFF2ECC71, C_WARN = 0xFFF5A623,
            C_DANGER = 0xFFE74C3C, C_ACCENT = 0xFF22D3EE, C_STROKE = 0xFF2A3A4C;
}
