/*
 * Backs a tabbed pager with fragments and titles kept in two parallel lists, both filled by
 * addFragment. getCount, getItem and getPageTitle all read those lists with the same position.
 * isLifeData, refreshUi and reloadData walk the pages in insertion order and forward the call to
 * each page that is a Page_Horos, Page_Num or Page_Life. Pages of any other type are skipped.
 * Callers register every page before the pager first asks for the count.
 */
package ua.peltano.timeofbirth.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ua.peltano.timeofbirth.fragments.Page_Horos;
import ua.peltano.timeofbirth.fragments.Page_Life;
import ua.peltano.timeofbirth.fragments.Page_Num;

public class SelectionsPageAdapter extends FragmentPagerAdapter {
    /**
     * Index i here pairs with index i in mTitles, so both lists must always grow together, as
     * addFragment makes them.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private List<String> mTitles = new ArrayList<>();

    public SelectionsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String name) {
        mFragments.add(fragment);
        mTitles.add(name);
    }

    /**
     * Returns true only when every recognised page reports true. It stops at the first page that
     * reports false and does not ask the pages after it. With no pages, or only pages of other
     * types, the result is true.
     */
    public boolean isLifeData() {
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) instanceof Page_Horos) {
                if (!((Page_Horos) mFragments.get(i)).isLifeData())
                    return false;
            } else if (mFragments.get(i) instanceof Page_Num) {
                if (!((Page_Num) mFragments.get(i)).isLifeData())
                    return false;
            } else if (mFragments.get(i) instanceof Page_Life) {
                if (!((Page_Life) mFragments.get(i)).isLifeData())
                    return false;
            }
        }
        return true;
    }

    public void refreshUi() {
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) instanceof Page_Horos) {
                ((Page_Horos) mFragments.get(i)).refreshUi();
            } else if (mFragments.get(i) instanceof Page_Num) {
                ((Page_Num) mFragments.get(i)).refreshUi();
            } else if (mFragments.get(i) instanceof Page_Life) {
                ((Page_Life) mFragments.get(i)).refreshUi();
            }
        }
    }

    public void reloadData() {
        for (int i = 0; i < mFragments.size(); i++) {
            // Page_Horos is the only page whose reloadData takes an argument, and it gets true
            // here.
            if (mFragments.get(i) instanceof Page_Horos) {
                ((Page_Horos) mFragments.get(i)).reloadData(true);
            } else if (mFragments.get(i) instanceof Page_Num) {
                ((Page_Num) mFragments.get(i)).reloadData();
            } else if (mFragments.get(i) instanceof Page_Life) {
                ((Page_Life) mFragments.get(i)).reloadData();
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.mTitles.get(position);
    }

    /**
     * Hands back the instance stored by addFragment; no new fragment is built here.
     */
    @Override
    public Fragment getItem(int position) {
        return this.mFragments.get(position);
    }

    @Override
    public int getCount() {
        return this.mFragments.size();
    }
}
