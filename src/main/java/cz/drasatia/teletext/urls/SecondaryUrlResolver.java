/*
 * Resolves URLs for type 3 templates built like the numbered ones, with the first page formatted
 * as subpage 1. The second variant removes the "%02d" subpage placeholder to give a page-only URL.
 * Second variants of subpages 2 and up equal the primary URLs.
 */
package cz.drasatia.teletext.urls;

import android.util.Log;

import cz.drasatia.teletext.data.ChannelDataItem;

public class SecondaryUrlResolver extends UrlResolver {

    public SecondaryUrlResolver(ChannelDataItem channel) {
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
    public String secondPageUrl(int pageNum) {
        // Only a literal "%02d" is removed. With a template using another subpage specifier, the
        // second format would lack an argument.
        String stripped = channel.urlTemplate.replace("%02d","");
        String url = String.format(stripped, pageNum);
        Log.d("Type3Resolver", "second result:"+url);
        return url;
    }

    @Override
    public String secondSubPageUrl(int pageNum, int subPageNum) {
        if (subPageNum == 1) {
            return secondPageUrl(pageNum);
        }
        return subPageUrl(pageNum, subPageNum);
    }

    @Override
    public boolean hasSubPages() {
        return true;
    }



}
