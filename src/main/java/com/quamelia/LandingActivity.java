/*
 * Shows the elements of one plist as a bare list filling the screen; the plist name and the title
 * arrive as extras. A stored copy is listed at once; otherwise BasicActivity downloads it and
 * calls setupData once it is stored. Taps go to handleEvent, so a landing item can open another
 * LandingActivity for a deeper plist.
 */
package com.quamelia;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

/**
 * Lists a landing page: the plist named by the "plist" extra.
 */
public class LandingActivity extends BasicActivity {

    private ListView listView;
    private String plistName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        setTitle(getIntent().getStringExtra("title"));
        // plistName must be set before hasData runs, because hasData reads it.
        plistName = getIntent().getStringExtra("plist");
        if (hasData()) {
            setupData(plistName);
        } else {
            setupInitialData(plistName, true);
        }
    }

    @Override
    protected void setupData(String plistName) {
        // Reached only after hasData succeeded or a download was stored, so the file is expected
        // to be there.
        Screen screen = new FileHandler(this).getScreen(plistName);
        final ScreenAdapter adapter = new ScreenAdapter(this, screen.getScreenElements());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the adapter's list order, so the position picks out the tapped
                // element.
                handleEvent((ScreenElement) adapter.getItem(position));
            }
        });
    }

    @Override
    protected String getBackgroundFileName() {
        // Landing pages have no background image, so setupBackground would leave the view as it
        // is.
        return null;
    }

    @Override
    protected boolean hasData() {
        return new FileHandler(this).getScreen(plistName) != null;
    }
}
