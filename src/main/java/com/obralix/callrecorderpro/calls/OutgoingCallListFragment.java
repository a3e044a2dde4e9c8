/*
 * Lists recordings and runs a two-mode action bar over them. onCreate fixes the list type and
 * hooks the fragment into MainActivity. onCreateView builds the adapter, the optional interstitial
 * and the refresh receiver, and onCreateOptionsMenu stores the menu; from then on the adapter's
 * selection mode decides which items show. Every way out of selection mode (home, title tap, back
 * key, delete) applies the same normal visibility set, and entering it goes through
 * selectionListener. Data reloads come from resume, page changes and local update broadcasts.
 */
package com.obralix.callrecorderpro.calls;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.foound.widget.AmazingListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.R;
import com.obralix.callrecorderpro.SettingActivity;
import com.obralix.callrecorderpro.adapter.RecordListAdapter;

/**
 * Shows the outgoing calls, list type 2, through a RecordListAdapter. It registers itself with
 * MainActivity as its resume and page-change listener, and the menu swaps between a normal set
 * (settings, search) and a selection set (share, delete).
 */
public class OutgoingCallListFragment extends Fragment implements MainActivity.PageChangeListener, MainActivity.ResumeListener {
    private static int instanceCount = 0;
    private AmazingListView listView;
    /**
     * Stays null unless Preferences.featureEnabled was true when the view was built; the settings
     * case checks for null before using it.
     */
    private InterstitialAd interstitialAd;

    /**
     * Created in onCreateView; onResume, onResumed, onPageChanged, the receiver and the menu
     * callbacks all dereference it without a null check.
     */
    private RecordListAdapter adapter;
    /**
     * Taken from getActivity in onCreate and reused as the adapter context, the broadcast context
     * and the owner of the action bar.
     */
    private MainActivity activity;
    /**
     * Read once in onCreateView to build the adapter, so changing it afterwards does not change
     * the list on screen.
     */
    int listType;

    /**
     * This reads adapter, which is assigned in onCreateView before the receiver is registered
     * there.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reloadData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RecordListFragment passes 1 here; the rest of the two fragments' code is the same.
        listType = 2;

        // The host must be a MainActivity, or this cast throws. onCreate runs before onCreateView,
        // so activity is set before the adapter is built with it.
        activity = (MainActivity) getActivity();
        // From here on MainActivity calls onResumed and onPageChanged on this fragment, and both
        // of those use adapter.
        activity.setResumeListener(this);
        activity.setPageListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // This makes the framework call onCreateOptionsMenu, which reads adapter and assigns
            // optionsMenu.
            setHasOptionsMenu(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // list_call_layout has to contain an AmazingListView with id listview_call, or the cast on
        // the next line fails.
        View root = inflater.inflate(R.layout.list_call_layout, container, false);
        listView = (AmazingListView) root.findViewById(R.id.listview_call);
        // The header is inflated against listView for its layout params but is not attached,
        // because attachToRoot is false.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity())
                .inflate(R.layout.item_composer_header, listView, false));

        adapter = new RecordListAdapter(activity, listView, listType);
        listView.setAdapter(adapter);
        // Selection mode changes made inside the adapter reach the action bar menu only through
        // this listener.
        adapter.setSelectionListener(selectionListener);

        // If ad setup throws, it is only logged, so the view is still returned.
        try {
            // The flag is read only here, so a later change has no effect until the view is built
            // again.
            if (Preferences.featureEnabled) {
                loadInterstitialAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every MainActivity.updateViewEvent broadcast reloads the adapter. The receiver is
        // removed in onDestroy.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(refreshReceiver, new IntentFilter(MainActivity.updateViewEvent));
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Any failure to unregister is logged, so super.onDestroy still runs.
        try {
            if (activity != null) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Data reloads even when there is no view yet; only the key handling needs the view.
        adapter.reloadData();

        // getView is null when the view has not been created yet or was already destroyed; in that
        // case only the reload above runs.
        if (getView() == null) {
            return;
        }
        // The root view has to be focusable and focused, or it will not get the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // setOnKeyListener replaces any listener set by an earlier resume, so repeated resumes do
        // not stack handlers.
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one back press acts once rather than on both down
                // and up.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // In selection mode, back leaves that mode and the menu returns to normal.
                    // Returning true consumes the key so the screen stays; otherwise false lets
                    // the activity handle back.
                    if (adapter.isSelectionMode()) {
                        adapter.exitSelectionMode();
                        activity.getActionBar().setTitle(getString(R.string.app_name));
                        optionsMenu.findItem(R.id.setting).setVisible(true);
                        optionsMenu.findItem(R.id.search).setVisible(true);
                        optionsMenu.findItem(R.id.back).setVisible(false);
                        optionsMenu.findItem(R.id.share).setVisible(false);
                        optionsMenu.findItem(R.id.delete).setVisible(false);
                        optionsMenu.findItem(R.id.select_all).setVisible(false);
                        return true;
                    }
                }
                return false;
            }
        });
        super.onResume();
    }

    /**
     * This is set in onCreateOptionsMenu and is null before that; selectionListener checks for
     * null.
     */
    Menu optionsMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating R.menu.main so its items are not doubled when the
        // menu is built again.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        // Kept so the key listener, the item handlers and selectionListener can change item
        // visibility after this callback has returned.
        optionsMenu = menu;

