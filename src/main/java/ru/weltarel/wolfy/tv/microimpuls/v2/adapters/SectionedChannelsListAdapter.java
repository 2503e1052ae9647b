/*
 * Channel list adapter that groups rows into titled sections for a sticky-header list and a
 * section indexer. setSections turns the sparse map of section-start position to title into two
 * parallel arrays ordered by start. getSectionForPosition and titleForPosition scan those starts
 * linearly. getHeaderId uses the section index so that rows of one section share a header, and
 * getHeaderView shows that section's title.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SectionedChannelsListAdapter extends ChannelsListAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private final boolean stickyHeaders;
    private int[] sectionStarts;
    private String[] sectionTitles;

    public SectionedChannelsListAdapter(Context ctx, FasterBaseAdapter.FasterAdapterDataSource source, SparseArray<String> sections, boolean allowIconCache) {
        super(ctx, R.layout.layout_channels_list_item, source, allowIconCache);
        stickyHeaders = true;
        setSections(sections);
    }

    /**
     * Returns the title of the last section whose start is at or before position, found by the
     * same scan as getSectionForPosition.
     */
    private String titleForPosition(int position) {
        for (int i = 0; i < sectionStarts.length; i++)
            if (position < sectionStarts[i]) {
                return sectionTitles[i - 1];
            }

        return sectionTitles[sectionStarts.length - 1];
    }

    private void setSections(SparseArray<String> sections) {
        int size = sections.size();

        // SparseArray keys come back in ascending order, so sectionStarts is sorted, which both
        // linear scans rely on.
        sectionStarts = new int[size];
        sectionTitles = new String[size];

        for (int i = 0; i < size; i++) {
            sectionStarts[i] = sections.keyAt(i);
            sectionTitles[i] = sections.get(sectionStarts[i]);
        }
    }

    @Override
    public long getHeaderId(int i) {
        return getSectionForPosition(i);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        View resultView;

        // Reuses convertView and the HeaderHolder stored in its tag, and inflates and tags a new
        // header only when none is passed.
        if (convertView == null) {
            holder = new HeaderHolder();
            resultView = inflater.inflate(R.layout.layout_channels_list_header, parent, false);
            holder.titleView = (TextView) resultView.findViewById(R.id.list_header_title);
            resultView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
            resultView = convertView;
        }

        String title = titleForPosition(position);
        holder.titleView.setText(title);

        return resultView;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int nextSectionIndex = 0;
        if (sectionStarts.length != 0) {
            if (sectionIndex >= sectionStarts.length) {
                nextSectionIndex = sectionStarts.length - 1;
            } else if (sectionIndex >= 0) {
                nextSectionIndex = sectionIndex;
            }

            return sectionStarts[nextSectionIndex];
        }

        return nextSectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        int i;

        for (i = 0; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }

        // if not found return last
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    private static class HeaderHolder {
        TextView titleView;
    }
}
