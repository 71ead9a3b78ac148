/*
 * Builds the URL of a 128-pixel PNG flag on the teletext server from a lowercased two-letter
 * country code; a null code throws.
 */
package cz.drasatia.teletext.api;

import cz.drasatia.teletext.data.Constants;

public class FlagUrls {
    public static String flagUrl(String iso2) {
        return Constants.TELETEXT_SERVER +
                "/teletext/flags_iso/128/"+iso2.toLowerCase()+".png";
    }
}
