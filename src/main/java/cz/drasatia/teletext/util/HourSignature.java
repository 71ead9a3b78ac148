/*
 * Builds Glide signatures from the number of whole hours since the epoch, so a cache entry keyed
 * this way changes every hour.
 */
package cz.drasatia.teletext.util;

import com.bumptech.glide.signature.StringSignature;

/**
 * Provides a Glide signature that changes every hour.
 */
public class HourSignature {

    public static String currentHourString() {
        // Integer division truncates: 7,199,999 ms gives 1, and 7,200,000 ms gives 2.
        long hoursSinceEpoch = System.currentTimeMillis() / 1000 / 60 / 60;
        return String.valueOf(hoursSinceEpoch);
    }

    public static StringSignature hourSignature() {
        return new StringSignature(currentHourString());
    }
}
