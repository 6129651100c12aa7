/*
 * Supplies the two wizard pages, welcome at position 0 and verification at position 1. Each page
 * is created once per adapter, so every getItem call for a position returns the same instance; the
 * activity relies on this to attach listeners to the fragments the pager will show.
 */
package net.zenrevia.ripdialer.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

public class SetupWizardPagerAdapter extends FragmentStatePagerAdapter {
    private static final int NUM_PAGES = 2;
    private WelcomeFragment mWelcomeFragment = new WelcomeFragment();
    private NumberVerificationFragment mVerificationFragment = new NumberVerificationFragment();

    public SetupWizardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("RIPDialer", "SetupWizardPagerAdapter: getItem");
        switch (position) {
            case 0:
                return mWelcomeFragment;
            case 1:
                return mVerificationFragment;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

}
