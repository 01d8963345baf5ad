// Stand-in for the share service's one-call sharer: hands the fields to the system share sheet.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class OnekeyShare {
    private String platform, title, text, imageUrl, url;

    public void setPlatform(String p) { platform = p; }
    public void disableSSOWhenAuthorize() {}
    public void setTitle(String t) { title = t; }
    public void setTitleUrl(String u) {} // the share sheet has one link: setUrl's
    public void setText(String t) { text = t; }
    public void setImageUrl(String u) { imageUrl = u; }
    public void setUrl(String u) { url = u; }

    public void show(Context c) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? url : text + " " + url)
                .putExtra("imageUrl", imageUrl).putExtra("platform", platform);
        c.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
