/*
 * Contract shared by the grid and list channel views: the presenter supplies a sticky-headers
 * adapter, empty-state text, a scroll listener and click listeners. Click callbacks receive the
 * chosen item as a ChannelRow rather than as a raw cursor.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.support.annotation.StringRes;
import android.widget.AbsListView;

import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public interface IChannelsListViewContent {
  interface OnChannelsItemClickListener {
    void onItemClick(ChannelRow row);
  }

  void setAdapter(StickyListHeadersAdapter adapter);

  void setEmptyText(@StringRes int emptyText);

  void setOnScrollListener(AbsListView.OnScrollListener scrollListener);

  void setOnItemClickListener(OnChannelsItemClickListener itemClickListener);

  void setOnItemLongClickListener(OnChannelsItemClickListener itemLongClickListener);

  /**
   * Must trigger view to repopulate its contents (items, not categories)
   */
  void updateContent();
}
