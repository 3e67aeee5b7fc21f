package com.vellerio.ips.ui.whitelist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Supplies the two whitelist tabs to the view pager; state is saved and the fragments rebuilt as
 * pages come and go.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {


  private CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
  private int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

  // Build a Constructor and assign the passed values to appropriate values in the class

  public ViewPagerAdapter(FragmentManager fm, CharSequence[] mTitles, int mNumbOfTabsumb) {
    super(fm);
    this.Titles = mTitles;
    this.NumbOfTabs = mNumbOfTabsumb;
  }

  @Override
  public Fragment getItem(int position) {

    // Position 0 is the Wi-Fi tab and every other position gives the application tab, so only two
    // distinct tabs exist whatever the count.
    if (position == 0) {
      WifiTab tab = new WifiTab();
      return tab;
    } else {
      return new ApplicationTab();
    }
  }

  // This method return the titles for the Tabs in the Tab Strip
  @Override
  public CharSequence getPageTitle(int position) {
    // Titles must hold at least NumbOfTabs entries or this throws for the later positions.
    return Titles[position];
  }

  // This method return the Number of tabs for the tabs Strip
  @Override
  public int getCount() {
    return NumbOfTabs;
  }

}
