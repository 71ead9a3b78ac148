/*
 * A plain holder for one favorite: a page number on a channel id, plus that channel's name,
 * country and icon.
 */
package cz.drasatia.teletext.data;

public class FavoriteDataItem {
    public int page;
    public int channelId;
    public String name;
    public String country;
    public String icon;

    public FavoriteDataItem(int page, int channelId, String name, String country, String icon) {
        this.page = page;
        this.channelId = channelId;
        this.name = name;
        this.country = country;
        this.icon = icon;
    }
}
