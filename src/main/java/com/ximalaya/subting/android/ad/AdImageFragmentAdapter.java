/*
 * Supplies pages to a ViewPager, one ImageFragment per FeedAd in the list it was constructed with.
 * It keeps that same list object rather than a copy.
 */
package com.ximalaya.subting.android.ad;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ximalaya.subting.android.model.ad.FeedAd;

import java.util.List;

//封装fragment

public class AdImageFragmentAdapter extends FragmentPagerAdapter {

    private List<FeedAd> mFocusImageList;



    public AdImageFragmentAdapter(FragmentManager fm, List<FeedAd> focusImages) {
        super(fm);

        mFocusImageList = focusImages;
    }

    @Override
    public Fragment getItem(int position) {

        return ImageFragment.newInstance(mFocusImageList.get(position));
    }

    @Override
    public int getCount() {

        // A null list reports zero pages instead of failing.
        return mFocusImageList != null ? mFocusImageList.size() : 0;
    }

}
