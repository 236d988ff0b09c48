package instore.content.query;

import instore.content.ValueElement;

import java.util.List;

/**
 * The rows of an executed query, read a page at a time.
 */
public interface NodeResults<T> {

	int getRowCount();

	List<T> getRows(int startRow, int maxRows);

	NodeResults<T> setParameter(String paramName, ValueElement value);
}
