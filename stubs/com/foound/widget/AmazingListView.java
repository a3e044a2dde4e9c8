// Working replacement for the AmazingListView library's list: a ListView that keeps the header
// view set by setPinnedHeaderView drawn at its top, filled in by its AmazingAdapter.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AmazingListView extends ListView {
    private View header;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // An adapter that is not an AmazingAdapter fails here with ClassCastException on every
        // draw; the library's setAdapter rejects it with IllegalArgumentException instead.
        AmazingAdapter adapter = (AmazingAdapter) getAdapter();
        if (header == null || adapter == null || adapter.getCount() == 0 || getChildCount() == 0) {
            return;
        }
        int position = getFirstVisiblePosition();
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = header.getMeasuredHeight();
        // The first row of the next section pushes the header up and fades it.
        int top = 0;
        int bottom = getChildAt(0).getBottom();
        int next = adapter.getPositionForSection(adapter.getSectionForPosition(position + 1));
        if (next == position + 1 && bottom < height) {
            top = bottom - height;
        }
        adapter.configurePinnedHeader(header, position, 255 * (height + top) / height);
        header.layout(0, top, getWidth(), top + height);
        drawChild(canvas, header, getDrawingTime());
    }
}
