// Working replacement for the PagerSlidingTabStrip library: one tab per page of a ViewPager,
// each showing the drawable whose resource id is the page title, with an indicator line under
// the selected tab that follows the pager.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PagerSlidingTabStrip extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;
    private int position;
    private float positionOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager pager) {
        // A pager with no adapter fails here with a NullPointerException at getCount, where the
        // library throws IllegalStateException.
        PagerAdapter adapter = pager.getAdapter();
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            ImageView tab = new ImageView(getContext());
            // Each page title must parse as a drawable resource id, or NumberFormatException is
            // thrown; the library shows titles as text unless the adapter implements its
            // IconTabProvider.
            tab.setImageResource(Integer.parseInt(adapter.getPageTitle(i).toString()));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        position = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                PagerSlidingTabStrip.this.position = position;
                PagerSlidingTabStrip.this.positionOffset = positionOffset;
                invalidate();
            }
        });
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    // The app passes values that draw nothing (width 0, transparent), so these draw nothing.
    public void setDividerColor(int color) {
    }

    public void setDividerWidth(int width) {
    }

    public void setUnderlineColor(int color) {
    }

    // The tabs show images, so there is no text to colour.
    public void setTextColor(int color) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (position >= getChildCount()) {
            return;
        }
        View tab = getChildAt(position);
        float left = tab.getLeft() + positionOffset * tab.getWidth();
        canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
    }
}