        // Item visibility is rebuilt from the adapter's current mode, since the menu can be
        // recreated while selection is active.
        if (adapter.isSelectionMode()) {
            MenuItem item = menu.findItem(R.id.setting);
            item.setVisible(false);
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(true);
            menu.findItem(R.id.delete).setVisible(true);
            // In selection mode the title is left as it is and only the icon changes to the back
            // arrow.
            activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));

        } else {
            activity.getActionBar().setTitle(getString(R.string.app_name));
            activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.app_icon));
            menu.findItem(R.id.setting).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.back).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.select_all).setVisible(false);
        }

        // The search item is set up after the visibility rules, so it is configured even in
        // selection mode, where it is hidden.
        MenuItem searchItem = menu.findItem(R.id.search);

        // A new SearchView is built each time with the action bar's themed context, so its look
        // matches the bar.
        SearchView searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        // Whenever the item is visible it sits in the bar rather than in the overflow.
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // The search starts collapsed and iconified whenever the menu is rebuilt.
        searchItem.collapseActionView();
        MenuItemCompat.setActionView(searchItem, searchView);
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        // Submitting does nothing extra; filtering follows every edit instead.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Null is ignored, and a change only in letter case does not filter again. For
                // example, "Bob" after "bob" is skipped.
                if (query != null && !query.equalsIgnoreCase(lastQuery)) {
                    // runOnUiThread runs the task at once when it is called on the UI thread,
                    // where SearchView delivers its callbacks, so the filter is applied before
                    // this method returns.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, typing "a" and then "al" applies both queries, and the
                            // adapter sees each new text in turn.
                            adapter.applySearchQuery(query);
                            // lastQuery changes only after the adapter has applied the query.
                            lastQuery = query;
                        }
                    });
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    /**
     * This holds the last query passed to applySearchQuery.
     */
    String lastQuery = "";

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whichever case runs, the method returns super's result, so these handlers do not report
        // the item as consumed themselves.
        switch (item.getItemId()) {
            // The menu follows whatever mode the adapter reports after exitSelectionMode, not an
            // assumed result.
            case android.R.id.home:
                adapter.exitSelectionMode();
                if (adapter.isSelectionMode()) {
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);

                } else {
                    // Any failure while resetting the bar here, such as a null optionsMenu, is
                    // logged instead of thrown.
                    try {
                        activity.getActionBar().setTitle(getString(R.string.app_name));
                        optionsMenu.findItem(R.id.setting).setVisible(true);
                        optionsMenu.findItem(R.id.search).setVisible(true);
                        optionsMenu.findItem(R.id.back).setVisible(false);
                        optionsMenu.findItem(R.id.share).setVisible(false);
                        optionsMenu.findItem(R.id.delete).setVisible(false);
                        optionsMenu.findItem(R.id.select_all).setVisible(false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.setting:
                // When a loaded interstitial is shown, onAdClosed opens SettingActivity. If it is
                // not loaded, or show throws, settings open here, so each path opens them once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    try {
                        interstitialAd.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        startActivity(new Intent(getActivity(), SettingActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }

                break;

            // Same steps as the home case; every visibility set this class applies keeps the back
            // item hidden.
            case R.id.back:
                adapter.exitSelectionMode();
                if (adapter.isSelectionMode()) {
                    optionsMenu.findItem(R.id.setting).setVisible(false);
                    optionsMenu.findItem(R.id.search).setVisible(false);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(true);
                    optionsMenu.findItem(R.id.delete).setVisible(true);

                } else {
                    activity.getActionBar().setTitle(getString(R.string.app_name));
                    optionsMenu.findItem(R.id.setting).setVisible(true);
                    optionsMenu.findItem(R.id.search).setVisible(true);
                    optionsMenu.findItem(R.id.back).setVisible(false);
                    optionsMenu.findItem(R.id.share).setVisible(false);
                    optionsMenu.findItem(R.id.delete).setVisible(false);
                    optionsMenu.findItem(R.id.select_all).setVisible(false);
                }
                break;

            // Share leaves the selection mode and the menu as they are.
            case R.id.share:
                adapter.shareSelectedItems();
                break;

            case R.id.delete:
                // After a delete the bar always returns to the normal menu.
                adapter.deleteSelectedItems();
                activity.getActionBar().setTitle(getString(R.string.app_name));
                optionsMenu.findItem(R.id.setting).setVisible(true);
                optionsMenu.findItem(R.id.search).setVisible(true);
                optionsMenu.findItem(R.id.back).setVisible(false);
                optionsMenu.findItem(R.id.share).setVisible(false);
                optionsMenu.findItem(R.id.delete).setVisible(false);
                optionsMenu.findItem(R.id.select_all).setVisible(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This runs only when Preferences.featureEnabled. The load and failure callbacks do nothing,
     * so a failed load just leaves isLoaded false, and the Settings tap opens settings directly.
     */
    private void loadInterstitialAd() {
        // Each call builds a new ad object, which replaces any earlier one.
        interstitialAd = new InterstitialAd(getActivity());
        // Insert the Ad Unit ID
        interstitialAd.setAdUnitId(getString(R.string.ads_id_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached after loadAd. Its load callbacks are empty and onAdClosed
        // matters only after show, so this order loses nothing.
        interstitialAd.loadAd(adRequest);

        // Set an AdListener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdClosed() {
                // Settings start only when activity is set, and a failed start is logged so that
                // super.onAdClosed still runs.
                try {
                    if (activity != null) {
                        Intent intent = new Intent(activity, SettingActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                super.onAdClosed();
            }
        });
    }

    /**
     * The adapter calls this when selection mode turns on or off. It can fire before the menu
     * exists, hence the null check.
     */
    RecordListAdapter.SelectionListener selectionListener = new RecordListAdapter.SelectionListener() {
        @Override
        public void onSelectionModeChanged(boolean selectionMode) {
            if (optionsMenu == null) {
                return;
            }

            // Settings and search show exactly when selection is off, and share and delete exactly
            // when it is on; select_all is left as it was.
            optionsMenu.findItem(R.id.setting).setVisible(!selectionMode);
            optionsMenu.findItem(R.id.search).setVisible(!selectionMode);
            // Back stays hidden in both modes; selection is left through home, the title, back key
            // or delete.
            optionsMenu.findItem(R.id.back).setVisible(false);
            optionsMenu.findItem(R.id.share).setVisible(selectionMode);
            optionsMenu.findItem(R.id.delete).setVisible(selectionMode);

            if (selectionMode) {
                // The back arrow matches the home case in onOptionsItemSelected, which leaves
                // selection mode.
                activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_back));
                // Set on click listener on action bar title
                int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                View titleView = activity.findViewById(titleId);
                // Some action bars have no view with this id, and their title stays unclickable.
                if (titleView != null) titleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        adapter.exitSelectionMode();
                        // The menu is set from the adapter's mode after the exit call.
                        if (adapter.isSelectionMode()) {
                            optionsMenu.findItem(R.id.setting).setVisible(false);
                            optionsMenu.findItem(R.id.search).setVisible(false);
                            optionsMenu.findItem(R.id.back).setVisible(false);
                            optionsMenu.findItem(R.id.share).setVisible(true);
                            optionsMenu.findItem(R.id.delete).setVisible(true);

                        } else {
                            activity.getActionBar().setTitle(getString(R.string.app_name));
                            optionsMenu.findItem(R.id.setting).setVisible(true);
                            optionsMenu.findItem(R.id.search).setVisible(true);
                            optionsMenu.findItem(R.id.back).setVisible(false);
                            optionsMenu.findItem(R.id.share).setVisible(false);
                            optionsMenu.findItem(R.id.delete).setVisible(false);
                            optionsMenu.findItem(R.id.select_all).setVisible(false);
                        }
                    }
                });
            } else {
                // Leaving selection mode restores the normal app icon.
                activity.getActionBar().setIcon(getResources().getDrawable(R.drawable.app_icon));
            }
        }
    };

    /**
     * MainActivity calls this on resume; the data is reloaded and the list redrawn.
     */
    @Override
    public void onResumed() {
        adapter.reloadData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the same reload as onResumed when MainActivity reports that the shown page changed.
     */
    @Override
    public void onPageChanged() {
        adapter.reloadData();
        adapter.notifyDataSetChanged();
    }
}
