/*
 * Holds a parsed issue: its settings, its verticals with their slides, the page order and the
 * overlays. Lookups and search walk the verticals list in order, so a vertical's position in that
 * list also gives its number in search hits.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A reader issue as parser.IssueParser reads it from &lt;path&gt;/issue.xml (docs/issue-layout.md).
 */
public class MIBIssue {
    /** The id in issue.xml. */
    public String id;
    /** The issue's GUID, its directory: bookmarks and analytics name the issue by it. */
    public String issueId;
    /** The issue directory; rootPath is the same. */
    public String path;
    public String rootPath;
    public String title;
    /** The page size the issue is laid out for; pageWidth/pageHeight default to it. */
    public int width, height;
    public int pageWidth, pageHeight;
    public float scale = 1f;
    public String format, style, options;
    public boolean pagingEnabled = true;
    public boolean cropThumbnails;
    public String primaryVariant, secondaryVariant;
    public List<VerticalListElement> verticals = new ArrayList<>();
    public List<Page> pages = new ArrayList<>();
    public List<Overlay> overlays = new ArrayList<>();

    /** A page of the issue in page order: the vertical it shows. */
    public static class Page {
        public String verticalKey;
    }

    /** An overlay: the vertical (id) whose thumbnail is drawn over the verticals naming key. */
    public static class Overlay {
        public String key;
        public String id;
    }

    /** The issue's directory, which names it. */
    public String getIdentifier() {
        return path;
    }

    /**
     * A linear scan by key: the first vertical with a matching key wins, and null means no
     * vertical has that key.
     */
    public String getVerticalName(String verticalKey) {
        for (VerticalListElement vertical : verticals) {
            if (vertical.key.equals(verticalKey)) {
                return vertical.name;
            }
        }
        return null;
    }

    /**
     * One hit per vertical whose text holds the query (ignoring case), with up to 40 characters
     * either side of the first match.
     */
    public ArrayList<SearchText> search(String query) {
        ArrayList<SearchText> hits = new ArrayList<>();
        // The query is trimmed and lower-cased with the root locale, so matching does not depend
        // on the device language; a blank query gives no hits, because the loop condition fails at
        // once.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < verticals.size() && !needle.isEmpty(); i++) {
            String text = verticals.get(i).text;
            // A vertical without text gets -1 and is skipped.
            int at = text == null ? -1 : text.toLowerCase(Locale.ROOT).indexOf(needle);
            if (at >= 0) {
                // Example: query "cat" found at 100 in a 300-character text gives end 103, so the
                // snippet covers characters 60 to 143 with 100 to 103 in bold.
                int end = at + needle.length();
                // Each part is HTML-escaped on its own, so only the added b tags are markup;
                // Math.max and Math.min keep the window inside the text near its ends.
                String snippet = TextUtils.htmlEncode(text.substring(Math.max(0, at - 40), at))
                        + "<b>" + TextUtils.htmlEncode(text.substring(at, end)) + "</b>"
                        + TextUtils.htmlEncode(text.substring(end, Math.min(text.length(), end + 40)));
                // The page string is the vertical's index plus one, so the first vertical is "1".
                hits.add(new SearchText(verticals.get(i).name, snippet, String.valueOf(i + 1)));
            }
        }
        return hits;
    }
}
