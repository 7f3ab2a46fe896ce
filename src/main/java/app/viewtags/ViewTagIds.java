/*
 * Integer keys for View.setTag: one for the holder, one for the flag.
 */
package app.viewtags;

public abstract class ViewTagIds {

    public static final int flagTagId = 2131231252;
    public static final int holderTagId = 2131231392;

}
