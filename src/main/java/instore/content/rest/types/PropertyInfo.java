/*
 * Name and value of one property; the name-only constructor leaves the value null until setValue
 * runs.
 */
package instore.content.rest.types;

import instore.content.Value;
import instore.content.name.PropertyName;

/**
 * One property and its value.
 */
public class PropertyInfo {

	private PropertyName name;

	private Value value;

	public PropertyInfo() {
	}

	public PropertyInfo(PropertyName name) {
		this.name = name;
	}

	public PropertyName getName() {
		return name;
	}

	public void setName(PropertyName name) {
		this.name = name;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}
}
