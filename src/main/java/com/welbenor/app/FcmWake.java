/*
 * Turns FCM data payloads into a JSON wake row, keeps it in SharedPreferences both per topic and
 * as the latest row, carries it between components as an intent string extra, and hands it to the
 * WebView page through evaluated JavaScript. On the push path, persistAndInject runs rowOf, then
 * persist, then injectIngest on the live MainActivity's UI thread. On the navigation path,
 * openChat and injectBootForPage take a row from an argument, the intent, URL query parameters or
 * stored prefs, then either inject it into the current page or load a room URL built by roomUrl.
 * The methods share the prefs file, MainActivity.curUrl and MainActivity.pendingWakeJson.
 */
package com.welbenor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCM 推播 wake 行：存入 prefs、經 intent extra 傳遞，並注入 WebView（boot / ingest）。
 */
final class FcmWake {

    /**
     * Intent extra key: putWakeExtra writes row.toString() under it and fromIntent parses it back.
     */
    static final String EXTRA_JSON = "bs_wake";

    /**
     * Prefs file written by persist under the keys "t:<topic>", "last" and "last_topic".
     */
    private static final String PREFS = "bs_fcm_wake";
    private static final String TAG = "bs-fcm-wake";
    /**
     * Maximum text length kept in rows built by rowOf, e.g. a 2500-char text is cut to its first
     * 2000 chars.
     */
    private static final int TEXT_STORE = 2000;
    /**
     * Maximum text length copied into a room URL by roomUrl, so the query string stays short.
     */
    private static final int TEXT_URL = 80;

    private FcmWake() {}

    /**
     * Maps null to "", so callers can test isEmpty() without separate null checks.
     */
    private static String orEmpty(String v) {
        return v == null ? "" : v;
    }

    /** 由 FCM data 組出 wake 行：topic/from/nick/text/msg_id/ts 等鍵名。 */
    static JSONObject rowOf(Map<String, String> d) {
        JSONObject row = new JSONObject();
        // A null map yields an empty row; with no topic, persist skips it and persistAndInject
        // stops there.
        if (d == null) return row;
        try {
            String topic = orEmpty(d.get("topic"));
            String from = orEmpty(d.get("sender"));
            // "sender" wins; "from" is read only when sender is missing or empty.
            if (from.isEmpty()) from = orEmpty(d.get("from"));
            String nick = orEmpty(d.get("nick"));
            String text = orEmpty(d.get("text"));
            if (text.length() > TEXT_STORE) text = text.substring(0, TEXT_STORE);
            String msgId = orEmpty(d.get("msg_id"));
            String msgType = orEmpty(d.get("msg_type"));
            if (msgType.isEmpty()) msgType = "text";
            // A missing, non-numeric or non-positive ts is replaced by the current time, so a row
            // that gets this far always has a positive ts.
            long ts = 0;
            try {
                ts = Long.parseLong(orEmpty(d.get("ts")));
            } catch (Exception ignored) {
                ts = 0;
            }
            if (ts <= 0) ts = System.currentTimeMillis();
            row.put("topic", topic);
            row.put("from", from);
            row.put("nick", nick);
            row.put("text", text);
            row.put("msg_type", msgType);
            // A numeric id is stored as a long under both msg_id and id, e.g. "123" gives msg_id
            // 123 and id 123. A non-numeric value such as "abc" goes only under msg_id, and an
            // empty one adds neither key.
            if (!msgId.isEmpty()) {
                try {
                    long mid = Long.parseLong(msgId);
                    row.put("msg_id", mid);
                    row.put("id", mid);
                } catch (Exception ignored) {
                    row.put("msg_id", msgId);
                }
            }
            row.put("ts", ts);
            String gname = orEmpty(d.get("gname"));
            if (!gname.isEmpty()) row.put("gname", gname);
            // The group flag is set only when the value is exactly "1"; any other value leaves the
            // key out.
            if ("1".equals(orEmpty(d.get("group")))) row.put("group", 1);
        } catch (Exception e) {
            Log.w(TAG, "row", e);
        }
        return row;
    }

