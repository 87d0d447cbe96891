/*
 * Stand-in for com.google.ads.Ad of the legacy Google AdMob SDK (GoogleAdMobAdsSdk 6.x, a closed
 * jar): the type of an ad handed to AdListener.
 */
package com.google.ads;

public interface Ad {
}
