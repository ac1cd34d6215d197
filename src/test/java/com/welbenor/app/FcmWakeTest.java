package com.welbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmWakeTest {

    static final String CHAT = "https://welbenor.example/welbenor/chat/";

    static Map<String, String> data(String... keyValues) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) d.put(keyValues[i], keyValues[i + 1]);
        return d;
    }

    @Test
    public void rowOfFallsBackDefaultsAndCaps() throws Exception {
        JSONObject row = FcmWake.rowOf(data("topic", "g1", "from", "u1", "text", "x".repeat(2100),
                "msg_id", "42", "ts", "-5", "group", "1", "gname", "Team"));
        assertEquals("u1", row.getString("from"));
        assertEquals(2000, row.getString("text").length());
        assertEquals("text", row.getString("msg_type"));
        assertEquals(42L, row.get("msg_id"));
        assertEquals(42L, row.get("id"));
        assertTrue(row.getLong("ts") > 0);
        assertEquals(1, row.getInt("group"));
        assertEquals("Team", row.getString("gname"));

        row = FcmWake.rowOf(data("sender", "u2", "from", "u1", "msg_id", "m-1", "ts", "9"));
        assertEquals("u2", row.getString("from"));
        assertEquals("m-1", row.get("msg_id"));
        assertFalse(row.has("id") || row.has("group"));
        assertEquals(9, row.getLong("ts"));
        assertEquals(0, FcmWake.rowOf(null).length());
    }

    @Test
    public void fromUrlNeedsTopicTextOrMsgIdAndLeavesTsUnset() throws Exception {
        assertNull(FcmWake.fromUrl(CHAT + "room.html?from=u1&nick=Amy"));
        JSONObject row = FcmWake.fromUrl(CHAT + "room.html?text=hi%20there&msg_id=x1&ts=abc");
        assertEquals("hi there", row.getString("text"));
        assertEquals("x1", row.get("msg_id"));
        assertFalse(row.has("topic") || row.has("ts") || row.has("msg_type"));
    }

    @Test
    public void shellAndTopicMatchOnlyWhereTheUrlSaysSo() {
        assertTrue(FcmWake.isWelbenorShell("https://h/WelbeNor/index.html?x=1"));
        assertFalse(FcmWake.isWelbenorShell("https://h/app?next=/welbenor/"));
        assertFalse(FcmWake.isWelbenorShell("https://h/app#/welbenor/"));
        assertTrue(FcmWake.sameTopic(CHAT + "room.html?topic=DM_7", "dm_7"));
        assertFalse(FcmWake.sameTopic(CHAT + "room.html?peer=dm_7", "dm_7"));
        assertFalse(FcmWake.sameTopic(CHAT + "room.html?topic=", ""));
    }

    @Test
    public void roomUrlTakesWakeRowOverArgumentsAndCutsText() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(CHAT + "index.html", FcmWake.roomUrl(ctx, "t", false, null, "selftest", "n", data("text", "x")));
        assertEquals(CHAT + "room.html?topic=g%201&title=Team%20A&msg_type=text",
                FcmWake.roomUrl(ctx, "g 1", true, "Team A", null, null, null));
        String text = "y".repeat(90);
        assertEquals(CHAT + "room.html?peer=u1&title=Old&topic=t2&from=u2&nick=New&msg_id=m%2F1&ts=77&msg_type=image&text="
                        + text.substring(0, 80),
                FcmWake.roomUrl(ctx, "t1", false, null, "u1", "Old", data("topic", "t2", "sender", "u2", "nick", "New",
                        "msg_id", "m/1", "ts", "77", "msg_type", "image", "text", text)));
    }
}
