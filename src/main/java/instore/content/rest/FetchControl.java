package instore.content.rest;

import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

import java.util.Locale;

/**
 * Asks for the properties of one type to come with each node: in a locale, or else the request's;
 * resolving a property, with further controls for what it resolves to. Its string is its form as
 * a "fetch" query parameter: Type, Type@en_GB, Type.property, Type.property(Other,Another).
 */
public class FetchControl {

	private NodeTypeName typeName;

	private Locale locale;

	private PropertyName propertyName;

	private FetchControl[] controls;

	public FetchControl() {
	}

	public FetchControl(NodeTypeName typeName) {
		this(typeName, null, null, null);
	}

	public FetchControl(NodeTypeName typeName, Locale locale) {
		this(typeName, locale, null, null);
	}

	public FetchControl(NodeTypeName typeName, PropertyName propertyName) {
		this(typeName, null, propertyName, null);
	}

	public FetchControl(NodeTypeName typeName, Locale locale, PropertyName propertyName, FetchControl[] controls) {
		this.typeName = typeName;
		this.locale = locale;
		this.propertyName = propertyName;
		this.controls = controls;
	}

	public NodeTypeName getTypeName() {
		return typeName;
	}

	public void setTypeName(NodeTypeName typeName) {
		this.typeName = typeName;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public PropertyName getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(PropertyName propertyName) {
		this.propertyName = propertyName;
	}

	public FetchControl[] getControls() {
		return controls;
	}

	public void setControls(FetchControl[] controls) {
		this.controls = controls;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(typeName.toString());
		if (locale != null) {
			s.append('@').append(locale);
		}
		if (propertyName != null) {
			s.append('.').append(propertyName);
		}
		if (controls != null && controls.length > 0) {
			s.append('(');
			for (int i = 0; i < controls.length; i++) {
				s.append(i > 0 ? "," : "").append(controls[i]);
			}
			s.append(')');
		}
		return s.toString();
	}
}
