package cz.drasatia.teletext.api;

public class FlagUrls {
    /**
     * The code is lowercased into the file name, and a null code throws NullPointerException.
     */
    public static String flagUrl(String iso2) {
        return "https://s3.eu-central-1.amazonaws.com/" +
                "/teletext/flags_iso/128/"+iso2.toLowerCase()+".png";
    }
}
