/*
 * Resolves URLs for type 6 templates taking a page and a subpage number. The primary first page
 * uses subpage 0 and the second variant uses subpage 1, so callers get two candidate URLs for the
 * first page. Subpages 2 and up format the same number in both variants.
 */
package cz.drasatia.teletext.urls;

import cz.drasatia.teletext.data.ChannelDataItem;

public class ZeroPageUrlResolver extends UrlResolver {

    public ZeroPageUrlResolver(ChannelDataItem channel) {
        super(channel);
    }


    @Override
    public String pageUrl(int pageNum) {
        return String.format(channel.urlTemplate, pageNum, 0);
    }

    @Override
    public String subPageUrl(int pageNum, int subPageNum) {
        if (subPageNum == 1) {
            return pageUrl(pageNum);
        }
        return String.format(channel.urlTemplate, pageNum, subPageNum);
    }


    @Override
    public String secondPageUrl(int pageNum) {
        return String.format(channel.urlTemplate, pageNum, 1);
    }

    @Override
    public String secondSubPageUrl(int pageNum, int subPageNum) {
        if (subPageNum == 1) {
            return secondPageUrl(pageNum);
        } else {
            return subPageUrl(pageNum, subPageNum);
        }
    }

    @Override
    public boolean hasSubPages() {
        return true;
    }


}
