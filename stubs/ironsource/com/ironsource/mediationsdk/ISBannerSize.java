// Stand-in for the ad SDK: no ads are fetched; it reports to its listeners as the SDK would.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(50);

    final int height;

    ISBannerSize(int height) {
        this.height = height;
    }
}
