package com.welbenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCM 推播：存入並注入 wake 行，再發出點開聊天房的通知。
 */
public class FcmService extends FirebaseMessagingService {

    private static final String CHANNEL = "bs_chat";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        FcmWake.persistAndInject(this, d);
        JSONObject row = FcmWake.rowOf(d);
        String topic = row.optString("topic", "");
        boolean group = row.has("group");
        String gname = row.optString("gname", "");
        String nick = row.optString("nick", "");
        Intent tap = new Intent(this, MainActivity.class)
                .putExtra("bs_url", FcmWake.roomUrl(this, topic, group, gname, row.optString("from", ""), nick, d));
        FcmWake.putWakeExtra(tap, row);
        // One notification and one tap intent per room; a newer push replaces both.
        PendingIntent open = PendingIntent.getActivity(
                this, topic.hashCode(), tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        nm.notify(topic.hashCode(), new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(group ? gname : nick)
                .setContentText(row.optString("text", ""))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
