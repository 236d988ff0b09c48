package instore.content.query;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * What a row of a query must meet. Its JSON names its class, so a list of conditions reads back
 * into the same subclasses.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Condition {
}
