/*
 * Holds typed references to the home layout's views, each found once by id when the layout is
 * inflated. The root is a RelativeLayout that also serves as mainLayout. Callers pass getRoot to
 * setContentView and use the public fields for the children.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelia.R;

/**
 * View binding for res/layout/activity_home.xml, written by hand as Android's build would generate it.
 */
public final class ActivityHomeBinding {

    private final RelativeLayout rootView;
    public final RelativeLayout mainLayout;
    public final ImageView bgImage;
    public final ListView listView;
    public final WebView bannerWebView;
    public final TextView txtVersion;

    private ActivityHomeBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        this.mainLayout = rootView;
        // findViewById returns null for an id the layout lacks, so each field relies on the layout
        // keeping these ids.
        this.bgImage = rootView.findViewById(R.id.bgImage);
        this.listView = rootView.findViewById(R.id.listView);
        this.bannerWebView = rootView.findViewById(R.id.bannerWebView);
        this.txtVersion = rootView.findViewById(R.id.txtVersion);
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent. The cast requires the layout's root to be a RelativeLayout.
        return new ActivityHomeBinding((RelativeLayout) inflater.inflate(R.layout.activity_home, null, false));
    }

    public RelativeLayout getRoot() {
        return rootView;
    }
}
