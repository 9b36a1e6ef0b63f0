/*
 * Adapts a list of ScreenElement to a ListView, one row per element. Each row is the platform's
 * simple one-line text row, showing the element's title in the app's list text colour. The adapter
 * keeps the list it was given and reads it on every call.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quamelia.R;
import com.quamelia.entity.ScreenElement;

import java.util.List;

/**
 * Shows a screen's elements by title.
 */
public class ScreenAdapter extends BaseAdapter {

    private final Context context;
    private final List<ScreenElement> screenElements;

    public ScreenAdapter(Context context, List<ScreenElement> screenElements) {
        this.context = context;
        this.screenElements = screenElements;
    }

    @Override
    public int getCount() {
        return screenElements.size();
    }

    @Override
    public Object getItem(int position) {
        return screenElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the cast holds because every row this adapter creates
        // is the simple_list_item_1 TextView.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        textView.setText(screenElements.get(position).getTitle());
        // The colour is set on every bind, for new rows and recycled ones alike.
        textView.setTextColor(ContextCompat.getColor(context, R.color.list_view_text_color));
        return textView;
    }
}
