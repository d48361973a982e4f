package com.almedex.assistant;

import android.service.notification.NotificationListenerService;

// SKELETON: to be written (issue 7)
public class NavListener extends NotificationListenerService { }
