package instore.content.rest.types;

import instore.content.name.NodeTypeName;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The properties of one type of a node. Its JSON names its class, so a map of them reads back
 * into the same subclasses.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class AbstractPropertiesInfo {

	private NodeTypeName typeName;

	public NodeTypeName getTypeName() {
		return typeName;
	}

	public void setTypeName(NodeTypeName typeName) {
		this.typeName = typeName;
	}
}
