package com.platform.perf.commons.datasourcetools.xml;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners that an entry of an XML file was added (1) or removed (2).
 */
public class XMLChangeBroadcaster {
    /**
     * With copy-on-write, a listener may add another listener during a fire without a
     * ConcurrentModificationException. The running loop keeps the list as it was when the loop
     * started.
     */
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * @param name the entry changed
     * @param change 1 added, 2 removed
     * @param type the kind of entry
     */
    protected void fireChange(String name, int change, int type) {
        // The property name is the type as text. For example, fireChange("ReportDB", 1, 3) gives
        // property "3", old value null and new value "ReportDB". A change code other than 1 or 2
        // sends both values null.
        PropertyChangeEvent event = new PropertyChangeEvent(this, String.valueOf(type), change == 2 ? name : null, change == 1 ? name : null);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }
}
