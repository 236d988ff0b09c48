/*
 * Declares a handle on one node. Through it a caller can navigate (parent, children as a set or a
 * page, trail, relative lookup), create child nodes and manage the node's types. It also reaches
 * each type's properties in a locale, either as a PropertyMap or as a typed Properties view. Most
 * type operations come in pairs, taking either a NodeTypeName or a Properties subclass, which
 * stands for the type named by its simple class name.
 */
package instore.content;

import instore.content.name.NodeName;
import instore.content.name.NodeNameFormatException;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.NodeTypeNameFormatException;
import instore.content.query.NodeQuery;
import instore.content.version.NodeVersion;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One node of a Repository: its place in the tree, its primary and secondary types, and the
 * properties of each type per locale.
 */
public interface Node {

	Repository getRepository();

	Long getId();

	NodeName getName();

	NodePath getPath();

	String getTreeNumber();

	NodeTypeName getPrimaryType();

	NodeTypeName[] getSecondaryTypes();

	int getDepth();

	int getIndex();

	Node getRootNode();

	Set<Node> getNodes();

	/**
	 * Children are returned as a page: start is the first child's index and max is the page size.
	 */
	List<Node> getNodes(int start, int max);

	int getNumberOfNodes();

	Node getParent();

	List<Node> getTrail();

	Node getNode(String relativePath);

	/**
	 * secondaryTypes may be null, as when a node is made with only a primary type.
	 */
	Node createNode(NodeName name, NodeTypeName primaryType, NodeTypeName[] secondaryTypes)
			throws NodeAlreadyExistsException, NoSuchTypeException;

	@SuppressWarnings("unchecked")
	Node createNode(NodeName name, Class<? extends Properties> primaryType, Class<? extends Properties>... secondaryTypes)
			throws NodeAlreadyExistsException, NoSuchTypeException;

	/**
	 * Adding a type returns the new type's property map, so values can be set and then saved on
	 * it.
	 */
	PropertyMap addType(NodeTypeName typeName);

	<T extends Properties> T addType(Class<T> nodeTypeClass);

	boolean removeType(NodeTypeName typeName);

	<T extends Properties> boolean removeType(Class<T> nodeTypeClass);

	boolean promoteType(NodeTypeName typeName) throws NodeTypeNameFormatException;

	<T extends Properties> boolean promoteType(Class<T> nodeTypeClass);

	boolean hasType(NodeTypeName typeName) throws NodeTypeNameFormatException;

	<T extends Properties> boolean hasType(Class<T> nodeTypeClass);

	/**
	 * Each type keeps its properties per locale, so the same type in two locales gives two maps.
	 */
	PropertyMap getProperties(NodeTypeName typeName, Locale locale) throws NodeTypeNameFormatException;

	<T extends Properties> T getProperties(Class<T> nodeTypeClass, Locale locale);

	<T extends Properties> T as(Class<T> nodeTypeClass);

	Properties as(NodeTypeName type, Locale locale);

	Properties as(NodeTypeName type);

	/**
	 * The locale is the only argument and no type is named; the title values read and written
	 * through this map are saved by calling save on it.
	 */
	PropertyMap getContent(Locale locale);

	void renumber(int wordSize);

	void delete() throws IOException;

	void reindex();

	NodeQuery createQuery(String alias);

	Collection<NodeVersion> getVersions();

	NodeVersion createVersion(String action, Locale locale);

	void rename(NodeName newName) throws NodeNameFormatException, NodeAlreadyExistsException;

	void moveBefore(NodePath parentPath, NodeName nextName);

	void release(Locale... locales);
}
