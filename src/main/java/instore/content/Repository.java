/*
 * Gives the entry points to a node tree: the root, a node by path or id, and queries rooted at a
 * path under a main alias. The session id, login and logout, and the working locale are held
 * alongside them.
 */
package instore.content;

import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.NodeTypeNameFormatException;
import instore.content.query.NodeQuery;
import instore.content.types.ContentType;

import java.util.Locale;

/**
 * A tree of typed nodes, reached by path, with a session and a working locale.
 */
public interface Repository {

	Locale getWorkingLocale();

	void setWorkingLocale(Locale workingLocale) throws RepositoryException;

	Node getRootNode();

	Node getNode(NodePath path);

	Node getNode(Long id);

	ContentType getContentType(NodeTypeName name) throws NodeTypeNameFormatException;

	NodeQuery createQuery(NodePath under, String mainAlias);

	ContentUser getContentUser(String username);

	/**
	 * The returned string is a session value, and setSessionId lets an existing session id be set
	 * directly.
	 */
	String login(String username, String password);

	void logout();

	String getSessionId();

	void setSessionId(String sessionId);
}
