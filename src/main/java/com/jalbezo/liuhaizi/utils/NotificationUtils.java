/*
 * Builds notifications whose body is a custom RemoteViews layout holding a title, text and two
 * icons, and posts one that opens a chosen activity. showNotification calls the resource-id
 * overload, which decodes the large icon and passes it to the Bitmap overload that does the
 * building.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.jalbezo.liuhaizi.R;

public  class NotificationUtils {


    public static Notification createNotification(Context context, String title, String text, int largeIconId, int
            smallIconId) {
        // The large icon becomes a Bitmap because the layout takes it through setImageViewBitmap,
        // while the small icon stays a resource id.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        return createNotification(context , title, text, largeIcon, smallIconId);
    }

    public static Notification createNotification(Context context, String title, String text,
                                                  Bitmap largeIcon, int smallIconId) {

        Notification.Builder builder = new Notification.Builder(context);
        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        myNotificationView.setTextViewText(R.id.notification_title, title);
        myNotificationView.setTextViewText(R.id.notification_text, text);
        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, largeIcon);
        myNotificationView.setImageViewResource(R.id.notification_small_icon, smallIconId);

        builder.setContent(myNotificationView);
        builder.setTicker("Hello");
        // The small icon is also set on the builder itself for the status bar, apart from the copy
        // shown inside the custom layout.
        builder.setSmallIcon(smallIconId);
        return builder.build();
    }

    public static void showNotification(Context context, String title, String text, Class<? extends Activity> clazz) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(context, title, text, R.drawable.icon, R.drawable.icon);
        Intent intent = new Intent(context, clazz);
        // Request code 0 with FLAG_UPDATE_CURRENT lets repeated calls for the same activity reuse
        // and update one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        // The fixed id 1 means each call replaces the notification posted by the previous call.
        notificationManager.notify(1, notification);
    }

}
