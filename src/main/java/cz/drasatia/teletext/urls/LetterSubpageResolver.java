/*
 * Resolves URLs for type 1 templates. The first page drops the "%s" letter placeholder, and later
 * subpages fill it with an uppercase letter, n + 96 uppercased, so subpage 2 gives "B". It has no
 * second URL variant and returns null for both.
 */
package cz.drasatia.teletext.urls;

import cz.drasatia.teletext.data.ChannelDataItem;

public class LetterSubpageResolver extends UrlResolver {

    public LetterSubpageResolver(ChannelDataItem channel) {
        super(channel);
    }


    @Override
    public String pageUrl(int pageNum) {
        String url = channel.urlTemplate;
        String stripped = url.replace("%s","");
        return String.format(stripped, pageNum);
    }

    @Override
    public String subPageUrl(int pageNum, int subPageNum) {
        if (subPageNum==1) {
            return pageUrl(pageNum);
        }
        char letter = (char)(subPageNum+96);
        // The letter is passed as a String, so the template's second placeholder must accept a
        // string.
        String upperLetter = String.valueOf(letter).toUpperCase();
        return String.format(channel.urlTemplate, pageNum, upperLetter);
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
