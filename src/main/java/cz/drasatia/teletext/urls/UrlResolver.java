package cz.drasatia.teletext.urls;

import cz.drasatia.teletext.data.ChannelDataItem;

/**
 * Base abstract class, implementations handle all the different types of URL schemas in the applications.
 * All the resolvers work with integers in terms of page-level navigation
 * and for subpages as well.
 */
public abstract class UrlResolver {

    protected ChannelDataItem channel;

    public UrlResolver(ChannelDataItem channel) {
        super();
        this.channel = channel;
    }

    /**
     * Maps channel.type 1 to 6 to a resolver. A null channel or any other type returns null, so
     * callers must check the result.
     */
    public static UrlResolver create(ChannelDataItem channel) {
        UrlResolver result = null;
        if (channel==null) {
            return null;
        }
        switch (channel.type) {
            case 1: result = new LetterSubpageResolver(channel); break;
            case 2: result = new NumberedSubpageResolver(channel); break;
            case 3: result = new SecondaryUrlResolver(channel); break;
            case 4: result = new AlphaSubpageResolver(channel); break;
            case 5: result = new BracketedUrlResolver(channel); break;
            case 6: result = new ZeroPageUrlResolver(channel); break;
        }
        return result;
    }

    public ChannelDataItem getChannel() {
        return channel;
    }

    /**
     * In every resolver here, subpage 1 is the page itself: subPageUrl(p, 1) equals pageUrl(p).
     */
    public abstract String pageUrl(int pageNum);
    public abstract String subPageUrl(int pageNum, int subPageNum);

    public abstract boolean hasSubPages();

    /**
     * No resolver here overrides this, so all types share the limit of 900.
     */
    public int getPageLimit() {
        return 900;
    }

    /**
     * Resolvers whose hasSubPages returns false return null here.
     */
    public abstract String secondPageUrl(int pageNum);

    public abstract String secondSubPageUrl(int pageNum, int subPageNum);
}
