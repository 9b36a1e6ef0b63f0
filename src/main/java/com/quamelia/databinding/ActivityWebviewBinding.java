/*
 * Gives typed access to the web view layout: a FrameLayout root holding a WebView and a
 * ProgressBar, both found by id once at inflate time. getRoot is the view to set as content.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quamelia.R;

/**
 * View binding for res/layout/activity_webview.xml, written by hand as Android's build would generate it.
 */
public final class ActivityWebviewBinding {

    private final FrameLayout rootView;
    public final WebView webview;
    public final ProgressBar pBar;

    private ActivityWebviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.webview = rootView.findViewById(R.id.webview);
        this.pBar = rootView.findViewById(R.id.pBar);
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent; the cast fails unless the layout's root is a FrameLayout.
        return new ActivityWebviewBinding((FrameLayout) inflater.inflate(R.layout.activity_webview, null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
