// Plain stand-in for Google Mobile Ads' AdSize: no ad network is reached here.
package com.google.android.gms.ads;

public class AdSize {
	/** 728x90. */
	public static final AdSize LEADERBOARD = new AdSize();
	/** Full width, with a height that suits the screen. */
	public static final AdSize SMART_BANNER = new AdSize();
}
