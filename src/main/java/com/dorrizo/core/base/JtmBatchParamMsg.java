/*
 * Parses a JSON object into a flat map of string keys to string values, where a nested object's
 * members become "outer.inner" keys. Callers then read and write entries by plain key or by a
 * (group, key) pair joined with a dot, and serialise the flat map back to JSON. populateFromString
 * must run first to load data; set and get work on whatever the map currently holds.
 */
package com.dorrizo.core.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Create a map of JSON String, and then be able to work with any Batch data Get
 * and Set
 *
 */
public class JtmBatchParamMsg {

    private final Map<String, String> batchData;
    private final Gson gson;
    private LinkedTreeMap<String, Object> gsonTree;
    /**
     * Used as the constant results of populateFromString: true for success, false for failure.
     */
    private boolean A_OK = true;
    private boolean FAILED = false;

    public JtmBatchParamMsg() {
        this.batchData = new HashMap<>();
        this.gson = new Gson();
    }

    public boolean populateFromString(String json) {
        // parse String in Json, and flatten to Key-Value pair
        this.batchData.clear();
        // The map was already cleared, so any failure below leaves it empty; Gson returns null for
        // a null or empty string, which is caught next.
        try {
            gsonTree = gson.fromJson(json, LinkedTreeMap.class);
        } catch (JsonSyntaxException ex) {
            return FAILED;
        }

        if (gsonTree == null) {
            return FAILED;
        }
        
        // Example: {"a":"x","s":{"n":2},"l":[1]} yields a -> x and s.n -> 2.0 (Gson reads numbers
        // as Double), while the top-level array l is dropped; null values become empty strings.
        for ( Map.Entry<String, Object> linkage : gsonTree.entrySet() ) {
            Object value = linkage.getValue();
            if ( linkage.getValue() instanceof LinkedTreeMap ) {   // indicating it is 2nd level, maybe > 2 ?
                
                LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)value;
                for ( Map.Entry<String, Object> entry : data.entrySet() ) {
                    // Second-level values are stored through toString, so a deeper object or array
                    // is kept as text such as {k=v} or [1.0, 2.0].
                    this.batchData.put( linkage.getKey() + "." + entry.getKey() , Objects.toString( entry.getValue(), "" ) );
                }
                
            } else {
                if ( value instanceof ArrayList ) {
                    // currently doesn't support more than two levels of JSON data. - minor todo
                } else {
                    this.batchData.put( linkage.getKey() , Objects.toString( value, "" ) );
                }
            }
        }
        return A_OK;
    }

    public String get(String itemName) {
        if (itemName == null) {
            return "";
        }
        if (this.batchData.containsKey( itemName )) {
            return this.batchData.get( itemName );
        }

        return "";
    }

    public String get(String linkageName, String itemName) {
        if (linkageName == null || itemName == null) {
            return "";
        }
        if (this.batchData.containsKey( linkageName + "." + itemName )) {
            return this.batchData.get( linkageName + "." + itemName );
        }

        return "";
    }

    public void set(String itemName, String storeValue) {
        if (itemName == null) {
            return;
        }
        if (storeValue == null) {
            storeValue = "";
        }

        this.batchData.put( itemName, storeValue );
    }

    public void set(String linkageName, String itemName, String storeValue) {
        if (linkageName == null || itemName == null) {
            return;
        }

        if (storeValue == null) {
            storeValue = "";
        }

        this.batchData.put( linkageName + "." + itemName, storeValue );
    }

    /**
     * Writes the flat map, so nesting is not restored: s.n comes out as "s.n":"2.0", and key order
     * follows the HashMap.
     */
    public String toJson() {
        return gson.toJson(this.batchData);
    }
 
    
}
