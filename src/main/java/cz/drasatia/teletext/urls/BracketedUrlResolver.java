/*
 * Resolves URLs for type 5 templates, where an optional subpage part is written as "[.%d]". For
 * the first page that part is removed. For later subpages only the brackets are removed. For
 * example, "p%d[.%d].htm" gives "p150.htm" for page 150 and "p150.2.htm" for its subpage 2. It has
 * no second URL variant and returns null for both.
 */
package cz.drasatia.teletext.urls;

import android.util.Log;

import cz.drasatia.teletext.data.ChannelDataItem;

public class BracketedUrlResolver extends UrlResolver {

    public BracketedUrlResolver(ChannelDataItem channel) {
        super(channel);
    }


    @Override
    public String pageUrl(int pageNum) {
        // Only the exact text "[.%d]" is removed, so a template written differently would keep its
        // extra placeholder.
        String result = channel.urlTemplate.replace("[.%d]", "");
        String url = String.format(result, pageNum);
        Log.d("Type5Resolver", "result:"+url);
        return url;
    }

    @Override
    public String subPageUrl(int pageNum, int subPageNum) {
        if (subPageNum==1) {
            return pageUrl(pageNum);
        } else {
            String result = channel.urlTemplate.replace("[", "").replace("]", "");
            return String.format(result, pageNum, subPageNum);
        }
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
