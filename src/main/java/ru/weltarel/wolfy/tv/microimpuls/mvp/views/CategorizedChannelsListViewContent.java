package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;

/**
 * Channels list with categories selection support
 */
public interface CategorizedChannelsListViewContent extends IChannelsListViewContent {
  /**
   * Supplies the category choices; the positions used by selectCategory and by the listener index
   * into this adapter.
   */
  void setCategoriesAdapter(CategoriesSpinnerAdapter adapter);

  /**
   * Selects category by it's position in adapter
   * @param position adapter's position
   */
  void selectCategory(int position);

  /**
   * Shows the refresh progress after a delay.
   * @param delayMs the delay in milliseconds
   */
  void showUpdateProgress(long delayMs);

  void hideUpdateProgress();

  /**
   * Tells that the chosen category has no channels.
   */
  void showCategoryEmpty();

  void setOnCategorySelectedListener(OnCategorySelectedListener listener);

  /**
   * Receives the adapter position of the category the user picked.
   */
  interface OnCategorySelectedListener {
    void onCategorySelected(int position);
  }
}
