/*
 * Fragment that shows channels in an asymmetric grid from the AsymmetricGridView library, fed by
 * the same sticky-headers adapter the list view uses. setAdapter wraps the presenter's adapter
 * twice, first in AsymmetricViewAdapter and then in AsymmetricGridViewAdapter, and the click
 * handlers unwrap both layers to read the original item at a position. Listeners and the scroll
 * listener may be set before or after onCreateView: they are kept in fields, bound when the view
 * is built, and bound again by each setter once the grid exists. Cursor items are turned into
 * ChannelRow objects before they reach the presenter's callbacks.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.felipecsl.asymmetricgridview.library.Utils;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AsymmetricViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Asymmetric grid view for channels list
 */
public class ChannelsGridViewContent extends Fragment implements IChannelsListViewContent {
  private AsymmetricGridView gridView;
  private TextView emptyView;

  private AbsListView.OnScrollListener scrollListener;
  private OnChannelsItemClickListener itemClickListener;
  private OnChannelsItemClickListener itemLongClickListener;

  /**
   * The grid adapter is built around gridView, so this can only be used after onCreateView has
   * assigned it.
   */
  private AsymmetricGridViewAdapter wrapAdapter(ListAdapter adapter) {
    AsymmetricViewAdapter aca = new AsymmetricViewAdapter(getContext(), adapter);
    return new AsymmetricGridViewAdapter(getContext(), gridView, aca);
  }

  /**
   * Does nothing until both the grid and a click listener exist. The setter and onCreateView both
   * call it, so whichever runs second does the binding.
   */
  private void bindItemClickListener(AsymmetricGridView grid) {
    if (grid != null && itemClickListener != null)
      grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Unwraps AsymmetricGridViewAdapter and then AsymmetricViewAdapter to reach the adapter
        // given to setAdapter, so position i is looked up in the original data.
        ListAdapter adapter = ((AsymmetricViewAdapter) ((AsymmetricGridViewAdapter) adapterView
            .getAdapter()).getWrappedAdapter()).getWrappedAdapter();

        // Items that are not a Cursor fire no callback.
        if (adapter.getItem(i) instanceof Cursor) {
          Cursor cursor = (Cursor) adapter.getItem(i);

          if (cursor != null && itemClickListener != null){
            // ChannelRow is built before close, so its constructor reads the cursor while it is
            // still open.
            ChannelRow row = new ChannelRow(cursor);
            cursor.close();
            itemClickListener.onItemClick(row);
          }
        }
      }
    });
  }

  private void bindItemLongClickListener(AsymmetricGridView grid) {
    if (grid != null && itemLongClickListener != null)
      grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        ListAdapter adapter = ((AsymmetricViewAdapter) ((AsymmetricGridViewAdapter) adapterView
            .getAdapter()).getWrappedAdapter()).getWrappedAdapter();

        if (adapter.getItem(i) instanceof Cursor) {
          Cursor cursor = (Cursor) adapter.getItem(i);

          if (cursor != null && itemLongClickListener != null){
            ChannelRow row = new ChannelRow(cursor);
            cursor.close();
            itemLongClickListener.onItemClick(row);
          }
          // Long presses on Cursor items are consumed. The false below leaves a long press on any
          // other item unconsumed.
          return true;
        }
        return false;
      }
    });
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.layout_channels_cardview_content, container, false);

    Context context = result.getContext().getApplicationContext();
    gridView = (AsymmetricGridView) result.findViewById(R.id.listView1);
    emptyView = (TextView) result.findViewById(R.id.empty);

    // The 240dp column width is set first so that determineColumns can derive the column count
    // from it.
    gridView.setRequestedColumnWidth(Utils.dpToPx(getContext(), 240));
    gridView.determineColumns();
    gridView.setAllowReordering(true);
    gridView.setRequestedHorizontalSpacing(Utils.dpToPx(context, 3));
    gridView.setDebugging(false);
    // The grid shows this view whenever its adapter has no items. Its text is changed by
    // setAdapter and setEmptyText.
    gridView.setEmptyView(emptyView);

    bindItemClickListener(gridView);
    bindItemLongClickListener(gridView);
    // Applies a scroll listener that a setter stored before the view existed.
    gridView.setOnScrollListener(scrollListener);

    return result;
  }

  @Override
  public void setAdapter(StickyListHeadersAdapter adapter) {
    // emptyView and gridView are used here without null checks, so this must be called after
    // onCreateView.
    AsymmetricGridViewAdapter asymmAdapter = wrapAdapter(adapter);

    // With no adapter the presenter has set the empty category's text.
    if (adapter != null) emptyView.setText(R.string.listLoadingMessage);
    gridView.setVisibility(View.INVISIBLE);
    gridView.setAdapter(asymmAdapter);
    gridView.setVisibility(View.VISIBLE);
  }

  @Override
  public void setEmptyText(@StringRes int emptyText) {
    emptyView.setText(emptyText);
  }

  @Override
  public void setOnItemClickListener(OnChannelsItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
    bindItemClickListener(gridView);
  }

  @Override
  public void setOnItemLongClickListener(OnChannelsItemClickListener itemLongClickListener) {
    this.itemLongClickListener = itemLongClickListener;
    bindItemLongClickListener(gridView);
  }

  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
    this.scrollListener = scrollListener;
    if (gridView != null)
      gridView.setOnScrollListener(scrollListener);
  }

  @Override
  public void updateContent() {
    if (gridView != null) {
      // The grid's adapter is the outer AsymmetricGridViewAdapter, cast to BaseAdapter. Notifying
      // it makes the grid rebind its items from the wrapped data.
      BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
