/*
 * Holds int arrays of identifiers alongside small int positions for selecting entries from such
 * arrays. Everything is static and final, so no instance, shared mutable field or call order is
 * involved.
 */
package app.res;

public final class ViewStyleable {
    /**
     * Positions 0 to 2 fit only arrays with at least three entries: attrsGroupA through
     * attrsGroupD qualify, attrsGroupH and attrsGroupL do not.
     */
    public final static int indexFirst = 0;
    public final static int indexSecond = 1;
    public final static int indexThird = 2;
    public final static int indexAlpha = 0;
    public final static int indexBeta = 1;
    public final static int[] attrsGroupA = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f040029, 0x7f040128 };
    public final static int[] attrsGroupB = { 0x7f0400f0, 0x7f0400f1, 0x7f0400f2,
                                              0x7f0400f3, 0x7f0400f4, 0x7f0400f5,
                                              0x7f0400f6 };
    public final static int[] attrsGroupC = { 0x01010532, 0x01010533, 0x0101053f,
                                              0x0101056f, 0x01010570, 0x7f0400ee,
                                              0x7f0400f7, 0x7f0400f8, 0x7f0400f9,
                                              0x7f04022c };
    public final static int[] attrsGroupD = { 0x01010003, 0x010100d0, 0x010100d1 };
    /**
     * Equals attrsGroupD with its middle entry removed, so 0x010100d1 sits at position 1 here but
     * position 2 there.
     */
    public final static int[] attrsGroupH = { 0x01010003, 0x010100d1 };
    public final static int[] attrsGroupK = { 0x0101019d, 0x0101019e, 0x010101a1,
                                              0x010101a2, 0x010101a3, 0x010101a4,
                                              0x01010201, 0x0101020b, 0x01010510,
                                              0x01010511, 0x01010512, 0x01010513 };
    public final static int[] attrsGroupL = { 0x010101a5, 0x01010514 };
}
