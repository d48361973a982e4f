/*
 * Notification listener that mirrors Google Maps' turn-by-turn notification onto the instrument
 * cluster card: the title (distance), the text (road) and the large icon (the turn arrow) go to
 * Cluster.turn while it is posted, and the card's turn section is cleared when it goes away.
 */
package com.almedex.assistant;

import android.app.Notification;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NavListener extends NotificationListenerService {
    static final String TAG = "AlmeDex";

    /** Maps' guidance notification: navigation category, or its ongoing one. */
    static boolean isNav(StatusBarNotification sbn) {
        if (sbn == null || !Tools.MAPS.equals(sbn.getPackageName())) return false;
        Notification n = sbn.getNotification();
        return Notification.CATEGORY_NAVIGATION.equals(n.category)
                || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (!isNav(sbn)) return;
        Notification n = sbn.getNotification();
        Bundle x = n.extras;
        CharSequence title = x.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = x.getCharSequence(Notification.EXTRA_TEXT);
        Drawable icon = null;
        try {
            Icon big = n.getLargeIcon();
            if (big != null) icon = big.loadDrawable(this);
        } catch (Exception e) { Log.w(TAG, "nav icon: " + e); }
        if (title == null) return;
        Cluster.get(this).turn(title.toString(), text == null ? null : text.toString(), icon);
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        if (isNav(sbn)) Cluster.get(this).turn(null, null, null);
    }
}
