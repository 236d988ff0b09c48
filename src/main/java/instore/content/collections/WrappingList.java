package instore.content.collections;

import java.util.AbstractList;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * A read-only view of a list that wraps each element as it is read. It serves as a List and as a
 * Set of distinct elements.
 */
public class WrappingList<S, T> extends AbstractList<T> implements Set<T> {

	private final List<S> list;

	private final Wrapper<S, T> wrapper;

	public WrappingList(List<S> list, Wrapper<S, T> wrapper) {
		this.list = list;
		this.wrapper = wrapper;
	}

	@Override
	public T get(int index) {
		return wrapper.wrap(list.get(index));
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Spliterator<T> spliterator() {
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}
}