    /**
     * Rows without a topic are not stored. The same JSON goes under the topic key and under
     * "last", so each topic keeps only its newest row. apply() writes asynchronously.
     */
    static void persist(Context ctx, JSONObject row) {
        if (ctx == null || row == null) return;
        String topic = row.optString("topic", "");
        if (topic.isEmpty()) return;
        try {
            String raw = row.toString();
            ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("t:" + topic, raw)
                    .putString("last", raw)
                    .putString("last_topic", topic)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "persist", e);
        }
    }

    /**
     * Returns null when the topic is empty, the key is missing or empty, or the stored text does
     * not parse.
     */
    static JSONObject get(Context ctx, String topic) {
        if (ctx == null || topic == null || topic.isEmpty()) return null;
        try {
            String raw = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("t:" + topic, "");
            if (raw != null && !raw.isEmpty()) return new JSONObject(raw);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Reads the row that persist last wrote for any topic; returns null when nothing is stored or
     * the text does not parse.
     */
    static JSONObject last(Context ctx) {
        if (ctx == null) return null;
        try {
            String raw = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("last", "");
            if (raw != null && !raw.isEmpty()) return new JSONObject(raw);
        } catch (Exception ignored) {}
        return null;
    }

    /** 讀取 intent 的 bs_wake extra。 */
    static JSONObject fromIntent(Intent intent) {
        if (intent == null) return null;
        try {
            String raw = intent.getStringExtra(EXTRA_JSON);
            if (raw != null && !raw.isEmpty()) return new JSONObject(raw);
        } catch (Exception ignored) {}
        return null;
    }

    /** bs_wake 優先，否則由 bs_url 反推。 */
    static String takePending(Intent intent) {
        // The bs_wake extra takes priority. The JSON is returned as a string, not as an object.
        JSONObject row = fromIntent(intent);
        if (row != null) return row.toString();
        if (intent == null) return null;
        // Falls back to query parameters of the bs_url extra; the result is null when that URL has
        // no topic, text or msg_id.
        row = fromUrl(intent.getStringExtra("bs_url"));
        return row != null ? row.toString() : null;
    }

    static void putWakeExtra(Intent intent, JSONObject row) {
        if (intent == null || row == null) return;
        try {
            intent.putExtra(EXTRA_JSON, row.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Unlike rowOf, this puts only the keys that are present, does not cut text, and adds no
     * default msg_type or ts. For example ?topic=a&msg_id=7 gives {"topic":"a","msg_id":7,"id":7}.
     */
    static JSONObject fromUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            Uri uri = Uri.parse(url);
            JSONObject row = new JSONObject();
            String topic = orEmpty(uri.getQueryParameter("topic"));
            String text = orEmpty(uri.getQueryParameter("text"));
            String msgId = orEmpty(uri.getQueryParameter("msg_id"));
            String from = orEmpty(uri.getQueryParameter("from"));
            String nick = orEmpty(uri.getQueryParameter("nick"));
            String msgType = orEmpty(uri.getQueryParameter("msg_type"));
            String tsStr = orEmpty(uri.getQueryParameter("ts"));
            // A URL with none of these three parameters is treated as carrying no wake row.
            if (topic.isEmpty() && text.isEmpty() && msgId.isEmpty()) return null;
            if (!topic.isEmpty()) row.put("topic", topic);
            if (!from.isEmpty()) row.put("from", from);
            if (!nick.isEmpty()) row.put("nick", nick);
            if (!text.isEmpty()) row.put("text", text);
            if (!msgType.isEmpty()) row.put("msg_type", msgType);
            if (!msgId.isEmpty()) {
                try {
                    long mid = Long.parseLong(msgId);
                    row.put("msg_id", mid);
                    row.put("id", mid);
                } catch (Exception ignored) {
                    row.put("msg_id", msgId);
                }
            }
            // A non-numeric ts is dropped rather than replaced.
            if (!tsStr.isEmpty()) {
                try {
                    row.put("ts", Long.parseLong(tsStr));
                } catch (Exception ignored) {}
            }
            return row;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns "" for a null or empty URL, a URL without a topic parameter, or one whose parsing
     * throws, e.g. an opaque URI on which getQueryParameter throws.
     */
    static String topicOf(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            String t = uri.getQueryParameter("topic");
            return t == null ? "" : t;
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean sameTopic(String url, String topic) {
        // An empty topic never matches, even when the URL also has no topic. The comparison
        // ignores case.
        if (topic == null || topic.isEmpty()) return false;
        return topic.equalsIgnoreCase(topicOf(url));
    }

    /** 去掉 fragment 與 query 後，路徑是否含 /welbenor/。 */
    static boolean isWelbenorShell(String url) {
        if (url == null) return false;
        // The fragment is cut before the query, so "/welbenor/" appearing only in a query value
        // or fragment does not count.
        int h = url.indexOf('#');
        if (h >= 0) url = url.substring(0, h);
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        // Lowercasing makes the match case-insensitive, e.g. "/a/WELBENOR/b?x=1" is cut to
        // "/a/WELBENOR/b" and matches.
        return url.toLowerCase().contains("/welbenor/");
    }

    /** 組出聊天房 URL，並附上 wake 行的 from/nick/msg_id/ts/msg_type/text 參數。 */
    static String roomUrl(
            Context ctx,
            String topic,
            boolean group,
            String groupName,
            String peer,
            String nick,
            Map<String, String> wakeRow) {
        String base = CallWatch.webBase(ctx);
        // The selftest peer gets the chat index page with no wake parameters.
        if ("selftest".equals(peer)) {
            return base + "/welbenor/chat/index.html";
        }
        String title = group
                ? (groupName != null ? groupName : "")
                : (nick != null ? nick : "");
        String u;
        if (group) {
            u = base + "/welbenor/chat/room.html?topic=" + CallWatch.enc(topic) + "&title=" + CallWatch.enc(title);
        } else {
            // For a direct chat, an empty or null peer falls back to the topic.
            String p = peer != null && !peer.isEmpty() ? peer : topic;
            u = base + "/welbenor/chat/room.html?peer=" + CallWatch.enc(p) + "&title=" + CallWatch.enc(title);
        }
        // Values in the wake row take precedence over the arguments. Because rowOf always puts
        // topic, from and nick, even as "", the topic, peer and nick arguments fill in only when
        // wakeRow is null.
        JSONObject row = wakeRow != null ? rowOf(wakeRow) : new JSONObject();
        String t = row.optString("topic", topic != null ? topic : "");
        // Group URLs already carry topic=, so only direct-chat URLs get it appended here.
        if (!group && !t.isEmpty() && !u.contains("topic=")) {
            u += "&topic=" + CallWatch.enc(t);
        }
        String fromKey = row.optString("from", peer != null ? peer : "");
        String nickKey = row.optString("nick", nick != null ? nick : "");
        String text = row.optString("text", "");
        if (text.length() > TEXT_URL) text = text.substring(0, TEXT_URL);
        // Both numeric and string ids come out as text, e.g. the long 123 becomes "123".
        String msgId = row.has("msg_id") ? String.valueOf(row.opt("msg_id")) : "";
        String msgType = row.optString("msg_type", "text");
        // Without wakeRow there is no ts and it defaults to 0, so no ts parameter is added.
        long ts = row.optLong("ts", 0);
        if (!fromKey.isEmpty()) u += "&from=" + CallWatch.enc(fromKey);
        if (!nickKey.isEmpty()) u += "&nick=" + CallWatch.enc(nickKey);
        if (!msgId.isEmpty()) u += "&msg_id=" + CallWatch.enc(msgId);
        if (ts > 0) u += "&ts=" + ts;
        if (!msgType.isEmpty()) u += "&msg_type=" + CallWatch.enc(msgType);
        if (!text.isEmpty()) u += "&text=" + CallWatch.enc(text);
        return u;
    }

    static void persistAndInject(Context ctx, Map<String, String> d) {
        JSONObject row = rowOf(d);
        // The row is stored before the activity check, so it is kept even when no activity is
        // live.
        persist(ctx, row);
        String topic = row.optString("topic", "");
        if (topic.isEmpty()) return;
        MainActivity act = MainActivity.live();
        if (act == null) return;
        // The WebView is reached only on the UI thread. The same-room test reads curUrl when the
        // runnable runs, not when it is posted.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView wv = act.webView();
                if (wv == null) return;
                injectIngest(wv, row, sameTopic(MainActivity.curUrl, row.optString("topic", "")));
            }
        });
    }

    /**
     * The row comes from wakeJson first, then from the page URL's parameters, and finally from the
     * row stored for the URL's topic.
     */
    static void injectBootForPage(WebView wv, String url, String wakeJson) {
        if (wv == null) return;
        JSONObject row = null;
        if (wakeJson != null && !wakeJson.isEmpty()) {
            try {
                row = new JSONObject(wakeJson);
            } catch (Exception ignored) {}
        }
        if (row == null) row = fromUrl(url);
        if (row == null || row.optString("topic", "").isEmpty()) {
            String topic = topicOf(url);
            if (!topic.isEmpty() && wv.getContext() != null) {
                row = get(wv.getContext(), topic);
            }
        }
        // Only rows with a topic are booted.
        if (row == null || row.optString("topic", "").isEmpty()) return;
        String wakeTopic = row.optString("topic", "");
        String curTopic = topicOf(url);
        // A URL that names a different topic gets nothing; a URL without a topic accepts any wake
        // row.
        if (!curTopic.isEmpty() && !curTopic.equalsIgnoreCase(wakeTopic)) return;
        injectBoot(wv, row);
    }

    /**
     * The row JSON is embedded as a JavaScript object literal. The script stores it in
     * sessionStorage, passes it to EDWakePreview when present, and appends it to a per-topic
     * localStorage list. That list skips a row whose msg_id or id is already present and keeps the
     * newest 8, so a ninth row drops the oldest.
     */
    static void injectBoot(WebView wv, JSONObject row) {
        if (wv == null || row == null) return;
        String json = row.toString();
        String js =
                "(function(){try{var row="
                        + json
                        + ";"
                        + "try{sessionStorage.setItem('ed_push_wake_boot',JSON.stringify(row));}catch(e0){}"
                        + "try{if(window.EDWakePreview&&EDWakePreview.put)EDWakePreview.put(row);}catch(e1){}"
                        + "try{var K='ed_push_wake_v1';var m={};try{m=JSON.parse(localStorage.getItem(K)||'{}')||{};}catch(e2){m={};}"
                        + "var rec=m[row.topic]||{rows:[],at:0};var rows=rec.rows||[];var id=String(row.msg_id||row.id||'');var hit=false;"
                        + "if(id){for(var i=0;i<rows.length;i++){if(String((rows[i]||{}).msg_id||(rows[i]||{}).id||'')===id){hit=true;break;}}}"
                        + "if(!hit){rows.push(row);if(rows.length>8)rows=rows.slice(-8);}"
                        + "m[row.topic]={rows:rows,at:Date.now()};localStorage.setItem(K,JSON.stringify(m));"
                        + "}catch(e3){}}catch(e){}})();";
        try {
            // The script's result is not needed, so no callback is passed.
            wv.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.w(TAG, "boot", e);
        }
    }

    /**
     * Same storage steps as injectBoot, plus EDMsgStore.ingestTopic tagged from 'fcm'. The
     * localStorage list is updated only when the row has a topic. The page's __edRoomWake hook is
     * called only when sameRoom is true.
     */
    static void injectIngest(WebView wv, JSONObject row, boolean sameRoom) {
        if (wv == null || row == null) return;
        String json = row.toString();
        String js =
                "(function(){try{var row="
                        + json
                        + ";"
                        + "try{if(window.EDWakePreview&&EDWakePreview.put)EDWakePreview.put(row);}catch(e1){}"
                        + "try{if(window.EDMsgStore&&EDMsgStore.ingestTopic&&row.topic)EDMsgStore.ingestTopic(row.topic,[row],{from:'fcm'});}catch(e2){}"
                        + "try{sessionStorage.setItem('ed_push_wake_boot',JSON.stringify(row));}catch(e3){}"
                        + "try{var K='ed_push_wake_v1';var m={};try{m=JSON.parse(localStorage.getItem(K)||'{}')||{};}catch(e4){m={};}"
                        + "if(row.topic){var rec=m[row.topic]||{rows:[],at:0};var rows=rec.rows||[];var id=String(row.msg_id||row.id||'');var hit=false;"
                        + "if(id){for(var i=0;i<rows.length;i++){if(String((rows[i]||{}).msg_id||(rows[i]||{}).id||'')===id){hit=true;break;}}}"
                        + "if(!hit){rows.push(row);if(rows.length>8)rows=rows.slice(-8);}"
                        + "m[row.topic]={rows:rows,at:Date.now()};localStorage.setItem(K,JSON.stringify(m));}"
                        + "}catch(e5){}"
                        + (sameRoom
                                ? "try{if(typeof window.__edRoomWake==='function')window.__edRoomWake(row);}catch(e6){}"
                                : "")
                        + "}catch(e){}})();";
        try {
            wv.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.w(TAG, "ingest", e);
        }
    }

    /**
     * There are three outcomes. If the page already shows the row's topic, the row is injected and
     * nothing navigates. Inside the welbenor shell, the row is injected and the page's tab hooks
     * are asked to open the URL. Otherwise the URL is loaded outright.
     */
    static void openChat(final MainActivity act, String url, JSONObject wakeRow) {
        if (act == null || url == null || url.isEmpty()) return;
        JSONObject row = wakeRow != null ? wakeRow : fromUrl(url);
        if (row != null) {
            // The row is saved on the activity and in prefs before the WebView check, so it is
            // kept even if no WebView exists.
            act.pendingWakeJson = row.toString();
            persist(act, row);
        }
        final WebView wv = act.webView();
        if (wv == null) return;
        // The row's topic is used when a row exists; otherwise the topic comes from the URL.
        String topic = row != null ? row.optString("topic", topicOf(url)) : topicOf(url);
        if (sameTopic(MainActivity.curUrl, topic) && row != null) {
            injectIngest(wv, row, true);
            return;
        }
        if (isWelbenorShell(MainActivity.curUrl)) {
            // sameRoom is false here, so __edRoomWake is not triggered for a different room.
            if (row != null) injectIngest(wv, row, false);
            // The script returns 'keep' when a tab hook handled the URL, 'no' when neither hook
            // exists, and 'err' on an exception.
            String js =
                    "(function(){try{"
                            + (row != null
                                    ? "var row="
                                            + row.toString()
                                            + ";try{if(window.EDWakePreview&&EDWakePreview.put)EDWakePreview.put(row);}catch(e0){}"
                                    : "")
                            + "var href="
                            + JSONObject.quote(url)
                            + ";"
                            + "if(typeof window.ED_TAB_KEEP_OPEN==='function'){window.ED_TAB_KEEP_OPEN(href);return 'keep';}"
                            + "if(typeof window.ED_TAB_KEEP_NAV==='function'){window.ED_TAB_KEEP_NAV(href);return 'keep';}"
                            + "return 'no';"
                            + "}catch(e){return 'err';}})()";
            try {
                wv.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        String r = result == null ? "" : result;
                        // evaluateJavascript delivers the result JSON-encoded, e.g. "\"keep\"", so
                        // contains is used instead of equals. Any other result, including null,
                        // falls back to loadUrl.
                        if (r.contains("keep")) return;
                        try {
                            wv.loadUrl(url);
                        } catch (Exception ignored) {}
                    }
                });
                // Returning here stops the URL from being loaded twice. If evaluateJavascript
                // throws, control falls through to the plain loadUrl below.
                return;
            } catch (Exception e) {
                Log.w(TAG, "hot", e);
            }
        }
        try {
            wv.loadUrl(url);
        } catch (Exception ignored) {}
    }
}
