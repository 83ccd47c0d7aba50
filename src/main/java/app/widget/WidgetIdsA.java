/*
 * Holds one compile-time int constant, inlined into any code that reads it.
 */
package app.widget;

public final class WidgetIdsA {
    public final static int widgetDefault = 0x7f090153;
}
