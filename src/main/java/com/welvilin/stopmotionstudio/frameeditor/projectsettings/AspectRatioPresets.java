/*
 * Holds the aspect-ratio presets as width-to-height values keyed by display name, together with a
 * fixed array giving the order in which those names are listed.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import java.util.HashMap;
import java.util.Map;

public class AspectRatioPresets {

    /**
     * The vertical presets store 9/16 = 0.5625, the inverse of the wide value 16/9 ≈ 1.778.
     */
    private final Map<String, Double> ratiosByName = new HashMap<String, Double>() {{
        final double ratioWide = 16.0 / 9.0;
        final double ratioMobileVertical = 9.0 / 16.0;

        put("Default", ratioWide);
        put("Youtube", ratioWide);

        put("TikTok", ratioMobileVertical);
        put("Instagram", ratioMobileVertical);
        put("Snapchat", ratioMobileVertical);

        put("Cinema", 2.35);
        put("Widescreen", 1.85);

        put("9:16", ratioMobileVertical);
        put("4:5", 4.0 / 5.0);
        put("3:4", 3.0 / 4.0);
        put("16:9", ratioWide);
        put("2.39:1", 2.39);
        put("4:3", 4.0 / 3.0);
        put("1:1", 1.0);
    }};

    /**
     * Gives the display order. Every entry here is also a key in ratiosByName, so looking up any
     * of these names in the map returns a ratio rather than null.
     */
    private final String[] names = {"Default", "Youtube", "TikTok", "Instagram", "Snapchat", "Cinema", "Widescreen",
            "9:16", "4:5", "3:4", "16:9", "2.39:1", "4:3", "1:1"};

    public String[] getNames() {
        return names;
    }

    public Map<String, Double> getRatiosByName() {
        return ratiosByName;
    }

}
