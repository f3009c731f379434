/*
 * Holds the fragments of a pager with a title and a notification count for each. These sit in
 * three parallel lists that addFragment appends to in step.
 */
package com.solberix.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<Fragment>();
    private final List<String> fragmentTitleList = new ArrayList<String>();
    private final List<Integer> notificationCountList = new ArrayList<Integer>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * Pages must be added only through this method so that index i means the same page in all
     * three lists.
     */
    public void addFragment(Fragment fragment, String title, int count) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
        notificationCountList.add(count);
    }

    public String getPageName(int position) {
        return fragmentTitleList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        StringBuilder pageTitle = new StringBuilder();

        // The title is encoded as count, then '#', then title: count 3 and title "Chats" give
        // "3#Chats". getPageName returns only the title.
        pageTitle.append(notificationCountList.get(position).toString()).append("#").append(fragmentTitleList.get(position));

        return pageTitle.toString();
    }
}
