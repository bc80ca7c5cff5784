package EvleBex;

/**
 * A callback given one object: a row, or the Boolean success of a finished read.
 */
public interface rb {
    void a(Object value) throws Exception;
}
