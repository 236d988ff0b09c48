package instore.content.version;

/**
 * A stored version of a node.
 */
public interface NodeVersion {
}
