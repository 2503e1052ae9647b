/*
 * Fragment that shows channels in a StickyListHeadersListView, with one sticky header per category
 * supplied by the presenter's adapter. Item clicks and long clicks read the Cursor at the
 * position, turn it into a ChannelRow and pass it to the listener fields. Those listeners and the
 * scroll listener may be set before or after onCreateView, because both paths bind them. The
 * scroll position is saved into a static field on pause and restored whenever an adapter is set,
 * so it carries over to a later instance of this fragment.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Channels list with efficient sticky headers solution for each category
 */
public class StickyChannelsListViewContent extends Fragment implements IChannelsListViewContent {
  /**
   * Static, so a single saved state is shared by every instance and outlives any one fragment.
   * Only onPause assigns it and nothing clears it, so each later setAdapter restores the last
   * saved position.
   */
  private static Parcelable savedListState;
  private StickyListHeadersListView listView;
  private TextView emptyView;

  private AbsListView.OnScrollListener scrollListener;
  private OnChannelsItemClickListener itemClickListener;
  private OnChannelsItemClickListener itemLongClickListener;

  private void bindItemClickListener(final StickyListHeadersListView list) {
    if (list != null && itemClickListener != null)
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItemAtPosition goes through the list's own adapter, so no manual unwrapping is
        // needed, unlike in the grid view.
        if (parent.getItemAtPosition(position) instanceof Cursor) {
          Cursor cursor = (Cursor) parent.getItemAtPosition(position);

          if (cursor != null && itemClickListener != null) {
            ChannelRow row = new ChannelRow(cursor);
            cursor.close();
            itemClickListener.onItemClick(row);
          }
        }
      }
    });
  }

  private void bindItemLongClickListener(final StickyListHeadersListView list) {
    if (list != null && itemLongClickListener != null)
      list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (list != null) {
          // In single-choice mode this marks the long-pressed row as checked, which unchecks the
          // previous one, before the listener runs.
          list.setItemChecked(position, true);
        }

        if (parent.getItemAtPosition(position) instanceof Cursor) {
          Cursor cursor = (Cursor) parent.getItemAtPosition(position);

          if (cursor != null && itemLongClickListener != null) {
            ChannelRow row = new ChannelRow(cursor);
            cursor.close();
            itemLongClickListener.onItemClick(row);
          }
          // Long presses on Cursor items are consumed. Any other item returns false and leaves the
          // press unconsumed.
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.layout_channels_listview_content, container, false);

    listView = (StickyListHeadersListView) result.findViewById(R.id.listChannels);
    emptyView = (TextView) result.findViewById(R.id.empty);

    // Single-choice mode is what lets setItemChecked in the long-press handler highlight one row
    // at a time.
    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    // The list is not drawn beneath the sticky header, so rows begin below it.
    listView.setDrawingListUnderStickyHeader(false);
    listView.setAreHeadersSticky(true);
    listView.setEmptyView(emptyView);

    bindItemClickListener(listView);
    bindItemLongClickListener(listView);
    listView.setOnScrollListener(scrollListener);

    return result;
  }

  @Override
  public void onPause() {
    // listView is used without a null check, so this relies on onCreateView having run. The state
    // is taken before super.onPause.
    savedListState = listView.onSaveInstanceState();
    super.onPause();
  }

  @Override
  public void setAdapter(StickyListHeadersAdapter adapter) {
    listView.setVisibility(View.INVISIBLE);
    listView.setAdapter(adapter);
    // Restoring after setAdapter lets the saved position apply to the new data. With nothing saved
    // yet, the list keeps its default position.
    if (savedListState != null) {
      listView.onRestoreInstanceState(savedListState);
    }
    listView.setVisibility(View.VISIBLE);
  }

  @Override
  public void setEmptyText(@StringRes int emptyText) {
    emptyView.setText(emptyText);
  }

  @Override
  public void setOnItemClickListener(OnChannelsItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
    bindItemClickListener(listView);
  }

  @Override
  public void setOnItemLongClickListener(OnChannelsItemClickListener itemLongClickListener) {
    this.itemLongClickListener = itemLongClickListener;
    bindItemLongClickListener(listView);
  }

  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.scrollListener = scrollListener;
    if (listView != null)
      listView.setOnScrollListener(scrollListener);
  }

  @Override
  public void updateContent() {
    if (listView != null) {
      BaseAdapter adapter = (BaseAdapter) listView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
