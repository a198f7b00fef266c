package oracle.upgrade.commons.dbinspector;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.helpers.Utilities;

/**
 * This is used to specify the target release for any DBInspector instance (can indeed be preupgrade/autoupgrade)
 */
public class ReleaseConstants {


    // The current specified version we are upgrading to:
    private final String  C_ORACLE_HIGH_VERSION_4_DOTS;
    private final String  C_ORACLE_HIGH_VERSION_3_DOTS;
    private final String  C_ORACLE_HIGH_VERSION_2_DOTS;
    private final String  C_ORACLE_HIGH_VERSION_1_DOT;
    private final String  C_ORACLE_HIGH_VERSION_0_DOTS;

    private final String  C_ORACLE_HIGH_VERSIONFULL;
    private final String  C_ORACLE_HIGH_MAJ;
    private final String  C_ORACLE_HIGH_RU;
    private final String  C_ORACLE_HIGH_RUR;
    private final String  C_ORACLE_HIGH_INC;
    private final String  C_ORACLE_HIGH_NEXT;

    // These are set automatically based upon the major release of the target version
    private final String  C_APEX_VERSION_4_DOTS;
    private final String  C_LTZ_CONTENT_VER;
    private final String  C_UPGRADABLE_VERSIONS;
    private final String  C_DEFAULT_PROCESSES;
    private final String  C_MINIMUM_COMPATIBLE;
    private final String  C_MAXIMUM_COMPATIBLE;
    private final String  C_MIN_OPEN_CURSORS;


    /**
     * Constructor
     * @param targetVersion The target version (from version property of config file)
     */
    public ReleaseConstants(String targetVersion) {


        String[] C_ORACLE_HIGH_VERSION = calculateOracleHighVersionFullArray(targetVersion);
        this.C_ORACLE_HIGH_MAJ  = C_ORACLE_HIGH_VERSION[0];
        this.C_ORACLE_HIGH_RU   = C_ORACLE_HIGH_VERSION[1];
        this.C_ORACLE_HIGH_RUR  = C_ORACLE_HIGH_VERSION[2];
        this.C_ORACLE_HIGH_INC  = C_ORACLE_HIGH_VERSION[3];
        this.C_ORACLE_HIGH_NEXT = C_ORACLE_HIGH_VERSION[4];

        this.C_ORACLE_HIGH_VERSIONFULL = C_ORACLE_HIGH_MAJ+"."+C_ORACLE_HIGH_RU+"."+C_ORACLE_HIGH_RUR+"."+C_ORACLE_HIGH_INC+"."+C_ORACLE_HIGH_NEXT;

        // This must run after the five parts are assigned, because calculateOracleHighVersion4
        // reads those fields.
        this.C_ORACLE_HIGH_VERSION_4_DOTS = calculateOracleHighVersion4();

        //Strip the last element, one at a time, until no more dots are there
        C_ORACLE_HIGH_VERSION_3_DOTS = C_ORACLE_HIGH_VERSION_4_DOTS.substring(0,C_ORACLE_HIGH_VERSION_4_DOTS.lastIndexOf("."));
        C_ORACLE_HIGH_VERSION_2_DOTS = C_ORACLE_HIGH_VERSION_3_DOTS.substring(0,C_ORACLE_HIGH_VERSION_3_DOTS.lastIndexOf("."));
        C_ORACLE_HIGH_VERSION_1_DOT  = C_ORACLE_HIGH_VERSION_2_DOTS.substring(0,C_ORACLE_HIGH_VERSION_2_DOTS.lastIndexOf("."));
        // With no dots left this is the major release alone, and it is the switch key for every
        // calculate method below.
        C_ORACLE_HIGH_VERSION_0_DOTS = C_ORACLE_HIGH_VERSION_1_DOT.substring(0,C_ORACLE_HIGH_VERSION_1_DOT.lastIndexOf("."));

        // These calls must stay after C_ORACLE_HIGH_VERSION_0_DOTS is set. A major not listed in a
        // switch yields an empty string, not an error.
        C_APEX_VERSION_4_DOTS = calculateAPEX();
        C_LTZ_CONTENT_VER = calculateLTZ();
        C_UPGRADABLE_VERSIONS = calculateUpgradeVersions();
        C_DEFAULT_PROCESSES = calculateDefaultProcesses();
        C_MINIMUM_COMPATIBLE = calculateMinimumCompatible();
        C_MAXIMUM_COMPATIBLE = calculateMaximumCompatible();
        C_MIN_OPEN_CURSORS = calculateMinOpenCursors();
    }//constructor


