/*
 * Shows search hits in a list, one row for each SearchText with its name, its text rendered from
 * HTML by Html.fromHtml, and its page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

public final class SearchResultAdapter extends ArrayAdapter<SearchText> {
    private Context context;
    private TextView pageView;
    private TextView searchedTextView;
    private int layoutResId;
    private SearchText item;
    private TextView titleView;
    private ArrayList<SearchText> items;

    public SearchResultAdapter(Context context, int layoutResId, ArrayList<SearchText> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed view is never reused; the view fields
        // only hold the most recently built row, so they are valid only within this call.
        view = LayoutInflater.from(this.context).inflate(this.layoutResId, null, false);
        this.titleView = (TextView) view.findViewById(R.id.name);
        this.searchedTextView = (TextView) view.findViewById(R.id.searched_text);
        this.pageView = (TextView) view.findViewById(R.id.searched_page);
        this.item = this.items.get(position);
        this.titleView.setText(this.item.name);
        // HTML tags in the hit text become styled spans instead of literal text.
        this.searchedTextView.setText(Html.fromHtml(this.item.text));
        this.pageView.setText(this.item.page);
        return view;
    }
}
