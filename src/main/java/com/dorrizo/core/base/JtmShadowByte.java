/*
 * Holds a field's display attributes as two strings, a protection mode and a highlight colour,
 * which start empty and can be reset together.
 */
package com.dorrizo.core.base;

public class JtmShadowByte {
    public String protectOn;   // "p" or "h" or "" for none
    public String highlightColor;  // "r", "y", "g", "red", "yellow", "green" or "" for none

    public JtmShadowByte() {
        this.protectOn = "";
        this.highlightColor = "";
    }
    
    public void resetAll() {
        this.protectOn = "";
        this.highlightColor = "";        
    }
    
    public enum HighlightColor {
        NONE, RED, YELLOW, GREEN;
    }
    
    /**
     * Writes full colour words, whereas the setHighlightRed-style methods write single letters;
     * NONE leaves the field empty, and a null argument throws NullPointerException in the switch.
     */
    public void setHighlight( HighlightColor theHighlightColor ) {
        
        this.highlightColor = "";
        
        switch ( theHighlightColor ) {
            case RED:
                this.highlightColor = "red";
                break;
            case YELLOW:
                this.highlightColor = "yellow";
                break;
            case GREEN:
                this.highlightColor = "green";
                break;
        }
    }
    
    public void setHighlightRed() {
        this.highlightColor = "r";
    }

    public void setHighlightYellow() {
        this.highlightColor = "y";
    }

    public void setHighlightGreen() {
        this.highlightColor = "g";
    }

    /**
     * Protected and hidden share protectOn, so whichever is called last wins.
     */
    public void setProtectOn() {
        this.protectOn = "p";
    }
    
    public void setHiddenOn() {
        this.protectOn = "h";
    }
}
