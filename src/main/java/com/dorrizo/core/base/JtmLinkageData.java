/*
 * Holds linkage data as a flat map of string keys to string values, filled by parsing a JSON
 * object in which each nested object's members become "outer.inner" keys. Values are read and
 * written either by a plain key or by a (screen, item) pair joined with a dot, and toJson writes
 * the flat map back out. populate fails silently: malformed, null or empty input just leaves the
 * map empty.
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
 * Create a map of JSON String, and then be able to work with linkage data for 
 * Get and Set
 * 
 *
 */
public class JtmLinkageData {

    private final Map<String, String> linkageData;
    private final Gson gson;
    private LinkedTreeMap<String, Object> gsonTree;

    public JtmLinkageData() {
        this.linkageData = new HashMap<>();
        this.gson = new Gson();
    }

    public void populate(String json) {
        // parse String in Json, and flatten to Key-Value pair
        this.linkageData.clear();
        // The map was cleared first, so after a parse failure every get returns an empty string.
        try {
            gsonTree = gson.fromJson(json, LinkedTreeMap.class);
        } catch (JsonSyntaxException ex) {
            return;
        }

        if (gsonTree == null) {
            return;
        }
        
        // Top-level scalars keep their key, one nested object level is flattened with a dot, and
        // top-level arrays are skipped; numbers come back as Double text, so 3 becomes "3.0".
        for ( Map.Entry<String, Object> linkage : gsonTree.entrySet() ) {
            Object value = linkage.getValue();
            if ( linkage.getValue() instanceof LinkedTreeMap ) {   // indicating it is 2nd level, maybe > 2 ?
                
                LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)value;
                for ( Map.Entry<String, Object> entry : data.entrySet() ) {
                    this.linkageData.put( linkage.getKey() + "." + entry.getKey() , Objects.toString( entry.getValue(), "" ) );
                }
                
            } else {
                if ( value instanceof ArrayList ) {
                    // currently doesn't support more than two levels of JSON data. - minor todo
                } else {
                    this.linkageData.put( linkage.getKey() , Objects.toString( value, "" ) );
                }
            }
        }        
    }

    public String get(String itemName) {
        if (itemName == null) {
            return "";
        }        
        if ( this.linkageData.containsKey(itemName)) {
            return this.linkageData.get(itemName);
        }

        return "";
    }

    public String get(String screenName, String itemName) {
        if (screenName == null || itemName == null) {
            return "";
        }        
        // set("s","i",v) and set("s.i",v) write the same entry, so either get form finds it.
        if ( this.linkageData.containsKey( screenName + "." + itemName)) {
            return this.linkageData.get( screenName + "." + itemName);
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
        
        this.linkageData.put(itemName, storeValue);
    }

    public void set(String screenName, String itemName, String storeValue) {
        if (screenName == null || itemName == null) {
            return;
        }
                
        if (storeValue == null) {
            storeValue = "";
        }
        
        this.linkageData.put(screenName + "." + itemName, storeValue);        
    }    
    
    /**
     * Output stays flat, e.g. {"s.i":"v"}, so passing it back to populate keeps "s.i" as a single
     * top-level key.
     */
    public String toJson() {
        return gson.toJson( this.linkageData );
    } 
    
    
}
