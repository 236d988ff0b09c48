/*
 * Assembles a NodeQueryInfo through fluent builder chains and sends it to the server as a
 * descendant query. A chain can start with fetch(...). Its stages share one list of fetch controls
 * and add each pending control only when the chain moves on. It then continues through under(...)
 * into Builder, which owns the query info. The chain can also start with under(...) directly, and
 * the join, condition and order builders all write into the same info through the Builder they
 * hold. ClientQuery wraps that info with the node resource for its path, and executeNodes posts it
 * as JSON to that node's ".descendants" resource and turns the created location into results.
 */
package instore.content.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import instore.content.Node;
import instore.content.Properties;
import instore.content.RepositoryException;
import instore.content.ValueElement;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;
import instore.content.query.Condition;
import instore.content.query.GroupCondition;
import instore.content.query.NodeQuery;
import instore.content.query.NodeResults;
import instore.content.query.Order;
import instore.content.query.PropertyJoin;
import instore.content.query.PropertyOrder;
import instore.content.query.PropertyQueryElementBuilder;
import instore.content.query.PropertySelect;
import instore.content.rest.FetchControl;
import instore.content.rest.types.NodeQueryInfo;
import instore.content.types.ContentType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class ClientQuery implements NodeQuery {

    /**
     * Implemented by the three stage builders that hold a pending control; build() only turns that
     * pending state into a FetchControl and records nothing.
     */
    public static interface FetchControlBuilder {
        FetchControl build();
    }

    /**
     * Owns the list of finished controls that every fetch stage of one chain appends to. It has no
     * pending control, so a FetchControl given to fetch() is added at once, and under() passes
     * this list to the new Builder.
     */
    public static class FetchControlsBuilder {
        private List<FetchControl> controls = new ArrayList<FetchControl>();
        /**
         * Package-private; a chain gets one from ClientQuery.fetch(FetchControl) or from a
         * FetchBuilder created without one.
         */
        FetchControlsBuilder() {}
        void add(FetchControl control) {
            controls.add(control);
        }
        List<FetchControl> list() {
            return controls;
        }
        public FetchControlsBuilder fetch(FetchControl control) {
            controls.add(control);
            return this;
        }
        /**
         * The type becomes the pending control of a new FetchBuilder over this list and is added
         * only when that builder moves on.
         */
        public FetchBuilder fetch(NodeTypeName typeName) {
            return new FetchBuilder(this, typeName);
        }
        public FetchBuilder fetch(Class<? extends Properties> cls) {
            return fetch(Properties.typeName(cls));
        }
        public Builder under(NodePath path) {
            return new Builder(controls, path);
        }
        public Builder under(String path) {
            return under(new NodePath(path));
        }
    }

    /**
     * Holds one pending control, a type with an optional locale. It is added to the shared list
     * only when the chain moves on, through fetch() of another type or control, or under().
     * build() has no side effects, so calling it does not add anything.
     */
    public static class FetchBuilder implements FetchControlBuilder {
        private final FetchControlsBuilder controls;
        /**
         * Mutable because moving on to another type reuses this same builder object;
         * ResolvingFetchBuilder and SubFetchBuilder also overwrite it and the locale directly.
         */
        private NodeTypeName typeName;
        /**
         * Null means no locale was given; it is reset with each new type so one type's locale does
         * not carry over to the next.
         */
        private Locale locale = null;
        @Override
        public FetchControl build() {
            return new FetchControl(typeName, locale);
        }
        FetchBuilder(Class<? extends Properties> cls) {
            this(Properties.typeName(cls));
        }
        /**
         * A chain started from a type gets a fresh, empty FetchControlsBuilder of its own.
         */
        FetchBuilder(NodeTypeName typeName) {
            this(new FetchControlsBuilder(), typeName);
        }
        FetchBuilder(FetchControlsBuilder controls, Class<? extends Properties> cls) {
            this(controls, Properties.typeName(cls));
        }
        FetchBuilder(FetchControlsBuilder controls, NodeTypeName typeName) {
            this.controls = controls;
            this.typeName = typeName;
        }
        public FetchBuilder fetch(Class<? extends Properties> cls) {
            return fetch(Properties.typeName(cls));
        }
        public FetchBuilder fetch(NodeTypeName typeName) {
            // Flushes the pending control before overwriting it. Example: fetch(A).in(fr).fetch(B)
            // adds the control for A with fr and leaves B pending with no locale.
            controls.add(build());
            this.typeName = typeName;
            this.locale = null;
            return this;
        }
        /**
         * Adds the pending control first and the given one after it, keeping call order, and
         * returns the list builder because nothing is left pending.
         */
        public FetchControlsBuilder fetch(FetchControl control) {
            controls.add(build());
            controls.add(control);
            return controls;
        }
        public FetchBuilder in(Locale locale) {
            this.locale = locale;
            return this;
        }
        /**
         * The resolving stage takes over this pending type: when it moves on, only its own control
         * is added, not this builder's plain one, and the locale set through in() is not part of
         * that control.
         */
        public ResolvingFetchBuilder resolve(PropertyName propertyName) {
            return new ResolvingFetchBuilder(this, propertyName);
        }
        public Builder under(NodePath path) {
            // The pending control must be added before the list goes to Builder, since no stage
            // adds to it after under().
            controls.add(build());
            return new Builder(controls.list(), path);
        }
        public Builder under(String path) {
            return under(new NodePath(path));
        }
    }

    /**
     * Builds a control that names a property to resolve for the parent FetchBuilder's pending
     * type, and works on the parent's fields so that moving on leaves the parent as the next
     * pending stage.
     */
    public static class ResolvingFetchBuilder implements FetchControlBuilder {
        private final FetchBuilder parent;
        private final PropertyName propertyName;
        @Override
        public FetchControl build() {
            return new FetchControl(parent.typeName, propertyName);
        }
        ResolvingFetchBuilder(FetchBuilder parent, PropertyName propertyName) {
            this.parent = parent;
            this.propertyName = propertyName;
        }
        public FetchBuilder fetch(Class<? extends Properties> cls) {
            return fetch(Properties.typeName(cls));
        }
        public FetchBuilder fetch(NodeTypeName typeName) {
            // Same flush-and-reuse step as FetchBuilder.fetch, done on the parent's state, with
            // this stage's control added in place of the parent's.
            parent.controls.add(build());
            parent.typeName = typeName;
            parent.locale = null;
            return parent;
        }
        /**
         * Starts a list of nested controls for the resolved property, beginning with the one given
         * here.
         */
        public SubFetchBuilder including(FetchControl ctrl) {
            return new SubFetchBuilder(this, ctrl);
        }
        public SubFetchBuilder including(NodeTypeName typeName) {
            return new SubFetchBuilder(this, new FetchControl(typeName));
        }
        public SubFetchBuilder including(Class<ContentType> cls) {
            return including(Properties.typeName(cls));
        }
        public Builder under(NodePath path) {
            parent.controls.add(build());
            return new Builder(parent.controls.list(), path);
        }
        public Builder under(String path) {
            return under(new NodePath(path));
        }
    }

    /**
     * Adds nested controls to a resolving control: build() combines the grandparent's pending
     * type, the resolved property name and the controls gathered by including() and and(). Its own
     * list is separate from the chain's shared list.
     */
    public static class SubFetchBuilder implements FetchControlBuilder {
        private final ResolvingFetchBuilder parent;
        private final List<FetchControl> controls = new ArrayList<FetchControl>();
        public SubFetchBuilder(ResolvingFetchBuilder parent,
                               FetchControl ctrl) {
            this.parent = parent;
            this.controls.add(ctrl);
        }
        @Override
        public FetchControl build() {
            // The nested controls are copied into a new array, so and() calls after build() do not
            // change a control already built.
            return new FetchControl
                (parent.parent.typeName,
                 null, parent.propertyName,
                 controls.toArray(new FetchControl[controls.size()]));
        }
        public SubFetchBuilder and(FetchControl ctrl) {
            controls.add(ctrl);
            return this;
        }
        public SubFetchBuilder and(NodeTypeName typeName) {
            controls.add(new FetchControl(typeName));
            return this;
        }
        public SubFetchBuilder and(Class<? extends Properties> cls) {
            return and(Properties.typeName(cls));
        }
        public FetchBuilder fetch(NodeTypeName typeName) {
            // Goes two levels up to the FetchBuilder, which holds the shared list and becomes the
            // next pending stage.
            parent.parent.controls.add(build());
            parent.parent.typeName = typeName;
            parent.parent.locale = null;
            return parent.parent;
        }
        public FetchBuilder fetch(Class<? extends Properties> cls) {
            return fetch(Properties.typeName(cls));
        }
        public Builder under(NodePath path) {
            // Adds the combined control as the last one before the list goes to Builder.
            parent.parent.controls.add(build());
            return new Builder(parent.parent.controls.list(), path);
        }
        public Builder under(String path) {
            return under(new NodePath(path));
        }
    }

    /**
     * Owns the NodeQueryInfo that every later builder in the chain writes into; the main alias
     * starts as "n" and can be changed with as().
     */
    public static class Builder {
        private final NodeQueryInfo info = new NodeQueryInfo();
        /**
         * Private, so a Builder comes only from ClientQuery.under(...) or from under() on a fetch
         * stage; this one starts with no fetch controls.
         */
        private Builder(NodePath path) {
            this(new ArrayList<FetchControl>() , path);
        }
        private Builder(List<FetchControl> controls, NodePath path) {
            info.setUnder(path);
            info.setMainAlias("n");
            info.setFetchControls(controls);
            // Joins, conditions and orders start as empty mutable lists because the sub-builders
            // add to them through the getters without null checks.
            info.setJoins(new ArrayList<PropertyJoin>());
            info.setConditions(new ArrayList<Condition>());
            info.setOrders(new ArrayList<PropertyOrder>());
        }
        public Builder as(String alias) {
            info.setMainAlias(alias);
            return this;
        }
        public JoinBuilder join(PropertyQueryElementBuilder element) {
            return new JoinBuilder(this, element);
        }
        public InverseJoinBuilder inverseJoin(PropertyQueryElementBuilder element) {
            return new InverseJoinBuilder(this, element);
        }
        public ConditionListBuilder where(Condition condition) {
            return new ConditionListBuilder(this, condition);
        }
        public OrderByBuilder orderBy(PropertyOrder order) {
            return new OrderByBuilder(this, order);
        }
        /**
         * Each call wraps the same info object, so two queries built from one Builder share joins,
         * conditions and orders.
         */
        public NodeQuery build(ClientRepository repository) {
            return new ClientQuery(repository, info);
        }
    }

    public static class InverseJoinBuilder {
        private final Builder query;
        private final PropertyQueryElementBuilder element;
        public InverseJoinBuilder(Builder query,
                                  PropertyQueryElementBuilder element) {
            this.query = query;
            this.element = element;
        }
        /**
         * The inverse join is recorded only when to() names the source alias; a chain dropped
         * before that adds nothing.
         */
        public Builder to(String srcAlias) {
            query.info.getJoins().add(element.inverseJoinTo(srcAlias));
            return query;
        }
    }

    public static class JoinBuilder {
        private final Builder query;
        private final PropertyQueryElementBuilder element;
        public JoinBuilder(Builder query,
                           PropertyQueryElementBuilder element) {
            this.query = query;
            this.element = element;
        }
        /**
         * The join is recorded only when as() names the target alias.
         */
        public Builder as(String trgAlias) {
            query.info.getJoins().add(element.joinAs(trgAlias));
            return query;
        }
    }

    public static class ConditionListBuilder {
        private final Builder query;
        ConditionListBuilder(Builder query, Condition first) {
            this.query = query;
            // The first condition is added at once, so where(c).build(...) already carries one
            // condition.
            query.info.getConditions().add(first);
        }
        /**
         * and() appends further top-level entries to the condition list, while or() folds the
         * first entry into an Any group.
         */
        public AndGroupBuilder and(Condition second) {
            return new AndGroupBuilder(query, second);
        }
        public OrGroupBuilder or(Condition second) {
            return new OrGroupBuilder(query, second);
        }
        public NodeQuery build(ClientRepository repository) {
            return query.build(repository);
        }
        public OrderByBuilder orderBy(PropertyOrder order) {
            return new OrderByBuilder(query, order);
        }
    }

    public static class AndGroupBuilder {
        private final Builder query;
        AndGroupBuilder(Builder query, Condition second) {
            this.query = query;
            // Each condition becomes its own entry in the top-level list; no group object is built
            // here.
            query.info.getConditions().add(second);
        }
        public AndGroupBuilder and(Condition condition) {
            query.info.getConditions().add(condition);
            return this;
        }
        public OrderByBuilder orderBy(PropertyOrder order) {
            return new OrderByBuilder(query, order);
        }
        public NodeQuery build(ClientRepository repository) {
            return query.build(repository);
        }
    }

    public static class OrGroupBuilder {
        private final Builder query;
        private final GroupCondition.Any group;
        OrGroupBuilder(Builder query, Condition second) {
            this.query = query;
            // Groups only the list's first entry. Example: where(a).or(b) turns [a] into [Any(a,
            // b)], and a further or(c) adds c to that same group, giving Any(a, b, c).
            Condition first = query.info.getConditions().get(0);
            // If the first entry is already an Any group, the new condition joins it instead of
            // nesting that group inside a new one.
            if (first instanceof GroupCondition.Any) {
                this.group = (GroupCondition.Any) first;
                group.add(second);
            } else {
                this.group = new GroupCondition.Any();
                group.add(first);
                group.add(second);
                // The group is stored in the list before later or() calls, which then change it in
                // place.
                query.info.getConditions().set(0, group);
            }
        }
        public OrGroupBuilder or(Condition condition) {
            group.add(condition);
            return this;
        }
        public OrderByBuilder orderBy(PropertyOrder order) {
            return new OrderByBuilder(query, order);
        }
        public NodeQuery build(ClientRepository repository) {
            return query.build(repository);
        }
    }

    public static class OrderByBuilder {
        private final Builder query;
        OrderByBuilder(Builder query, PropertyOrder order) {
            this.query = query;
            // Orders are appended in call order, the first from orderBy() and the rest from
            // then().
            query.info.getOrders().add(order);
        }
        public OrderByBuilder then(PropertyOrder order) {
            query.info.getOrders().add(order);
            return this;
        }
        public NodeQuery build(ClientRepository repository) {
            return query.build(repository);
        }
    }

    public static Builder under(String path) {
        return under(new NodePath(path));
    }

    /**
     * Starting point for a query without fetch controls.
     */
    public static Builder under(NodePath path) {
        return new Builder(path);
    }

    public static FetchControlsBuilder fetch(FetchControl control) {
        FetchControlsBuilder builder = new FetchControlsBuilder();
        // Uses the package-private add() because no pending control exists yet.
        builder.add(control);
        return builder;
    }

    public static FetchBuilder fetch(Class<? extends Properties> propertiesClass) {
        return new FetchBuilder(propertiesClass);
    }

    public static FetchBuilder fetch(NodeTypeName typeName) {
        return new FetchBuilder(typeName);
    }

    public static PropertyQueryElementBuilder property(String nodeAlias, String typeName, String propertyName) {
        return property(nodeAlias,
                        new NodeTypeName(typeName),
                        new PropertyName(propertyName));
    }

    public static PropertyQueryElementBuilder property(String nodeAlias, NodeTypeName typeName, PropertyName propertyName) {
        return new PropertyQueryElementBuilder(nodeAlias, typeName, propertyName);
    }

    private final ClientRepository repository;
    /**
     * Node resource for the query's path; executeNodes appends ".descendants" to it.
     */
    private final WebResource underResource;
    /**
     * Request body for executeNodes; the add methods below change it in place.
     */
    private final NodeQueryInfo info;

    /**
     * Used by ClientRepository.createQuery: starts from an info with no depth set, no fetch
     * controls and the resource the repository derived for the path.
     */
    ClientQuery(ClientRepository repository, WebResource underResource, NodePath underPath, String mainAlias) {
        this.repository = repository;
        this.underResource = underResource;
        info = new NodeQueryInfo();
        info.setUnder(underPath);
        info.setMainAlias(mainAlias);
        info.setJoins(new ArrayList<PropertyJoin>());
        info.setConditions(new ArrayList<Condition>());
        info.setOrders(new ArrayList<PropertyOrder>());
        info.setFetchControls(new ArrayList<FetchControl>());
    }

    /**
     * Used by Builder.build: the resource is derived from the info's own path, so it matches the
     * info's under value.
     */
    ClientQuery(ClientRepository repository, NodeQueryInfo info) {
        this.repository = repository;
        this.underResource = repository.getNodeResource(info.getUnder());
        this.info = info;
    }

    @Override
    public NodeQuery setDepth(int level) {
        // Stored on the info and sent with the next executeNodes.
        info.setDepth(level);
        return this;
    }

    @Override
    public NodeQuery joinPath(String aliasSrc, String pathTrg, String aliasTrg) {
        return this;
    }

    @Override
    public NodeQuery addSelect(PropertySelect select) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeQuery addJoin(PropertyJoin join) {
        info.getJoins().add(join);
        return this;
    }

    @Override
    public NodeQuery addCondition(Condition condition) {
        info.getConditions().add(condition);
        return this;
    }

    @Override
    public NodeQuery addOrder(Order<?> order) {
        // Only PropertyOrder instances can be added; any other Order fails here with
        // ClassCastException.
        info.getOrders().add((PropertyOrder)order);
        return this;
    }

    @Override
    public NodeResults<Node> executeNodes() {
        // The info is posted as the JSON body with start 0 and max -1 as query parameters and the
        // working locale as Content-Language; each call posts the current info again.
        WebResource queryResource = underResource.path(".descendants");
        ClientResponse response = queryResource
            .queryParam("start", Integer.toString(0))
            .queryParam("max", Integer.toString(-1))
            .accept(MediaType.APPLICATION_JSON_TYPE)
            .header("Content-Language", repository.getWorkingLocale())
            .type(MediaType.APPLICATION_JSON_TYPE)
            .post(ClientResponse.class, info);
        ClientResponse.Status status = response.getClientResponseStatus();
        switch (status) {
        case CREATED: {
            // The server reports the stored results by location; the response is closed since its
            // body is not read, and ClientNodeResults gets the repository and that URI.
            URI resultsLocation = response.getLocation();
            response.close();
            return new ClientNodeResults(repository, resultsLocation);
        }
        case INTERNAL_SERVER_ERROR:
            // The server's error text becomes the exception message; reading the entity consumes
            // the response.
            throw new RepositoryException(response.getEntity(String.class));
        default:
            // Any other status, including success codes other than 201, is closed and reported as
            // a RepositoryException.
            response.close();
            throw new RepositoryException("Unexcepted response status "+status);
        }
    }

    @Override
    public NodeResults<Map<String,ValueElement>> executeProperties() {
        throw new UnsupportedOperationException();
    }

}
