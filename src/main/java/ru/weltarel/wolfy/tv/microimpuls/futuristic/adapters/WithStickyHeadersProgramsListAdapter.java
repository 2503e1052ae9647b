/*
 * Extends the program list with date headers that stay pinned while scrolling. The headers come
 * from a sparse array that maps the position where each section starts to its header text. It is
 * flattened into two parallel arrays, one of start positions and one of texts. For any row, the
 * section is found by scanning for the first start that lies beyond it. That section index serves
 * as the header id, so rows in the same section share one header view, and the same index picks
 * the header text.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WithStickyHeadersProgramsListAdapter extends ProgramsListAdapter  implements SectionIndexer, StickyListHeadersAdapter  {

    /**
     * Start positions of the sections, in ascending order.
     */
    private int[] mSectionIndices;
    /**
     * Header texts. Entry i is the text for the section starting at mSectionIndices[i].
     */
    private String[] mSectionStrings;
    private final boolean isHeadersEnabled;

    public WithStickyHeadersProgramsListAdapter(Context context,
                                                FasterAdapterDataSource fasterAdapterDataSource,
                                                SparseArray<String> positionIndicesAndHeaders,
                                                boolean clickDisabled) {
        super(context, R.layout.layout_programs_list_item, fasterAdapterDataSource, clickDisabled);

        isHeadersEnabled = true;

        // The call fills both arrays itself, so mSectionStrings is ready once this line returns.
        mSectionIndices = getSectionIndices(positionIndicesAndHeaders);

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        // The header holder is kept in the view's tag, so a recycled header only needs its text
        // changed.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.program_date_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.dateTextView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Example: starts {0, 5, 12} with texts {A, B, C}. Position 7 first falls below 12 at i =
        // 2, so the header is B. Position 15 falls below none of them, so it gets the last text,
        // C.
        String headerText = getHeaderTextForPosition(position);

        holder.text.setText(headerText);

        return convertView;
    }

    @Override
    public Object[] getSections() {
        // Returns no section labels, so only the position-and-section mapping below is used.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every section maps to the first row.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped. With three sections, section 9 becomes 2 and section
        // -1 becomes 0.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    private String getHeaderTextForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return mSectionStrings[i - 1];
            }
        }
        return mSectionStrings[mSectionIndices.length - 1];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Works like the header text lookup but returns the index. With starts {0, 5, 12},
        // position 7 gives section 1, and position 15 gives 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal ids share one sticky header, so the header changes exactly where the
        // section changes.
        return getSectionForPosition(position);
    }

    private static class HeaderViewHolder {
        TextView text;
    }

    private int[] getSectionIndices(SparseArray<String> positionIndicesAndHeaders) {
        // SparseArray keeps its keys in ascending order, so the start positions come out sorted,
        // which the scanning lookups rely on.
        mSectionIndices = new int[positionIndicesAndHeaders.size()];
        mSectionStrings = new String[mSectionIndices.length];

        for(int i = 0; i < positionIndicesAndHeaders.size(); i++) {
            int key = positionIndicesAndHeaders.keyAt(i);
            mSectionIndices[i] = key;
            mSectionStrings[i] = positionIndicesAndHeaders.get(key);
        }

        return mSectionIndices;
    }

}
