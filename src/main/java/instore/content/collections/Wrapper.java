package instore.content.collections;

/**
 * Turns an S into a T.
 */
public interface Wrapper<S, T> {

	T wrap(S s);
}
