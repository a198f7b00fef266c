/*
 * Lists database editions, each with a display name and a short prefix, and both values are fixed
 * per constant.
 */
package oracle.upgrade.commons.pojos;

/** Existing DB Editions */
public enum DbEdition {

    EE ("Enterprise Edition","EE"), 
    SE("Standard Edition","SE"), 
    XE("Express Edition","XE"), 
    PO("Personal Edition","PO"),
    /**
     * The two CORE prefixes contain a space, unlike the four two-letter prefixes above.
     */
    CORE_EE ("CORE Enterprise Edition","CORE EE"),
    CORE_SE ("CORE Standard Edition","CORE SE");

    private final String val;
    private final String prefix;


    private  DbEdition(String val, String prefix) {
        this.val = val;
        this.prefix = prefix;
    }


    public String getVal() {
        return val;
    }


    public String getPrefix() {
        return prefix;
    }
}
