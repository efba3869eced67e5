/*
 * Shows a web page in a WebView with a progress spinner, taking a two-element array of a String
 * URL and an Integer string id for the title. titleId is set in onSetupView and read by
 * getTitleText, so the title depends on setup having run first.
 */
package com.brivono.fs.ekey.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brivono.fs.traccess.ekey.R;

public class ContextHelpViewActivity extends BaseActivity
{
  private int titleId;

  @Override
  protected String getHelpKey()
  {
    return null;
  }

  @Override
  protected String getTitleText()
  {
    return StringResources.getString(this.titleId);
  }

  @Override
  protected void onSetupView(Object data)
  {
    Object[] params = (Object[])data;
    String url = (String)params[0];
    // Stored as an int so getTitleText can resolve the title later.
    this.titleId = ((Integer)params[1]).intValue();
    setContentView(R.layout.context_help_view);
    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.help_view_pb);
    WebView webView = (WebView)findViewById(R.id.contextHelpWebView);

    webView.setWebViewClient(new WebViewClient()
    {
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        // The spinner is VISIBLE while a page loads and GONE once it finishes.
        progressBar.setVisibility(View.VISIBLE);
      }

      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
      }
    });
    // Both settings are applied before loadUrl so the first page loads with them.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.loadUrl(url);
  }
}
