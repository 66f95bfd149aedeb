// Stand-in for Google Mobile Ads' RewardItem (not servable here): the reward a rewarded ad reports.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
    String getType();
}
