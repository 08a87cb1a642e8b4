// Stand-in for the Google Mobile Ads SDK's InitializationStatus: carries nothing, there are no adapters.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
