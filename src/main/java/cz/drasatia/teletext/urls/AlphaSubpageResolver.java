/*
 * Resolves page URLs for channels of type 4 in UrlResolver.create, whose template takes a page
 * number and a subpage letter. Subpage n becomes the character n + 96, so subpage 2 gives 'b'. The
 * second URL variant drops the letter placeholder and gives a plain page URL, while second
 * variants of later subpages match the primary ones.
 */
package cz.drasatia.teletext.urls;

import android.util.Log;

import cz.drasatia.teletext.data.ChannelDataItem;

/**
 * Type 4 resolver forms URLs with lowercase subpage letters
 */
public class AlphaSubpageResolver extends UrlResolver {

    public AlphaSubpageResolver(ChannelDataItem channel) {
        super(channel);
    }

    @Override
    public String pageUrl(int pageNum) {
        // 'a' is the same letter subPageUrl computes for subpage 1 (1 + 96 = 97).
        String url = String.format(channel.urlTemplate, pageNum, 'a');
        Log.d("Type4Resolver", "result:"+url);
        return url;
    }

    @Override
    public String subPageUrl(int pageNum, int subPageNum) {
        if (subPageNum==1) {
            return pageUrl(pageNum);
        }
        // Subpage 3 gives 99, which is 'c'. Subpages above 26 go past 'z'.
        char letter = (char)(subPageNum+96);
        return String.format(channel.urlTemplate, pageNum, letter);
    }

    @Override
    public String secondPageUrl(int pageNum) {
        // Removing "%s" leaves only the page placeholder, so the page-only URL can be formatted
        // with one argument.
        String stripped = channel.urlTemplate.replace("%s", "");
        String url = String.format(stripped, pageNum);
        Log.d("Type4Resolver", "second result:"+url);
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
