/*
 * Pairs an image URL with a title in two public fields.
 */
package cz.drasatia.teletext.data;

public class ImageUrlTitle {
    public ImageUrlTitle(String url, String title) {
        this.url = url;
        this.title = title;
    }
    public String url;
    public String title;
}
