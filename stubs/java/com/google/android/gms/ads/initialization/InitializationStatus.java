// Stand-in for the Google Mobile Ads SDK (not served here): an empty status, no adapters.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
