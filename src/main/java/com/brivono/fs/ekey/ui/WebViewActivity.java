/*
 * Shows a web page whose URL arrives as the setup data. The page loads inside this activity with
 * JavaScript on, form data saving on and password saving off, after cookies are synced.
 */
package com.brivono.fs.ekey.ui;

import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivono.fs.traccess.ekey.R;

public class WebViewActivity extends BaseActivity {
  @Override
  protected String getHelpKey() {
    return null;
  }

  @Override
  protected String getTitleText() {
    return "SHOULDN'T EXIST";
  }

  @Override
  protected void onSetupView(Object data) {
    setContentView(R.layout.web_view);
    final WebView webView = (WebView) this.findViewById(R.id.web_engine);
    // A plain WebViewClient keeps link navigation inside this WebView.
    webView.setWebViewClient(new WebViewClient());
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSaveFormData(true);
    settings.setSavePassword(false);
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().sync();
    // The setup data must be a String URL, or the cast fails.
    webView.loadUrl((String) data);
  }
}
