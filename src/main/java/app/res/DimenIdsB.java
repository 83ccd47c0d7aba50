/*
 * Three int constants named small, medium and large; callers inline them when compiling.
 */
package app.res;

public final class DimenIdsB {
    public final static int dimenSmall = 0x7f09008a;
    public final static int dimenMedium = 0x7f090103;
    public final static int dimenLarge = 0x7f090158;
}
