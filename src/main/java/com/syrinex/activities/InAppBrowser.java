/*
 * Opens the address from the intent's "url" extra in an in-app WebView with JavaScript and cookies
 * enabled. It falls back to the project site when that extra is absent.
 */
package com.syrinex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrinex.R;

public class InAppBrowser extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_in_app_browser);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted app-wide through the shared CookieManager before the page loads.
        cookieManager.setAcceptCookie(true);

        
        final WebView webbrowser = (WebView)findViewById(R.id.webBrowser);
        webbrowser.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webbrowser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        Bundle bundle 	= getIntent().getExtras();
        // The default applies only when an extras bundle exists but has no "url" key.
        String url 		= bundle.getString("url", "http://www.tripnest.example");

        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // an external browser.
        webbrowser.setWebViewClient(new WebViewClient());
        webbrowser.loadUrl(url);
    }
	
}
