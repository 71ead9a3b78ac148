/*
 * Checks that UrlResolver.create builds, for each channel type, a resolver whose URLs for page 123
 * match fixed strings, and returns null for type 7 or a null channel.
 */
package cz.drasatia.teletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.urls.UrlResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The six URL types: page, subpage and second URLs, for page 123 and its subpages 1 and 3. */
@RunWith(RobolectricTestRunner.class)
public class UrlResolverTest {

    @Test
    public void eachTypeFormsItsPageSubpageAndSecondUrls() {
        check(1, "p/%d%s", "p/123", "p/123C", null, null, false);
        check(2, "p/%d_%d", "p/123_1", "p/123_3", null, null, false);
        // Type 3 pads the subpage to two digits, so subpage 3 gives p/12303; its second page URL
        // has no suffix.
        check(3, "p/%d%02d", "p/12301", "p/12303", "p/123", "p/12303", true);
        check(4, "p/%d%s", "p/123a", "p/123c", "p/123", "p/123c", true);
        check(5, "p/%d[.%d]", "p/123", "p/123.3", null, null, false);
        check(6, "p/%d_%d", "p/123_0", "p/123_3", "p/123_1", "p/123_3", true);
    }

    @Test
    public void unknownTypeOrNoChannelHasNoResolver() {
        assertNull(UrlResolver.create(new ChannelDataItem(1, 7, "Text", "CZ", "icon", "p/%d")));
        assertNull(UrlResolver.create(null));
    }

    private static void check(int type, String template, String page, String subpage3, String second,
            String secondSubpage3, boolean hasSecond) {
        UrlResolver resolver = UrlResolver.create(new ChannelDataItem(1, type, "Text", "CZ", "icon", template));
        assertEquals(page, resolver.pageUrl(123));
        // Subpage 1 must give the plain page URL for every type.
        assertEquals(page, resolver.subPageUrl(123, 1));
        assertEquals(subpage3, resolver.subPageUrl(123, 3));
        assertEquals(second, resolver.secondPageUrl(123));
        // Likewise the second subpage 1 must equal the second page URL, which is null where
        // hasSecond is false.
        assertEquals(second, resolver.secondSubPageUrl(123, 1));
        assertEquals(secondSubpage3, resolver.secondSubPageUrl(123, 3));
        assertEquals(hasSecond, resolver.hasSubPages());
        // The limit is expected to be 900 whatever the type.
        assertEquals(900, resolver.getPageLimit());
    }
}
