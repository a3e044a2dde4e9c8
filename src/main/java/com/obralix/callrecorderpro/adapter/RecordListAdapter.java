/*
 * Supplies rows for a sectioned list of call recordings. Each section is a RecordingGroup, and row
 * positions run through the recordings of all groups in group order. The constructor and
 * reloadData load allGroups from the database helper for one listType and copy them into
 * displayGroups, which backs every position and section lookup; the Filter rebuilds displayGroups
 * from allGroups by name or number. Rows open playback, toggle the favourite flag, offer a popup
 * menu of per-recording actions, and enter a long-press selection mode whose chosen recordings can
 * be deleted or shared together. Changes go through the database helper and are announced to other
 * screens by local broadcasts.
 */
package com.obralix.callrecorderpro.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.FilePlayActivity;
import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.R;
import com.obralix.callrecorderpro.task.DatabaseSyncTask;
import com.obralix.callrecorderpro.task.ThumbnailLoadTask;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.model.RecordingGroup;
import com.obralix.callrecorderpro.util.MediaUtils;
import com.obralix.callrecorderpro.util.RecordingFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class RecordListAdapter extends AmazingAdapter implements Filterable {
  private Activity activity;
  private Context context;
  private AmazingListView listView;
  private int lastPosition = 0;
  /**
   * The list behind every count, position and section lookup. It starts as a copy of allGroups and
   * is replaced wholesale by filter results or by reloadData.
   */
  private ArrayList<RecordingGroup> displayGroups = new ArrayList<RecordingGroup>();
  /**
   * Unfiltered groups for listType; each filter pass reads from here, so clearing a search
   * restores the full list.
   */
  private ArrayList<RecordingGroup> allGroups = new ArrayList<RecordingGroup>();
  private CallDatabaseHelper recordStore;
  /**
   * Chooses the database query: 0 important, 1 incoming, 2 outgoing, 3 name groups, and any other
   * value falls back to important groups.
   */
  private int listType;
  private String notifyLock = "lock";
  SelectionListener selectionListener;
  /**
   * While true, row taps toggle membership in selectedItems instead of opening playback, and the
   * favourite and menu buttons are hidden.
   */
  private boolean inSelectionMode;
  private ArrayList<Recording> selectedItems = new ArrayList<>();

  /**
   * Counts recordings, not groups, because section headers are drawn inside the row views and are
   * not rows of their own.
   */
  public int getCount() {
    int count = 0;
    for (int i = 0; i < displayGroups.size(); i++) {
      count += displayGroups.get(i).getRecordings().size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    return getItemAt(position);
  }

  @Override
  public Object[] getSections() {
    return getSectionTitles();
  }

  /**
   * Walks the groups with a running offset. With group sizes 3 and 2, index 4 is past group 0
   * (0..2), so count becomes 3, and group 1 returns its item 4 - 3 = 1. A negative or too-large
   * index returns null.
   */
  public Recording getItemAt(int index) {
    int count = 0;
    for (int i = 0; i < displayGroups.size(); i++) {
      if (index >= count && index < count + displayGroups.get(i).getRecordings().size()) {
        return displayGroups.get(i).getRecordings().get(index - count);
      }
      count += displayGroups.get(i).getRecordings().size();
    }
    return null;
  }

  /**
   * Matches by recording id, not by position. The break ends only the inner loop, so every group
   * in both lists is searched.
   */
  public void updateItem(int index, Recording newRecord) {
    for (int i = 0; i < displayGroups.size(); i++) {
      for (int j = 0; j < displayGroups.get(i).getRecordings().size(); j++) {
        if (displayGroups.get(i).getRecordings().get(j).getId() == newRecord.getId()) {
          displayGroups.get(i).getRecordings().get(j).copyFrom(newRecord);
          break;
        }
      }
    }

    for (int i = 0; i < allGroups.size(); i++) {
      for (int j = 0; j < allGroups.get(i).getRecordings().size(); j++) {
        if (allGroups.get(i).getRecordings().get(j).getId() == newRecord.getId()) {
          allGroups.get(i).getRecordings().get(j).copyFrom(newRecord);
          break;
        }
      }
    }
  }

  /**
   * The id is the flattened position, so it changes whenever filtering or reloading shifts the
   * rows.
   */
  public long getItemId(int position) {
    return position;
  }

  public RecordListAdapter(Activity activity, AmazingListView listView, int listType) {
    this.activity = activity;
    this.context = activity;
    this.listView = listView;
    this.listType = listType;

    switch (listType) {
      case 0:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getImportantGroups();
        break;

      case 1:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getIncomingGroups();
        break;

      case 2:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getOutgoingGroups();
        break;

      case 3:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getNameGroups();
        break;

      default:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getImportantGroups();
        break;
    }

    // addAll copies the references into a separate list, so clearing displayGroups later leaves
    // allGroups intact.
    this.displayGroups.addAll(this.allGroups);
    this.recordStore = CallRecorderApplication.getInstance().getDatabaseHelper();
  }

  @Override
  protected void onNextPageRequested(int page) {

  }

  @Override
  protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    // The header view is part of each row and is shown only when the base adapter asks for it; if
    // the position falls outside every group, the header keeps its old text.
    if (displaySectionHeader) {
      view.findViewById(R.id.header).setVisibility(View.VISIBLE);
      TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
      final int section = getSectionForPosition(position);

      if (section != -1) {
        lSectionTitle.setText(getSectionTitles()[section]);
      }
    }
    else {
      view.findViewById(R.id.header).setVisibility(View.GONE);
    }
  }

  @Override
  public View getAmazingView(final int position, View convertView, ViewGroup parent) {
    View res = convertView;
    // Inflates only when there is no recycled view, so everything below must reset every field it
    // uses.
    if (res == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      res = inflater.inflate(R.layout.list_call_item_layout, null);
    }

    final TextView tv_name = (TextView) res.findViewById(R.id.tv_contact_name);
    final TextView tv_time = (TextView) res.findViewById(R.id.tv_create_time);
    final ImageView image_avatar = (ImageView) res.findViewById(R.id.image_avatar);
    final ImageView image_call_type = (ImageView) res.findViewById(R.id.image_call_type);
    final TextView tv_time_duration = (TextView) res.findViewById(R.id.tv_call_duration);
    final ImageView image_favor = (ImageView) res.findViewById(R.id.image_favorite);
    LinearLayout ll_favor = (LinearLayout) res.findViewById(R.id.ll_favorite);
    final LinearLayout ll_menu = (LinearLayout) res.findViewById(R.id.ll_item_menu);
    final LinearLayout item_layout = (LinearLayout) res.findViewById(R.id.item_layout);
    final CheckBox chk = (CheckBox) res.findViewById(R.id.checkbox_selected);
    // The checkbox only displays state; taps fall through to the row listener, which toggles the
    // selection.
    chk.setClickable(false);
    chk.setEnabled(false);

    final Recording recording = getItemAt(position);

    if (inSelectionMode) {

      ll_favor.setVisibility(View.INVISIBLE);
      ll_menu.setVisibility(View.INVISIBLE);
      chk.setVisibility(View.VISIBLE);
    }
    else {
      ll_favor.setVisibility(View.VISIBLE);
      ll_menu.setVisibility(View.VISIBLE);
      chk.setVisibility(View.GONE);
    }

    // A null recording, from an out-of-range position, leaves the view as inflated or as it was
    // last bound.
    if (recording != null) {
      //change background color by item is selected or not
      if (isSelected(recording)) {
        item_layout.setBackgroundColor(Color.parseColor("#40fe5722"));
        chk.setChecked(true);
      }
      else {
        item_layout.setBackgroundColor(Color.parseColor("#f0f0f0"));
        chk.setChecked(false);
      }

      // Rows with a null or empty contact name show the phone number instead.
      if (recording.getName() != null && !recording.getName().equals("")) {
        tv_name.setText(recording.getName());
      }
      else {
        tv_name.setText(recording.getNumber());
      }

      tv_time.setText(recording.getTime());
      // Call type 0 gets the incoming icon and any other value the outgoing icon; importance 0
      // shows the disabled favourite icon.
      image_call_type.setImageResource(recording.getCallType() == 0 ? R.drawable.ic_in_call : R.drawable.ic_out_call);
      image_favor.setImageResource(recording.getImportant() == 0 ? R.drawable.ic_favor_disable
          : R.drawable.ic_favor_enable);
      boolean isAvatarNull = false;
      boolean isDurationNull = false;
      String avatar = recording.getPhoto();
      String duration = recording.getDuration();
      // A null photo or the value "1" counts as missing, and the placeholder is left for the
      // background task to fill.
      if (avatar != null && !avatar.equals("1")) {
        image_avatar.setImageResource(R.drawable.ic_avatar);
      }
      else {
        isAvatarNull = true;
      }

      if (duration != null) {
        try {
          tv_time_duration.setText(duration);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        isDurationNull = true;
      }
      // The task is started only when the avatar or the duration is missing, and it receives both
      // flags so it knows which of the two to load.
      if (isAvatarNull || isDurationNull) {
        ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(context,
            recording,
            image_avatar,
            tv_time_duration,
            recording.getNumber(),
            recording.getPath(),
            isAvatarNull,
            isDurationNull);
        thumbnailLoadTask.execute();
      }

      // Listeners are attached again on every bind because a recycled view may now show a
      // different recording, and each listener captures this bind's recording and position.
      res.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          if (inSelectionMode) {
            // Selection is updated in place on this row's views without notifyDataSetChanged, so
            // the list does not redraw on every tap.
            if (isSelected(recording)) {
              //delete item
              selectedItems.remove(recording);
              item_layout.setBackgroundColor(Color.parseColor("#f0f0f0"));
              chk.setChecked(false);
            }
            else {
              selectedItems.add(recording);
              item_layout.setBackgroundColor(Color.parseColor("#40fe5722"));
              chk.setChecked(true);
            }
          }
          else {
            Intent rowIntent = new Intent(activity, FilePlayActivity.class);
            Bundle bundle = new Bundle();
            // Recording is passed as a Serializable extra under FilePlayActivity.contactInfoKey,
            // which the playback screen reads back.
            bundle.putSerializable(FilePlayActivity.contactInfoKey, recording);
            rowIntent.putExtras(bundle);
            activity.startActivity(rowIntent);
          }
        }
      });

      ll_favor.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Important 1 is shown as favourite and 0 as not favourite. The change is persisted
          // first, then mirrored into the cached lists, then the other lists are told to reload.
          if (recording.getImportant() == 1) {
            recording.setImportant(0);
            image_favor.setImageResource(R.drawable.ic_favor_disable);
          }
          else {
            recording.setImportant(1);
            image_favor.setImageResource(R.drawable.ic_favor_enable);
          }
          recordStore.updateImportant(recording);
          updateItem(position, recording);

          LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
        }
      });

      ll_menu.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showItemMenu(ll_menu, recording);
        }
      });

      res.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // setSelectionListener must have been called first, since the listener is used without a
          // null check. Returning true consumes the long press so no click follows.
          if (!inSelectionMode) {
            inSelectionMode = true;
            selectionListener.onSelectionModeChanged(inSelectionMode);
            selectedItems.add(recording);
            notifyDataSetChanged();
          }

          return true;
        }
      });
    }
    return res;
  }

  public void configurePinnedHeader(View header, int position, int alpha) {
    TextView lSectionHeader = (TextView) header;
    final int section = getSectionForPosition(position);
    if (section != -1) {
      lSectionHeader.setText(getSectionTitles()[section]);
    }
    // alpha goes into the top byte of the colour. For alpha 128 the header background becomes 0x80
    // over the grey's RGB, and the text is black at the same alpha.
    lSectionHeader.setBackgroundColor(alpha << 24 | (Color.parseColor("#e5e5e5") & 0xFFFFFF));
    lSectionHeader.setTextColor(alpha << 24 | 0x000000);
  }

  @Override
  public int getPositionForSection(int section) {
    // Clamps section into 0..size-1. With group sizes 3 and 2, section 1 returns 3. With no
    // groups, section becomes -1, the loop does not run, and 0 is returned.
    if (section < 0) {
      section = 0;
    }
    if (section >= displayGroups.size()) {
      section = displayGroups.size() - 1;
    }
    int c = 0;
    for (int i = 0; i < displayGroups.size(); i++) {
      if (section == i) {
        return c;
      }
      c += displayGroups.get(i).getRecordings().size();
    }
    return 0;
  }

  @Override
  public int getSectionForPosition(int position) {
    // Inverse of getPositionForSection: with sizes 3 and 2, position 3 falls in section 1.
    // Positions outside every group give -1, which callers check before indexing titles.
    int c = 0;
    for (int i = 0; i < displayGroups.size(); i++) {
      if (position >= c && position < c + displayGroups.get(i).getRecordings().size()) {
        return i;
      }
      c += displayGroups.get(i).getRecordings().size();
    }
    return -1;
  }

  public String[] getSectionTitles() {
    String[] res = new String[displayGroups.size()];
    for (int i = 0; i < displayGroups.size(); i++) {
      // Each title index equals its section index, because both come from the same walk over
      // displayGroups.
      res[i] = MediaUtils.formatDate(displayGroups.get(i).getName());
    }
    return res;
  }

  @Override
  public void notifyDataSetChanged() {
    // Notifications from selection changes, reloads and filter results all pass through this lock.
    synchronized (this.notifyLock) {
      super.notifyDataSetChanged();
    }
  }

  public void reloadData() {
    switch (this.listType) {
      case 0:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getImportantGroups();
        break;

      case 1:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getIncomingGroups();
        break;

      case 2:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getOutgoingGroups();
        break;

      case 3:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getNameGroups();
        break;

      default:
        this.allGroups = CallRecorderApplication.getInstance().getDatabaseHelper().getImportantGroups();
        break;
    }
    // Clearing and refilling the display list drops any active filter, so the list shows
    // everything for listType again.
    this.displayGroups.clear();
    this.displayGroups.addAll(this.allGroups);
    this.notifyDataSetChanged();
  }

  private void showItemMenu(View menuView, final Recording recording) {
    PopupMenu popup = new PopupMenu(this.activity, menuView);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.menu_list_item, popup.getMenu());
    // The exclusion state is read once when the menu opens, and ignoreItem receives that snapshot.
    final boolean isExcluded = MediaUtils.isNumberInList(recording.getNumber(),
        CallRecorderApplication.getInstance().getDatabaseHelper().getExcludedPhones());

    if (isExcluded) {
      // Relies on the menu resource having its exclude entry at index 4, and relabels it to
      // include or exclude to match the number's current state.
      popup.getMenu().getItem(4).setTitle(this.activity.getString(R.string.included_list));
    }
    else {
      popup.getMenu().getItem(4).setTitle(this.activity.getString(R.string.options_exclude));
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_del:
            confirmDeleteItem(recording);
            break;

          case R.id.menu_share:
            shareItem(recording);
            break;

          case R.id.menu_detail:
            openContact(recording);
            break;

          case R.id.menu_call:
            callItem(recording);
            break;

          case R.id.menu_ignore:
            ignoreItem(recording, isExcluded);
            break;
        }
        return true;
      }
    });

    // Must run before show() so the icons appear the first time the popup is drawn.
    forceShowMenuIcons(popup);
    popup.show();
  }

  private void confirmDeleteItem(final Recording recording) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.KDialogLight));
    builder.setTitle(activity.getString(R.string.delete_record_title));
    builder.setMessage(activity.getString(R.string.delete_record_content));
    builder.setPositiveButton(activity.getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The database row is removed and the reload broadcast sent before the audio file is
            // deleted.
            recordStore.delete(recording);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
            MediaUtils.deleteFile(recording.getPath());
            dialog.dismiss();
          }
        });

    builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  private void shareItem(final Recording recording) {
    shareFile(recording.getPath());
  }

  private void openContact(final Recording recording) {
    try {
      Intent contactEdit = new Intent(Intent.ACTION_VIEW);
      contactEdit.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
          String.valueOf(MediaUtils.getContactId(this.activity, recording.getNumber()))));
      // Any failure in looking up the contact or starting the activity is caught, so the menu
      // action then does nothing.
      this.activity.startActivityForResult(contactEdit, 105);
    } catch (Exception ex) {
    }
  }

  private void callItem(final Recording recording) {
    // ACTION_CALL dials directly instead of opening the dialer, which requires the CALL_PHONE
    // permission.
    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + recording.getNumber()));
    this.activity.startActivity(callIntent);
  }

  private void ignoreItem(final Recording recording, boolean isExcluded) {
    // Toggles the number's place in the excluded list; in both branches the in-memory recording's
    // source type is set to 1, and the recording itself is not written back here.
    if (isExcluded) {
      recording.setSourceType(1);
      recordStore.removeExcludedPhone(recording.getNumber());
    }
    else {
      recordStore.addExcludedPhone(recording.getNumber());
      recording.setSourceType(1);
    }
  }

  private void shareFile(String path) {
    // A null path returns without sharing; otherwise the file is sent as an audio/mpeg stream
    // through a chooser.
    if (path == null) return;
    File shareFile = new File(path);
    if (shareFile != null) {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
      sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
      sendIntent.setType("audio/mpeg");
      activity.startActivity(Intent.createChooser(sendIntent, "Share file "));
    }
  }

  private void forceShowMenuIcons(PopupMenu menu) {
    try {
      // Looks up PopupMenu's private mPopup helper by reflection and calls its
      // setForceShowIcon(true). Any Throwable is caught, so the menu still shows, just without
      // icons.
      Field[] fields = menu.getClass().getDeclaredFields();
      for (Field field : fields) {
        if ("mPopup".equals(field.getName())) {
          field.setAccessible(true);
          Object menuPopupHelper = field.get(menu);
          Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
          Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
          setForceIcons.invoke(menuPopupHelper, true);
          break;
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void setSelectionListener(SelectionListener listener) {
    this.selectionListener = listener;
  }

  private boolean isSelected(Recording recording) {
    // Membership uses contains, so selection depends on how Recording defines equals.
    return selectedItems.contains(recording);
  }

  /**
   * Clears the selection before telling the listener and redrawing, so the rebound rows show no
   * highlights or checkboxes.
   */
  public void exitSelectionMode() {
    inSelectionMode = false;
    selectedItems.clear();
    selectionListener.onSelectionModeChanged(inSelectionMode);
    notifyDataSetChanged();
  }

  public boolean isSelectionMode() {
    return inSelectionMode;
  }

  public void deleteSelectedItems() {
    if (selectedItems.size() > 0) {
      confirmDeleteSelected();
    }
    else {
      Toast.makeText(activity, activity.getString(R.string.emty_to_delete), Toast.LENGTH_SHORT).show();
    }
  }

  public void confirmDeleteSelected() {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.KDialogLight));
    builder.setTitle(activity.getString(R.string.delete_record_title));
    builder.setMessage(activity.getString(R.string.delete_mutile_files_ask));
    builder.setPositiveButton(activity.getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The loop must finish before exitSelectionMode, because that call clears the list
            // being iterated.
            for (int i = 0; i < selectedItems.size(); i++) {
              deleteRecord(selectedItems.get(i));
            }

            exitSelectionMode();
            dialog.dismiss();
          }
        });

    builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Each deleted record sends two broadcasts, so deleting n selected records sends 2n.
   */
  public void deleteRecord(Recording record) {
    recordStore.delete(record);
    MediaUtils.deleteFile(record.getPath());
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.updateViewEvent));
    //reload data
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
  }

  public void shareSelectedItems() {
    if (selectedItems.size() > 0) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND_MULTIPLE);
      intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.abc_shareactionprovider_share_with));
      intent.setType("*/*");
      ArrayList<Uri> toShareFiles = new ArrayList<>();
      // Builds file URIs straight from the stored paths and sends them as one ACTION_SEND_MULTIPLE
      // with a wildcard type.
      for (Recording r : selectedItems) {
        toShareFiles.add(Uri.fromFile(new File(r.getPath())));
      }
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toShareFiles);
      activity.startActivity(intent);
    }
    else {
      Toast.makeText(activity, activity.getString(R.string.emty_to_share), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public Filter getFilter() {
    // A new Filter is created on every call. performFiltering runs on a worker thread and
    // publishResults on the UI thread, as android.widget.Filter defines.
    return new Filter() {

      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // Replaces the whole display list, so positions and sections now refer to the filtered
        // groups.
        displayGroups = (ArrayList<RecordingGroup>) results.values;
        notifyDataSetChanged();
      }

      @Override
      protected Filter.FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<RecordingGroup> filteredGroups = new ArrayList<RecordingGroup>();

        String filterString = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
        // A null or empty constraint returns every group unchanged.
        if (constraint == null || constraint.length() == 0 || filterString == null || filterString.equals("")) {
          filteredGroups.addAll(allGroups);
        }
        else {


          for (int i = 0; i < allGroups.size(); i++) {
            RecordingGroup group = allGroups.get(i);
            String groupName = group.getName();
            for (int j = 0; j < group.getRecordings().size(); j++) {
              Recording r = group.getRecordings().get(j);
              // Matching is case-insensitive under Locale.US on name or number; a missing name
              // matches as empty, and the number must be non-null here.
              String filterableName = r.getName() == null ? "" : r.getName().toLowerCase(Locale.US);
              String filterableNumber = r.getNumber().toLowerCase(Locale.US);

              if (filterableName.contains(filterString) || filterableNumber.contains(filterString)) {
                //check new group name
                if (filteredGroups.size() == 0 || !filteredGroups.get(filteredGroups.size() - 1)
                    .getName()
                    .equals(groupName)) {
                  RecordingGroup newGroup = new RecordingGroup();
                  newGroup.setName(groupName);
                  newGroup.getRecordings().add(r);
                  filteredGroups.add(newGroup);
                }
                else {
                  filteredGroups.get(filteredGroups.size() - 1).getRecordings().add(r);
                }
              }
            }
          }
        }

        // The count is the number of recordings, matching what getCount will then report.
        results.count = countItems(filteredGroups);
        results.values = filteredGroups;

        return results;
      }
    };
  }

  private int countItems(ArrayList<RecordingGroup> groups) {
    int c = 0;
    for (int i = 0; i < groups.size(); i++) {
      c = c + groups.get(i).getRecordings().size();
    }

    return c;
  }

  public void applySearchQuery(String query) {
    // Filtering runs asynchronously, and it also runs for the special query below.
    getFilter().filter(query);
    if (query != null && query.equals("tohcreatedata")) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

      //debug query: create 500 random test records.
      for (int i = 0; i < 500; i++) {
        // Builds each number from a fixed prefix plus RecordingFiles.randomInt(100000, 110000),
        // and passes a flag that is true about half the time.
        String number = "+84988" + RecordingFiles.randomInt(100000, 110000);
        RecordingFiles.saveRecordingEntry(context, prefs, number, Math.random() < 0.5);
      }

      // Started after all 500 entries are saved, so the sync task sees the full batch.
      DatabaseSyncTask dbSyncTask = new DatabaseSyncTask(context);
      dbSyncTask.execute();
    }
  }

  public static interface SelectionListener {
    /**
     * Called with true on entering selection mode from a long press and with false from
     * exitSelectionMode.
     */
    public void onSelectionModeChanged(boolean inSelectionMode);
  }
}
