/*
 * Keeps data set parsers keyed by name, along with the order they were registered, so getHandlers
 * can return them in that order. Registering a second parser under a name already present is
 * ignored; name and description are labels the registry only stores.
 */
package app.sync.soap;

import java.util.Hashtable;
import java.util.Vector;

public class RecordRegistry {
    private final Hashtable handlers;
    private final Vector order;
    private String name;
    private String description;

    public RecordRegistry() {
        this.handlers = new Hashtable();
        this.order = new Vector();
    }

    public void addHandler(final DataSetParser dataSetParser) {
        // The first parser for a name wins: two parsers of unmapped types, both named "", leave
        // only the first.
        if (!this.handlers.containsKey(dataSetParser.getName())) {
            this.order.addElement(dataSetParser.getName());
            this.handlers.put(dataSetParser.getName(), dataSetParser);
        }
    }

    public String getName() {
        return this.name;
    }

    public DataSetParser getHandler(final String s) {
        return (DataSetParser)this.handlers.get(s);
    }

    public Vector getHandlers() {
        // A new Vector is built on each call, so callers changing it do not alter the registry.
        final Vector<DataSetParser> vector = new Vector<DataSetParser>();
        for (int i = this.order.size(), j = 0; j < i; ++j) {
            vector.addElement(this.getHandler((String)this.order.elementAt(j)));
        }
        return vector;
    }

    public String getDescription() {
        return this.description;
    }

    public void clear() {
        // Both collections are cleared together so order never names a missing handler.
        this.handlers.clear();
        this.order.removeAllElements();
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
