/* Stand-in for Branch deep links: builds the link from its arguments, with no server. */
package io.branch.referral;

import android.net.Uri;

import org.json.JSONObject;

public class Branch {
    private static final Branch instance = new Branch();

    public static Branch getInstance() {
        return instance;
    }

    public String getShortUrlSync(String channel, String feature, String stage, JSONObject params) {
        Uri.Builder link = Uri.parse("https://link.invalid/" + feature).buildUpon().appendQueryParameter("channel", channel);
        if (stage != null && !stage.isEmpty()) {
            link.appendQueryParameter("stage", stage);
        }
        if (params != null) {
            link.appendQueryParameter("data", params.toString());
        }
        return link.build().toString();
    }
}
