package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface ChannelSelector {
    void setItemChecked(int index, boolean checked);
    /**
     * Returns the position of the given title, searching from startIndex onward.
     */
    int getIndexOf(String title, int startIndex);
    void setListener(ChannelSelector.OnIndexChangedListener listener);
    int getCurrentIndex();
    void setTitle(String title);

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
