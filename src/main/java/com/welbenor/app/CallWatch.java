package com.welbenor.app;

import android.content.Context;
import android.net.Uri;

/**
 * web app 的位址：home_url 的 origin，與 URL query 值的編碼。
 */
final class CallWatch {

    private CallWatch() {}

    /** scheme://host[:port]，不帶結尾斜線；roomUrl 在其後接 /welbenor/chat/...。 */
    static String webBase(Context ctx) {
        Uri home = Uri.parse(ctx.getString(R.string.home_url));
        return home.getScheme() + "://" + home.getEncodedAuthority();
    }

    /** UTF-8 編碼的 query 值；null 為空字串。 */
    static String enc(String v) {
        return v == null ? "" : Uri.encode(v);
    }
}
