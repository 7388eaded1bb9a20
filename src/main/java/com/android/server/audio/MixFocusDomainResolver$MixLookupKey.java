/*
 * A value key made of three audio attribute ints, a tag string, a uid and a session id, with
 * equals, hashCode and toString covering all six. formatTags builds the tag string: it joins the
 * non-empty tags with ';' up to 256 chars and cuts the result to at most 255 UTF-8 bytes. Unless
 * the string contains "addr=" or has no ';', it then sorts and de-duplicates the tags, so the same
 * tag set gives the same string whatever order the Set iterates in.
 */
package com.android.server.audio;

import android.media.AudioAttributes;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

record MixFocusDomainResolver$MixLookupKey(int usage, int contentType, int source,
        String formattedTags, int uid, int sessionId) {
    private static final int MAX_TAGS_LENGTH = 256;
    private static final int MAX_TAGS_BYTES = 255;

    @Override
    public final boolean equals(Object o) {
        return recordEquals(o);
    }

    @Override
    public final int hashCode() {
        // The hash takes formattedTags last, not in component order; this changes only the hash
        // value, and equal keys still hash alike because equals compares the same six fields.
        return hashFields(usage, contentType, source, uid, sessionId, formattedTags);
    }

    /*
     * Folds five ints and one object into a hash by repeated multiply-by-31 and add; a null object
     * adds 0.
     */
    private static int hashFields(int first, int second, int third, int fourth, int fifth,
            Object last) {
        return ((((((((first * 31) + second) * 31) + third) * 31) + fourth) * 31) + fifth) * 31 + Objects.hashCode(last);
    }

    static String formatTags(AudioAttributes aa) {
        Set<String> tags = aa.getTags();
        if (tags == null || tags.isEmpty()) {
            return "";
        }

        // Single-pass: build a bounded raw tags string and truncate inline
        StringBuilder sb = new StringBuilder(64);
        boolean first = true;
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) {
                continue;
            }
            if (!first) {
                if (sb.length() >= MAX_TAGS_LENGTH) {
                    break;
                }
                sb.append(';');
            }
            // A tag that doesn't fit in the room left keeps only its first remaining chars and
            // ends the loop, so the string never exceeds 256 chars; at length 250, a 10-char tag
            // keeps 6.
            int remaining = MAX_TAGS_LENGTH - sb.length();
            if (tag.length() >= remaining) {
                sb.append(tag, 0, remaining);
                break;
            }
            sb.append(tag);
            first = false;
        }

        String raw = sb.toString();
        if (raw.isEmpty()) {
            return "";
        }

        // Truncate at UTF-8 byte limit (handles non-ASCII tags)
        raw = truncateTagsToMaxBytes(raw);
        // A string containing "addr=", or holding a single tag, keeps its iteration order; only
        // otherwise are the tags split, de-duplicated and sorted.
        if (raw.contains("addr=") || raw.indexOf(';') < 0) {
            return raw;
        }

        // We have ';' and no "addr=" tag.
        // Split, unique and sort with TreeSet
        TreeSet<String> uniqueTags = new TreeSet<>();
        // TreeSet drops repeats and sorts by natural String order, so "c;a;b" becomes "a;b;c".
        for (String t : raw.split(";")) {
            if (!t.isEmpty()) {
                uniqueTags.add(t);
            }
        }
        return String.join(";", uniqueTags);
    }

    private static String truncateTagsToMaxBytes(String tagsString) {
        // Fast path: pure ASCII shortcut to avoid UTF-8 encoding
        if (tagsString.length() <= MAX_TAGS_BYTES && isAllAscii(tagsString)) {
            return tagsString;
        }

        byte[] bytes = tagsString.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_TAGS_BYTES) {
            return tagsString;
        }
        int end = MAX_TAGS_BYTES;
        // If byte 255, the first one dropped, is a UTF-8 continuation byte (10xxxxxx), cutting
        // there would split a character, so end backs up to that character's lead byte, which is
        // excluded too; a 3-byte character at bytes 254 to 256 gives end 254.
        if ((bytes[end] & 0xC0) == 0x80) {
            while (--end > 0 && (bytes[end] & 0xC0) == 0x80) {
                // back up to the start of the sequence
            }
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private static boolean isAllAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    private boolean recordEquals(Object o) {
        // Objects.equals treats two null tag strings as equal.
        return o instanceof MixFocusDomainResolver$MixLookupKey key && (usage == key.usage
                && contentType == key.contentType && source == key.source && uid == key.uid
                && sessionId == key.sessionId && Objects.equals(formattedTags, key.formattedTags));
    }

    private Object[] getFieldsAsObjects() {
        return new Object[]{usage, contentType, source, formattedTags, uid, sessionId};
    }
}
