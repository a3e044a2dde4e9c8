/*
 * Supplies a four-page pager whose page count, titles and fragments all key off the position
 * index. The icons array fixes the count, getPageTitle turns the icon resource id at a position
 * into text, and getItem builds a new fragment for that position.
 */
package com.obralix.callrecorderpro.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obralix.callrecorderpro.R;
import com.obralix.callrecorderpro.calls.CallListFragment;
import com.obralix.callrecorderpro.calls.OutgoingCallListFragment;
import com.obralix.callrecorderpro.calls.FilteredCallListFragment;
import com.obralix.callrecorderpro.calls.RecordListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    Context context;

    private int[] icons;

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;

        // The four entries set getCount, so they must stay in step with the cases 0 to 3 in
        // getItem.
        icons = new int[]{R.drawable.ic_call, R.drawable.ic_call_in, R.drawable.ic_call_out, R.drawable.ic_star};
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Concatenating with an empty string yields the resource id's decimal digits, not a label.
        // A position outside 0..3 throws ArrayIndexOutOfBoundsException.
        return "" + icons[position];
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch(position) {
            case 0:
                fragment = new CallListFragment();
                break;
            case 1:
                fragment = new RecordListFragment();
                break;
            case 2:
                fragment = new OutgoingCallListFragment();
                break;
            case 3:
                fragment = new FilteredCallListFragment();
                break;
            // Any position without its own case falls back to the first page's fragment type.
            default:
                fragment = new CallListFragment();
                break;
        }
        return fragment;
    }

}
