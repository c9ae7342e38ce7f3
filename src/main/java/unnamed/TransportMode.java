/*
 * Lists transport modes, each with a fixed integer code and a display label, so that HOVER shows
 * as "Visiting".
 */
package unnamed;

public enum TransportMode {
    HOVER(0), 
    WALKING(1), 
    BIKING(2), 
    DRIVING(3), 
    FLYING(4);
    
    private int code;
    
    private TransportMode(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
    
    /**
     * Labels are chosen by code, not by constant, so a code outside 0 to 4 yields an empty label.
     */
    public String toString() {
        switch (code) {
            case 0:
                return "Visiting";
                
            case 1:
                return "Walking";
                
            case 2:
                return "Biking";
                
            case 3:
                return "Driving";
                
            case 4:
                return "Flying";
                
            default:
                return "";
        }
    }
}
