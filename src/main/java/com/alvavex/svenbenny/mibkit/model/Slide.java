/*
 * A plain holder of one slide; the parser sets height to the issue height when issue.xml gives
 * none.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of a vertical: its height in pixels, its background and its blocks.
 */
public class Slide {
    public String name;
    public int height;
    public int backgroundColor;
    public List<Block> blocks = new ArrayList<>();
}
