// Working replacement for the AmazingListView library's adapter: a BaseAdapter with sections,
// whose rows show their section header on the first row of each section.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }

    /**
     * For lists that load page by page; AmazingListView never calls it.
     */
    protected abstract void onNextPageRequested(int page);

    /**
     * Shows or hides the row's own section header.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Sets the pinned header for the section of position; alpha (0-255) drops while the next
     * section's row pushes the header up.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
