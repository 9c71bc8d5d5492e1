/*
 * Three compile-time int constants; Java inlines them into callers, so changing one means
 * recompiling those callers.
 */
package app.graphics;

// Drawable resource ids.
public final class GraphicIds {
    public static final int firstGraphic = 2131230893;
    public static final int secondGraphic = 2131231069;
    public static final int thirdGraphic = 2131231152;
}
