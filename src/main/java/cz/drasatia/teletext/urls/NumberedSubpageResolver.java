/*
 * Resolves URLs for type 2 templates that take a page number and a numeric subpage. The first page
 * is formatted as subpage 1, so pageUrl(150) equals subPageUrl(150, 1). It has no second URL
 * variant and returns null for both.
 */
package cz.drasatia.teletext.urls;

import cz.drasatia.teletext.data.ChannelDataItem;

public class NumberedSubpageResolver extends UrlResolver {

    public NumberedSubpageResolver(ChannelDataItem channel) {
        super(channel);
    }


    @Override
    public String pageUrl(int pageNum) {
        return String.format(channel.urlTemplate, pageNum, 1);
    }

    @Override
    public String subPageUrl(int pageNum, int subPageNum) {
        if (subPageNum == 1) {
            return pageUrl(pageNum);
        }
        return String.format(channel.urlTemplate, pageNum, subPageNum);
    }

    @Override
    public boolean hasSubPages() {
        return false;
    }

    @Override
    public String secondPageUrl(int pageNum) {
        return null;
    }

    @Override
    public String secondSubPageUrl(int pageNum, int subPageNum) {
        return null;
    }


}
