package instore.content.rest.types;

import instore.content.name.NodePath;

/**
 * Points at a node by its path.
 */
public interface Reference {

	NodePath getPath();
}
