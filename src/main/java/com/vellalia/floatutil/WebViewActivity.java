/*
 * Shows a page without a title bar that loads the bundled user_agreement.html asset into a
 * WebView; the no-title feature is requested before any content is set, as Android requires.
 */
package com.vellalia.floatutil;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/*用户隐私协议*/
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //用户协议
        setContentView(ResourceUtil.getLayoutId(this, "activity_leyowebview"));
        WebView webview=findViewById(ResourceUtil.getIdId(this, "webview"));
        webview.loadUrl("file:///android_asset/user_agreement.html");
    }
}
