package instore.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values of one property, each element as a string.
 */
public class Value {

	private List<String> elements = new ArrayList<String>();

	public Value() {
	}

	public Value(String... elements) {
		this.elements.addAll(Arrays.asList(elements));
	}

	public List<String> getElements() {
		return elements;
	}

	public void setElements(List<String> elements) {
		this.elements = elements;
	}
}
