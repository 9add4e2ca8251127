/*
 * Pager adapter that creates one PlaceSlideFragment per page, with the page count fixed at
 * construction. As an IconPagerAdapter it reports 0 as the icon resource for every page.
 */
package com.syrinex.adapters;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class PlaceSlidesFragmentAdapter extends FragmentPagerAdapter
        implements IconPagerAdapter {

    private List<Bitmap> mImagesList;
    private List<Integer> mImagesIdList;
    private int mImageListSize;

    public PlaceSlidesFragmentAdapter(FragmentManager fm, int imageListSize) {
        super(fm);
        mImageListSize = imageListSize;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment for the index. FragmentPagerAdapter calls this only when it holds
        // no fragment for that position.
        return new PlaceSlideFragment(position);
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getCount() {
        return mImageListSize;
    }
}
