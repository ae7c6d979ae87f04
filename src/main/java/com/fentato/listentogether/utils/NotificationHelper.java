/*
 * Builds a status-bar notification that opens MainActivity when tapped, and posts it: showNotify
 * takes the result of createNotification and hands it to the NotificationManager under one fixed
 * id.
 */
package com.fentato.listentogether.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fentato.listentogether.MainActivity;

public class NotificationHelper {
	/**
	 * Every post reuses this id, so a new notification replaces the one still shown.
	 */
	public static final int NOTIFY_ID=101010;
	
	public static void showNotify(Context context, int icon, String title, String content){
		Notification notify =  createNotification(context, icon, title, content);
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, notify);
	}
	
	public static Notification createNotification(Context context, int icon, String title, String content) {  
	    // The notification's time is set one second ahead of now.
	    Notification notification = new Notification(icon, title, System.currentTimeMillis() + 1000);
	    // FLAG_INSISTENT repeats the notification sound until it is cancelled or the notification
	    // window is opened; the assignment replaces any flags set before.
	    notification.flags = Notification.FLAG_INSISTENT;
	    Intent notificationIntent = new Intent();
	    {
	    	notificationIntent.setAction(Intent.ACTION_MAIN);
	    	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    	notificationIntent.setClass(context, MainActivity.class);
	    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	    }
	    
	    // Request code 0 and no flags, with an equal intent on every call, so each call matches
	    // and reuses the same PendingIntent.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,	notificationIntent, 0);  
	        
	    notification.setLatestEventInfo(context.getApplicationContext(), title, content, contentIntent);  
	    return notification;  
	}  
}
