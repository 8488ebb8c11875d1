/*
 * A plain holder for one vertical, filled by IssueParser, with slides in issue.xml order; when
 * issue.xml gives no id, the parser sets id to key.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical of an issue: a column of slides, whose files are in &lt;issue&gt;/verticals/&lt;key&gt;.
 * id names the same folder as key (the scrubber reads thumbnails by id).
 */
public class VerticalListElement {
    public String key;
    public String id;
    public String name;
    /** Key of the overlay drawn on this vertical's thumbnail, or null. */
    public String overlayKey;
    /** The vertical's text, for searching the issue. */
    public String text;
    public List<Slide> slides = new ArrayList<>();
}
