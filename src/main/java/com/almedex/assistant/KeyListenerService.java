package com.almedex.assistant;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

// SKELETON: to be written (issue 7)
public class KeyListenerService extends AccessibilityService {
    static volatile KeyListenerService instance;
    static volatile long learnUntil;
    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }
    @Override public void onInterrupt() { }
}
