/*
 * Converts between JSON strings and Java objects with one Gson instance. jsonMsgString2ObjectClass
 * parses a message into a given class, returning null for null, empty or malformed input, and
 * screen2MsgPayload serialises an object and returns the JSON with every char above 127 escaped.
 */
package com.dorrizo.core.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JtmMsgTransformation {
    private final Gson gson;

    public JtmMsgTransformation() {
        this.gson = new Gson();
    }
    
    protected <T> T jsonMsgString2ObjectClass( String jsonMsg, Class<T> theApplClass ) {
        
        if ( jsonMsg == null || "".equals( jsonMsg ) ) {
            return null;
        }
         // convert the JSON message to a Java pojo Object
         
         try {
            return gson.fromJson( jsonMsg, theApplClass );
         } catch ( JsonSyntaxException ex ) {
            // thrown for a syntactically malformed JSON string, or an invalid value
            return null;
         }
    }    

    protected <T> String screen2MsgPayload( Class<T> screen, T screenPojo ) {
        return escapeSpecialChar( gson.toJson( screenPojo ) );
    }
    
    /**
     * Each char above 127 becomes '%' plus its uppercase hex code, so 'ü' (0xFC) gives %FC; chars
     * 0-127 pass through unchanged, and null input is not allowed.
     */
    protected String escapeSpecialChar( String input ) {
        if ( "".equals( input ) ) {
            return "";
        }
        
        StringBuilder out = new StringBuilder( Math.max( 16, input.length() ) );
        for (int i = 0; i < input.length(); ++i ) {
            char c = input.charAt( i );
            if ( c<=127 ) {
               out.append( c ); 
            } else {
                out.append( "%" );
                out.append( String.format( "%2X", (int)c ) );
            }
        };
        return out.toString();
    }    
}
