/*
 * Data record for one card; all fields are public and unset until filled, so iconResource starts
 * at 0 and the rest at null.
 */
package template;

/**
 * One card of the explorer's template, manual, learn and tip grids.
 */
public class TemplateInfo {
    public String title;
    public String text;
    public String imageName;
    public String action;
    public String movieURL;
    public int iconResource;
    public String color;
}
