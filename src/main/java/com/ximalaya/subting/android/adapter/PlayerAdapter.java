/*
 * Pages through the play list held by the PlayListControl singleton, creating one PlayerFragment
 * per position on demand. Each created fragment is registered with the JazzyViewPager for its
 * position. It is also kept in fragmentMap so that other code can reach it through getFragment.
 */
package com.ximalaya.subting.android.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ximalaya.subting.android.fragment.play.PlayerFragment;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.view.viewpager.JazzyViewPager;

import java.util.HashMap;

public class PlayerAdapter extends FragmentStatePagerAdapter {
  private JazzyViewPager mPager;
  private PlayListControl playlistManager;
  @SuppressLint("UseSparseArrays")
  public HashMap<Integer, PlayerFragment> fragmentMap = new HashMap<Integer, PlayerFragment>();


  public PlayerAdapter(FragmentManager fm, JazzyViewPager pager) {
    super(fm);
    mPager = pager;
    playlistManager = PlayListControl.getPlayListManager();
  }

  @Override
  public int getCount() {
    // Read on each call, so the page count follows the play list once the pager is notified of a
    // data change.
    return playlistManager.getSize();
  }

  @Override
  public Fragment getItem(int position) {

    PlayerFragment fragment = PlayerFragment.newInstance(position, playlistManager.get(position));

    mPager.setObjectForPosition(fragment, position);
    // A later getItem for the same position replaces the stored fragment. getFragment returns null
    // for positions that have not been created yet.
    fragmentMap.put(position, fragment);
    return fragment;
  }

  public PlayerFragment getFragment(int position) {
    if (fragmentMap.containsKey(position)) {
      return fragmentMap.get(position);
    }
    return null;
  }
}
