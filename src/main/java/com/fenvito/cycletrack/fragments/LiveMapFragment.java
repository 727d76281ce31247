/*
 * Shows a web page in a WebView with JavaScript and zoom controls enabled. It exposes a bridge
 * named "Android" that page scripts can use to show a long toast. The URL travels through the
 * fragment arguments: newInstance stores it, onCreateView reads it back and loads it, and setUrl
 * later swaps pages on the live view. Page console output goes to the debug log, and the WebView
 * is destroyed together with the fragment's view.
 */
package com.fenvito.cycletrack.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.fenvito.cycletrack.R;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.ToastHelper;

public class LiveMapFragment extends Fragment {
    
    /**
     * Bundle key under which newInstance stores the page URL.
     */
    private static final String URL = "URL";
    private WebView webView;
    /**
     * URL last loaded, compared in setUrl so the same page is not reloaded.
     */
    private String url;

    public static LiveMapFragment newInstance(String url) {
        LiveMapFragment fragment = new LiveMapFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_map, container, false);

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        // On API 16 and up, pages loaded from file URLs may not read other file URLs or content
        // from any other origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Page scripts reach this object as window.Android; only its @JavascriptInterface methods
        // are callable from them.
        webView.addJavascriptInterface(new WebAppInterface(view.getContext()), "Android");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Makes the view visible after every finished page load, including each reload
                // from setUrl.
                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }});
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LLog.d("Line "+consoleMessage.lineNumber()+" of "+consoleMessage.sourceId()+": "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        Bundle bundle = getArguments();
        // A missing bundle or missing value leaves url unchanged, and then nothing is loaded.
        if (bundle != null) {
            String value = bundle.getString(URL);
            if (value != null)
                url = value;
        }
        if (url != null) {
            webView.loadUrl(url);
            LLog.d("Loading:"+url);
        }
        return view;
    }

    /**
     * Change the url to display, note the url changes to the new url!
     */
    public void setUrl(String url) {
        // Null and unchanged URLs are ignored; webView is only assigned in onCreateView, so this
        // relies on the view already existing.
        if (url != null && !url.equals(this.url)) {
            this.url = url;
            webView.loadUrl(url);
            LLog.d("Re-loading:"+url);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void triggerToast(String toast) {
            // Bridge calls arrive on the WebView's JavaScript thread, not the main thread.
            ToastHelper.showToastLong( toast);
        }
    }

    /**
     * Releases the webview when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LLog.d("Destroying webview");
        // The null check covers a view that was never created; clearing the field afterwards stops
        // the fragment from holding a destroyed WebView.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
    }
}
