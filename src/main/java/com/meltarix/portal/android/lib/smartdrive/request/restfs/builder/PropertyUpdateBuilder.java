package com.meltarix.portal.android.lib.smartdrive.request.restfs.builder;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds a property update body grouped by namespace. For example, namespace "ns" with property
 * "p" set to "v" gives {"update":{"ns":{"p":"v"}}}.
 */
public class PropertyUpdateBuilder extends AbstractBodyBuilder {
    public static final String KEY_UPDATE = "update";

    public static final Parcelable.Creator<PropertyUpdateBuilder> CREATOR = new Parcelable.Creator<PropertyUpdateBuilder>() {
        @Override
        public PropertyUpdateBuilder createFromParcel(Parcel in) {
            return new PropertyUpdateBuilder(in);
        }

        @Override
        public PropertyUpdateBuilder[] newArray(int size) {
            return new PropertyUpdateBuilder[size];
        }
    };

    HashMap<String, Map<String, String>> namespacePropertyMap = new HashMap<String, Map<String, String>>();


    public PropertyUpdateBuilder() {
        // Do nothing
    }

    public PropertyUpdateBuilder(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Keeps the passed map itself, so later changes on either side are shared.
     */
    public PropertyUpdateBuilder(
        HashMap<String, Map<String, String>> namespacePropertyMap) {
        this.namespacePropertyMap = namespacePropertyMap;
    }

    /**
     * Rebuilds the object from the passed parcel object.
     *
     * @param in
     * The parcel object that is received over the IPC.
     */
    public void readFromParcel(Parcel in) {
        // Relies on the map and its inner maps being Serializable. setPropertyTo only ever adds
        // HashMaps.
        namespacePropertyMap = (HashMap<String, Map<String, String>>) in.readSerializable();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Map<String, String>> getNamespacePropertyMapping() {
        return namespacePropertyMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(namespacePropertyMap);
    }

    /**
     * Adds a property and its value to be added to the current property update objects. If the
     * supplied property was already set in the namespace, its value will be overridden with the
     * provided value parameter.
     * @param namespace The namespace destination of this property.
     * @param property The name/key of the property.
     * @param value The value of the property that is going to set.
     */
    public void setPropertyTo(String namespace, String property, String value) {
        if (!namespacePropertyMap.containsKey(namespace)) {
            namespacePropertyMap.put(namespace, new HashMap<String, String>());
        }
        Map<String, String> propertiesInNamespace = namespacePropertyMap.get(namespace);
        propertiesInNamespace.put(property, value);
    }

    /**
     * Retrieves the value of a property that was previously set.
     * @param namespace The namespaces of the property.
     * @param propertyName The name/key of the property.
     * @return The value of the property or null if the property was not set in the supplied
     * namespace before.
     */
    public String getProperty(String namespace, String propertyName) {
        Map<String, String> propertiesInNamespace = namespacePropertyMap.get(namespace);
        return propertiesInNamespace == null ? null : propertiesInNamespace.get(propertyName);
    }


    /***
     * Builds a JSON property update object out of the properties that were added previously.
     * @return Returns a ContainerNode representing the outgoing request.
     */
    @Override
    public ContainerNode build() throws JSONException {
        // With no properties set, the result is still {"update":{}}.
        ObjectNode updates = new ObjectNode(JsonNodeFactory.instance);
        for (String namespace : namespacePropertyMap.keySet()) {
            ObjectNode namespaceObj = new ObjectNode(JsonNodeFactory.instance);
            for (String propertyName : namespacePropertyMap.get(namespace).keySet()) {
                namespaceObj.put(propertyName, namespacePropertyMap.get(namespace).get(propertyName));
            }
            updates.put(namespace, namespaceObj);
        }
        ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        result.put(KEY_UPDATE, updates);
        return result;
    }

    /**
     * Counts properties across all namespaces. For example, two in one namespace and one in
     * another give 3. An empty namespace adds 0.
     */
    @Override
    public int getExpectedResultPartsCount() {
        int result = 0;
        for (String namespace : namespacePropertyMap.keySet()) {
            result += namespacePropertyMap.get(namespace).keySet().size();
        }
        return result;
    }
}
