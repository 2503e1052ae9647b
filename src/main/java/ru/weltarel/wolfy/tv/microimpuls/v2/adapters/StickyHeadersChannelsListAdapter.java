/*
 * Channel list adapter that satisfies the sticky-header and section-indexer interfaces without
 * real sections. Every row has header id 0, so all rows share one group, and each header is a
 * fresh empty View. Every position and section maps to 0, and no section objects are given.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyHeadersChannelsListAdapter extends ChannelsListAdapter implements SectionIndexer,
        StickyListHeadersAdapter {

    private final boolean stickyHeaders;

    public StickyHeadersChannelsListAdapter(Context ctx, FasterBaseAdapter.FasterAdapterDataSource source, boolean allowIconCache) {
        super(ctx, R.layout.layout_channels_list_item, source, allowIconCache);
        stickyHeaders = true;
    }

    @Override
    public long getHeaderId(int i) {
        return 0;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        // A new empty View is built on every call, and convertView is not reused.
        return new View(mContext);
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }
}
