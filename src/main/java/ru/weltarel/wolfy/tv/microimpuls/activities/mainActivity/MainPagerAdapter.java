package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.weltarel.wolfy.tv.microimpuls.fragments.PlainListFragment;

/**
 * Tabs are defined by fragment class names in insertion order. Live fragments are tracked by
 * position.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private final SparseArray<Fragment> fragments;
    @Deprecated
    private final SparseArray<Bundle> pendingArguments;
    private final ArrayList<String> tabClassNames;
    private final Context context;

    public MainPagerAdapter(FragmentActivity c) {
        super(c.getSupportFragmentManager());
        this.fragments = new SparseArray<>();
        pendingArguments = new SparseArray<>();
        context = c;
        tabClassNames = new ArrayList<>();
    }

    /**
     * Add new tab to MainPagerAdapter, this tab will be pushed to the end of list
     * @param tabFragmentClassName full qualified name of class, that extends Fragment
     * @return The last index at which the given class name is found in the tab list.
     */
    public int addTab(String tabFragmentClassName) {

        tabClassNames.add(tabFragmentClassName);

        // If the same class is added twice, this returns the newest index, which is the one just
        // added.
        return tabClassNames.lastIndexOf(tabFragmentClassName);
    }

    /**
     * Only a ViewPager container is accepted. The created or restored fragment is recorded at its
     * position.
     */
    public Fragment instantiateFragment(ViewGroup container, int position) {
        if(!(container instanceof ViewPager)) {
            throw new IllegalArgumentException("ViewGroup object must be ViewPager of this adapter");
        }

        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The slot is set to null rather than removed, so the position stays in the map but holds
        // no fragment.
        fragments.put(position, null);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabClassNames.size();
    }

    @Override
    public Fragment getItem(int index) {

        String className = null;
        Fragment f;

        // An out-of-range index or a null class name falls back to PlainListFragment.
        if (index >= getCount() || (className = tabClassNames.get(index)) == null) {
            f = Fragment.instantiate(context, PlainListFragment.class.getName());
        } else {
            f = Fragment.instantiate(context, className);
            // Pending arguments are used once and then cleared.
            Bundle args = pendingArguments.get(index, null);
            if (args != null) {
                f.setArguments(args);
                pendingArguments.setValueAt(index, null);
            }
        }

        return f;
    }

    /**
     * Get title of tab item
     * @param index the index of item
     * @return null by default
     */
    @Override
    public CharSequence getPageTitle(int index) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateFragment(container, position);
    }
}
