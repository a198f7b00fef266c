package oracle.upgrade.commons.pojos;

import java.util.Map;

/**
 * An initialization parameter of the database and what the target release says about it.
 */
public final class Parameter {

    private final String name;
    private final String value;
    private final String type;
    private final boolean isDefault;
    private final boolean isSpecified;
    private final boolean isDeprecated;
    private final boolean isObsoleted;
    private final boolean isRenamed;
    private final String renamedToName;
    private final long minValue;
    private final Map<String, String> newValue;

    /**
     * @param name          parameter name
     * @param value         current value, may be null
     * @param type          v$parameter type code, e.g. "3" (integer) or "6" (big integer)
     * @param isDefault     the value is the default one
     * @param isSpecified   the parameter is set in the parameter file
     * @param isDeprecated  deprecated in the target release
     * @param isObsoleted   obsolete in the target release
     * @param isRenamed     renamed in the target release
     * @param renamedToName new name when renamed
     * @param minValue      minimum value required by the target release
     * @param newValue      old value to the value it must take in the target release
     */
    public Parameter(String name, String value, String type, boolean isDefault, boolean isSpecified,
                     boolean isDeprecated, boolean isObsoleted, boolean isRenamed, String renamedToName,
                     long minValue, Map<String, String> newValue) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.isDefault = isDefault;
        this.isSpecified = isSpecified;
        this.isDeprecated = isDeprecated;
        this.isObsoleted = isObsoleted;
        this.isRenamed = isRenamed;
        this.renamedToName = renamedToName;
        this.minValue = minValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSpecified() {
        return isSpecified;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public boolean isObsoleted() {
        return isObsoleted;
    }

    public boolean isRenamed() {
        return isRenamed;
    }

    public String getRenamedToName() {
        return renamedToName;
    }

    public long getMinValue() {
        return minValue;
    }

    public Map<String, String> getNewValue() {
        return newValue;
    }

    /**
     * True when the target release maps some old value of this parameter to a new one.
     */
    public boolean hasNewValues() {
        return newValue != null && !newValue.isEmpty();
    }
}
