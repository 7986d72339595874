/*
 * Pairs a linkage-data map with a JSON string payload, and lets subclasses move a screen object
 * into and out of that payload using one Gson instance. screen2MsgPayload overwrites msgPayload
 * with the object's JSON, and msgPayload2Screen parses it back, giving null when the payload is
 * null, empty or malformed.
 */
package com.dorrizo.core.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JtmApplMsgDef {
    public JtmLinkageData jtmLinkageData;
    public String msgPayload;
    private final Gson gson;


    public JtmApplMsgDef( ) {
        this.jtmLinkageData = new JtmLinkageData();
        this.msgPayload = "";
        this.gson = new Gson();
    }

    
    protected <T> T msgPayload2Screen( Class<T> screenPojoClass ) {
        
        if ( this.msgPayload == null || "".equals( this.msgPayload ) ) {
            return null;
        }
         // convert msgPayload to screen Object
         
         try {
            return gson.fromJson( this.msgPayload, screenPojoClass );
         } catch ( JsonSyntaxException ex ) {
            // thrown for a syntactically malformed JSON string, or an invalid value
             return null;
         }
    }    
    
    
    protected <T> void screen2MsgPayload( Class<T> screen, T screenPojo ) {
        this.msgPayload = gson.toJson( screenPojo );
    }
    
    /**
     * Replaces each char above 127 with '%' and its uppercase hex code, so 'é' (0xE9) becomes %E9
     * and '€' (0x20AC) becomes %20AC; chars 0-127 pass through unchanged, and input must not be
     * null.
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
