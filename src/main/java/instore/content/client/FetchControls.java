/*
 * Collects a list of fetch controls through a fluent builder and hands them out as an array.
 * Callers start with configure(), which empties the shared list, then chain fetch calls that each
 * append one FetchControl. The package then reads the result through toArray().
 */
package instore.content.client;

import instore.content.Properties;
import instore.content.name.NodeTypeName;
import instore.content.rest.FetchControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchControls {

    protected FetchControls() {}

    public Builder configure() {
        // Clearing here makes each configure() start afresh, but a Builder obtained earlier still
        // appends to this same list.
        controls.clear();
        return new Builder() {

            @Override
            public Builder fetch(NodeTypeName typeName) {
                controls.add(new FetchControl(typeName));
                return this;
            }

            @Override
            public Builder fetch(Class<? extends Properties> cls) {
                // The Class overloads convert the class to its node type name and delegate, so
                // both forms add identical controls.
                return fetch(Properties.typeName(cls));
            }

            @Override
            public Builder fetch(NodeTypeName typeName, Locale locale) {
                controls.add(new FetchControl(typeName, locale));
                return this;
            }

            @Override
            public Builder fetch(Class<? extends Properties> cls, Locale locale) {
                return fetch(Properties.typeName(cls), locale);
            }
        };
    }

    FetchControl[] toArray() {
        int size = controls.size();
        return (size > 0) ? controls.toArray(new FetchControl[controls.size()]) : new FetchControl[0];
    }

    public interface Builder {

        public Builder fetch(NodeTypeName typeName);
        public Builder fetch(Class<? extends Properties> cls);
        public Builder fetch(NodeTypeName typeName, Locale locale);
        public Builder fetch(Class<? extends Properties> cls, Locale locale);
    }

    private final List<FetchControl> controls = new ArrayList<>();
}
