package com.welbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    /** A data message as the FCM host hands it to the service that Android created. */
    static FcmService push(String... keyValues) {
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onMessageReceived(new RemoteMessage.Builder("welbenor@fcm").setData(FcmWakeTest.data(keyValues)).build());
        return service;
    }

    @Test
    public void pushIsStoredAndIngestedWithRoomHookOnlyOnItsRoomsPage() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.welbenor.app");
        assertEquals(FcmService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.finishPage(act, MainActivityTest.ROOM);
        push("topic", "dm_7", "sender", "u7", "text", "hi", "msg_id", "42");
        assertEquals("hi", FcmWake.get(act, "dm_7").getString("text"));
        assertEquals(42, FcmWake.last(act).getLong("msg_id"));
        String js = MainActivityTest.web(act).getLastEvaluatedJavascript();
        assertTrue(js.contains("EDMsgStore.ingestTopic") && js.contains("__edRoomWake"));

        push("topic", "g2", "text", "other room");
        js = MainActivityTest.web(act).getLastEvaluatedJavascript();
        assertTrue(js.contains("other room") && !js.contains("__edRoomWake"));

        push("text", "nowhere");
        assertEquals("g2", FcmWake.last(act).getString("topic"));
        assertFalse(MainActivityTest.web(act).getLastEvaluatedJavascript().contains("nowhere"));
    }

    @Test
    public void notificationTapOpensRoomAndBootsTheWholeRow() throws Exception {
        String text = "long message ".repeat(8);
        FcmService service = push("topic", "dm_9", "sender", "u9", "nick", "Bo", "text", text,
                "msg_id", "7", "ts", "1700000000000");
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bo", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        String url = "https://welbenor.example/welbenor/chat/room.html?peer=u9&title=Bo&topic=dm_9&from=u9&nick=Bo"
                + "&msg_id=7&ts=1700000000000&msg_type=text&text=" + CallWatch.enc(text.substring(0, 80));
        assertEquals(url, tap.getStringExtra("bs_url"));
        assertEquals(text, new JSONObject(tap.getStringExtra(FcmWake.EXTRA_JSON)).getString("text"));

        MainActivity act = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(url, MainActivityTest.web(act).getLastLoadedUrl());
        MainActivityTest.pageFinished(act);
        assertTrue(MainActivityTest.web(act).getLastEvaluatedJavascript().contains(text));
    }
}
