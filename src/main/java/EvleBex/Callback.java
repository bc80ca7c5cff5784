/*
 * A one-method hook that receives a single value and may throw.
 */
package EvleBex;

/**
 * A callback given one object: a row, or the Boolean success of a finished read.
 */
public interface Callback {
    void call(Object value) throws Exception;
}
