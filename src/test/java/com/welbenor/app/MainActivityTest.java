package com.welbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HOME = "https://welbenor.example/welbenor/index.html";
    static final String ROOM = "https://welbenor.example/welbenor/chat/room.html?peer=u7&title=Amy&topic=dm_7";

    static ShadowWebView web(MainActivity act) {
        return shadowOf(act.webView());
    }

    /** Reports the last loaded page finished, as the Android WebView does. */
    static void pageFinished(MainActivity act) {
        web(act).getWebViewClient().onPageFinished(act.webView(), web(act).getLastLoadedUrl());
    }

    static void finishPage(MainActivity act, String url) {
        act.webView().loadUrl(url);
        pageFinished(act);
    }

    static Intent room(String url, JSONObject row) {
        Intent intent = new Intent().putExtra("bs_url", url);
        FcmWake.putWakeExtra(intent, row);
        return intent;
    }

    @Test
    public void launcherStartLoadsHomeUrl() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welbenor.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.live(), act);
        assertEquals(HOME, web(act).getLastLoadedUrl());
    }

    @Test
    public void finishedPageBootsPendingElseQueryElseStoredRowButNoOtherTopicsRow() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.pendingWakeJson = "{\"topic\":\"g1\",\"text\":\"elsewhere\"}";
        finishPage(act, ROOM);
        assertEquals(ROOM, MainActivity.curUrl);
        assertNull(web(act).getLastEvaluatedJavascript());

        String group = "https://welbenor.example/welbenor/chat/room.html?topic=g1";
        finishPage(act, group + "&text=queried");
        assertTrue(web(act).getLastEvaluatedJavascript().contains("\"text\":\"queried\""));

        // A pending row without a topic gives way to the row stored for the page's topic.
        FcmWake.persist(act, new JSONObject().put("topic", "g1").put("text", "stored"));
        act.pendingWakeJson = "{\"text\":\"untopical\"}";
        finishPage(act, group);
        assertEquals(group, MainActivity.curUrl);
        assertTrue(web(act).getLastEvaluatedJavascript().contains("ed_push_wake_boot"));
        assertTrue(web(act).getLastEvaluatedJavascript().contains("\"text\":\"stored\""));
    }

    @Test
    public void coldStartWithRoomUrlAloneBootsRowFromItsQuery() {
        String url = ROOM + "&text=hello&msg_id=9";
        MainActivity act = Robolectric.buildActivity(MainActivity.class, room(url, null)).setup().get();
        assertEquals(url, web(act).getLastLoadedUrl());
        assertTrue(act.pendingWakeJson.contains("\"text\":\"hello\""));
        pageFinished(act);
        String js = web(act).getLastEvaluatedJavascript();
        assertTrue(js.contains("\"text\":\"hello\"") && js.contains("\"msg_id\":9"));
    }

    @Test
    public void newIntentForOpenRoomIngestsWithoutNavigatingAndOtherPagesLoad() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = ctl.get();
        finishPage(act, ROOM);
        ctl.newIntent(room(ROOM + "&msg_id=3", new JSONObject().put("topic", "DM_7").put("text", "again")));
        assertEquals(ROOM, web(act).getLastLoadedUrl());
        assertTrue(web(act).getLastEvaluatedJavascript().contains("__edRoomWake"));
        assertEquals("again", FcmWake.get(act, "DM_7").optString("text"));

        finishPage(act, "https://other.example/page");
        String g2 = "https://welbenor.example/welbenor/chat/room.html?topic=g2";
        ctl.newIntent(room(g2, null));
        assertEquals(g2, web(act).getLastLoadedUrl());
    }

    @Test
    public void newIntentOnShellPageAsksTabHandlersAndLoadsUnlessKept() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = ctl.get();
        finishPage(act, HOME);
        ctl.newIntent(room(ROOM, new JSONObject().put("topic", "dm_7").put("text", "hi")));
        String js = web(act).getLastEvaluatedJavascript();
        assertTrue(js.contains("ED_TAB_KEEP_OPEN") && js.contains("\"text\":\"hi\""));
        web(act).getLastEvaluatedJavascriptCallback().onReceiveValue("\"keep\"");
        assertEquals(HOME, web(act).getLastLoadedUrl());
        web(act).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertEquals(ROOM, web(act).getLastLoadedUrl());
    }
}
