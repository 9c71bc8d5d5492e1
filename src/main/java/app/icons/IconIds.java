/*
 * Two compile-time int constants, which Java copies into any class that reads them.
 */
package app.icons;

// Drawable resource ids.
public final class IconIds {
    public static final int firstIcon = 2131231035;
    public static final int secondIcon = 2131231134;
}
