/*
 * Single-method callback that receives one value of type T.
 */
package app.callback;

public interface ValueSetter<T> {
    void setValue(T value);
}
