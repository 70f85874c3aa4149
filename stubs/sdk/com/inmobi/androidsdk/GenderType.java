/* Stand-in for the InMobi SDK (it can't be had): a targeting type that the app's delegate returns. */
package com.inmobi.androidsdk;

public enum GenderType {
}
