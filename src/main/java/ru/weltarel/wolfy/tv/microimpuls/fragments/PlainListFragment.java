/*
 * A ListFragment subclass that adds no behavior of its own.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.support.v4.app.ListFragment;

public class PlainListFragment extends ListFragment {
}
