/*
 * Tests MixLookupKey: formatTags joins the tags of an AudioAttributes with semicolons, sorting
 * them unless one is an address, and cuts the result to 255 bytes. Keys with the same six fields
 * are expected to be equal and to share a hash.
 */
package com.android.server.audio;

import static org.junit.Assert.assertEquals;

import android.media.AudioAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixLookupKeyTest {
    /**
     * Tags are added in the order given, so the sorting seen in the results comes from formatTags.
     */
    private static String format(String... tags) {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        for (String tag : tags) {
            builder.addTag(tag);
        }
        return MixFocusDomainResolver$MixLookupKey.formatTags(builder.build());
    }

    @Test
    public void tagsAreSortedUnlessAnAddressIsAmongThem() {
        assertEquals("", format());
        assertEquals("only", format("only"));
        assertEquals("a;b;c", format("c", "a", "b"));
        // With an addr= tag the order is left as getTags yields it, so the expected string is
        // built from getTags rather than written out.
        String withAddress = format("z", "addr=1");
        assertEquals(2, withAddress.split(";").length);
        assertEquals(withAddress, String.join(";", new AudioAttributes.Builder()
                .addTag("z").addTag("addr=1").build().getTags()));
    }

    @Test
    public void tagsAreCutTo255Bytes() {
        // 300 one-byte characters are cut to 255 bytes, which is 255 characters.
        assertEquals(255, format("x".repeat(300)).length());
        // A two-byte character across the limit is dropped whole.
        String cut = format("x".repeat(254) + "\u00e9\u00e9");
        // 254 bytes plus the first two-byte character makes 256, past the limit of 255, so both
        // accented characters are dropped.
        assertEquals("x".repeat(254), cut);
    }

    @Test
    public void keysWithTheSameFieldsAreEqual() {
        MixFocusDomainResolver$MixLookupKey key =
                new MixFocusDomainResolver$MixLookupKey(1, 2, 3, "a;b", 10001, 5);
        MixFocusDomainResolver$MixLookupKey same =
                new MixFocusDomainResolver$MixLookupKey(1, 2, 3, "a;b", 10001, 5);
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        // toString lists the fields in constructor order: usage, contentType, source,
        // formattedTags, uid, sessionId.
        assertEquals("MixFocusDomainResolver$MixLookupKey[usage=1, contentType=2, source=3, "
                + "formattedTags=a;b, uid=10001, sessionId=5]", key.toString());
    }
}
