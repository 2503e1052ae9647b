package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface ChannelSelector {
    void setItemChecked(int index, boolean smoothScroll);
    /**
     * Adds an item with the given title under the given index, and returns that index.
     */
    int addItem(String title, int index);
    void setListener(ChannelSelector.OnIndexChangedListener listener);
    int getItemCount();
    void setLogoUrl(String logoUrl);

    /**
     * Removes every item.
     */
    void clear();

    /**
     * Called with the new position whenever the selected index changes.
     */
    interface OnIndexChangedListener {
        void onIndexChanged(int newIndex);
    }
}
