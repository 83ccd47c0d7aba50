/*
 * Holds a single compile-time integer constant named loginThemeId.
 */
package app.resources;

public final class AppStyles {
    public static final int loginThemeId = 2131820739;
}
