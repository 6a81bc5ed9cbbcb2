// Stand-in for the ad SDK: no ads are fetched; it reports to its listeners as the SDK would.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