    /**
     * Map of all targetVersion related constants
     * @return Map of all targetVersion related constants
     */
    public Map<String,String> getReleaseConstants(){
        //These are the releases and constants that will be used to perform checks:
        Map<String, String> releaseConstants = new HashMap<>();

        // Keys are spelled exactly like the fields. A new map is built on every call, so a
        // caller's changes do not reach this object.
        releaseConstants.put("C_ORACLE_HIGH_VERSIONFULL",C_ORACLE_HIGH_VERSIONFULL);
        releaseConstants.put("C_ORACLE_HIGH_MAJ",C_ORACLE_HIGH_MAJ);
        releaseConstants.put("C_ORACLE_HIGH_RU",C_ORACLE_HIGH_RU);
        releaseConstants.put("C_ORACLE_HIGH_RUR",C_ORACLE_HIGH_RUR);
        releaseConstants.put("C_ORACLE_HIGH_INC",C_ORACLE_HIGH_INC);
        releaseConstants.put("C_ORACLE_HIGH_NEXT",C_ORACLE_HIGH_NEXT);

        releaseConstants.put("C_ORACLE_HIGH_VERSION_4_DOTS",C_ORACLE_HIGH_VERSION_4_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_3_DOTS",C_ORACLE_HIGH_VERSION_3_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_2_DOTS",C_ORACLE_HIGH_VERSION_2_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_1_DOT",C_ORACLE_HIGH_VERSION_1_DOT);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_0_DOTS",C_ORACLE_HIGH_VERSION_0_DOTS);

        releaseConstants.put("C_APEX_VERSION_4_DOTS",C_APEX_VERSION_4_DOTS);
        releaseConstants.put("C_LTZ_CONTENT_VER",C_LTZ_CONTENT_VER);
        releaseConstants.put("C_UPGRADABLE_VERSIONS",C_UPGRADABLE_VERSIONS);
        releaseConstants.put("C_DEFAULT_PROCESSES",C_DEFAULT_PROCESSES);
        releaseConstants.put("C_MINIMUM_COMPATIBLE",C_MINIMUM_COMPATIBLE);
        releaseConstants.put("C_MAXIMUM_COMPATIBLE",C_MAXIMUM_COMPATIBLE);
        releaseConstants.put("C_MIN_OPEN_CURSORS",C_MIN_OPEN_CURSORS);

        return releaseConstants;
    }//getReleaseConstants


    /**
     * Pads the targetVersion with ".0" up to four dots, then breaks it on the dots.
     * @param targetVersion The target version (from version property of config file)
     * @return targetVersion in array of dot elements
     */
    private String[] calculateOracleHighVersionFullArray(String targetVersion) {

        // If the target already has four or more dots, nothing is added. Padding ensures at least
        // five elements, so indexes 0 to 4 in the constructor are always present.
        int occurs = Utilities.occurs(targetVersion,'.');
        for(int i=occurs;i<4;i++) targetVersion += ".0";
        // split takes a regular expression, so the dot must be escaped.
        return targetVersion.split("\\.");

    }//calculateOracleHighVersionFullArray

    /**
     * based on the targetVersion, calculates the version with 4 dots
     * @return  based on the targetVersion, the version with 4 dots
     */
    private String calculateOracleHighVersion4() {
        // From release 18 on, only the major counts, e.g. "19.3" gives "19.0.0.0.0". Older targets
        // keep RU, RUR and INC, e.g. "12.2.0.1.0". A non-numeric major makes parseInt throw
        // NumberFormatException.
        if( Integer.parseInt(C_ORACLE_HIGH_MAJ) >= 18 ){
            return C_ORACLE_HIGH_MAJ+".0.0.0.0";
        }
        else {
            return C_ORACLE_HIGH_MAJ+"."+C_ORACLE_HIGH_RU+"."+C_ORACLE_HIGH_RUR+"."+C_ORACLE_HIGH_INC+".0";
        }
    }//calculateOracleHighVersion4



    /**
     * Keyed by major release only. 19 and 20 share the same APEX version.
     */
    private String calculateAPEX() {
        switch(C_ORACLE_HIGH_VERSION_0_DOTS){
            case "12":
                return "5.0.4.00.12";
            case "18":
                return "5.1.3.00.05";
            case "19":
                return "18.2.0.00.12";
            case "20":
                return "18.2.0.00.12";
            default:
                return "";
        }
    }//calculateAPEX

    private String calculateLTZ() {
        switch(C_ORACLE_HIGH_VERSION_0_DOTS){
            case "12":
                return "26";
            case "18":
                return "31";
            case "19":
                return "32";
            case "20":
                return "33";
            default:
                return "";
        }
    }//calculateLTZ

    /**
     * Returns a comma-separated list; entries from 18 on carry only the major.
     */
    private String calculateUpgradeVersions() {
        switch(C_ORACLE_HIGH_VERSION_0_DOTS){
            case "12":
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2";
            case "18":
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2,12.2.0.1";
            case "19":
                return "11.2.0.4,12.1.0.2,12.2.0.1,18";
            case "20":
                return "12.2.0.1,18,19";
            default:
                return "";
        }
    }//calculateUpgradeVersions

    /**
     * The same value is returned for every target.
     */
    private String calculateDefaultProcesses() {
        return "300";
    }//calculateDefaultProcesses

    private String calculateMinimumCompatible() {
        switch(C_ORACLE_HIGH_VERSION_0_DOTS){
            case "12":
                return "11.2.0";
            case "18":
                return "11.2.0";
            case "19":
                return "11.2.0";
            case "20":
                return "12.2.0";
            default:
                return "";
        }

    }//calculateMinimumCompatible

    private String calculateMaximumCompatible() {
        switch(C_ORACLE_HIGH_VERSION_0_DOTS){
            case "12":
                return "12.2.0";
            case "18":
                return "18.1.0";
            case "19":
                return "19.1.0";
            case "20":
                return "20.1.0";
            default:
                return "";
        }
    }//calculateMaximumCompatible

    /**
     * The same value is returned for every target.
     */
    private String calculateMinOpenCursors() {
        return "150";
    }//calculateMinOpenCursors

}//ReleaseConstants
