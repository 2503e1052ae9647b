/*
 * Adds nothing to the channel list adapter: the item layout, data source and permanent icon cache
 * flag go straight to its constructor, so channel cards behave exactly as list rows.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

public class ChannelsCardAdapter extends ChannelsListAdapter {

    public ChannelsCardAdapter(Context context, int listItemResource, FasterBaseAdapter.FasterAdapterDataSource fasterAdapterDataSource, boolean usePermanentIconCache) {
        super(context, listItemResource, fasterAdapterDataSource, usePermanentIconCache);

    }
}
