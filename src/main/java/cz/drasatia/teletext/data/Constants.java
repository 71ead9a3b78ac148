/*
 * Server location, paths and row-count limits. TELETEXT_SERVER uses the teletext.server system
 * property when it is set and falls back to a built-in default otherwise.
 */
package cz.drasatia.teletext.data;

public class Constants {
    public static final String TELETEXT_SERVER = System.getProperty("teletext.server", "https://s3.eu-central-1.amazonaws.com/");
    public static final String TELETEXT_PATH = "/teletext/";
    public static final String TELETEXT_CONFIG = "v1/channelsconfig.json";
    public static final String TELETEXT_FLAGS_PREFIX = "flags_iso/";
    public static final int DEFAULT_ROW_COUNT = 3;
    public static final int MIN_ROWS = 1;
    public static final int MAX_ROWS = 6;

}
