/*
 * Models one configuration parameter that may be set once globally and/or per database prefix, and
 * works out its effective value from those settings plus a default. Static factories fix the
 * global, local, optional, overridable and derivable flags through the private Builder.
 * setGlobalValue and setDBValue then store raw values, rejecting any scope the parameter does not
 * allow. getGlobalValue and getDBValue apply the fallback rules, with the string "N/A" meaning
 * unset throughout, and isRequired and logParameter build on those resolved values.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;

public class ConfigParameter {
    private final String name;
    private final boolean global;
    private final boolean local;
    /**
     * Decides optionality per deploy mode and database prefix rather than as a fixed flag; it is
     * built once in the constructor by getOptionalPredicate.
     */
    private final BiPredicate<SettingsGear, String> optional;
    private final boolean localOverridable;
    private final boolean derivable;
    private final String defaultValue;
    private String globalValue;
    /**
     * Raw per-database values keyed by prefix; the getters treat a stored "N/A" exactly like a
     * missing entry.
     */
    private Map<String, String> localValues = new HashMap<>();

    private ConfigParameter(Builder builder) {
        this.name = builder.name;
        this.global = builder.global;
        this.local = builder.local;
        // Must run after name is assigned, because getOptionalPredicate reads param.name to pick
        // the special target_home rule.
        this.optional = getOptionalPredicate(this, builder.optional);
        this.localOverridable = builder.localOverridable;
        this.derivable = builder.derivable;
        // A null default becomes "N/A", so defaultValue is never null and the getters can return
        // it and call equals on it directly.
        if (builder.defaultValue != null) {
            defaultValue = builder.defaultValue;
        } else {
            defaultValue = "N/A";
        }
    }

    public static ConfigParameter newOptionalGlobalParameter(String name) {
        return new ConfigParameter.Builder(name)
                .setGlobal(true)
                .setLocal(false)
                .setOptional(true)
                .setLocalOverridable(false)
                .setDerivable(false)
                .setDefaultValue(null)
                .build();
    }

    public static ConfigParameter newRequiredGlobalParameter(String name) {
        return new ConfigParameter.Builder(name)
                .setGlobal(true)
                .setLocal(false)
                .setOptional(false)
                .setLocalOverridable(false)
                .setDerivable(false)
                .setDefaultValue(null)
                .build();
    }

    public static ConfigParameter newOptionalLocalParameter(String name, String defaultValue) {
        return new ConfigParameter.Builder(name)
                .setGlobal(false)
                .setLocal(true)
                .setOptional(true)
                .setLocalOverridable(false)
                .setDerivable(false)
                .setDefaultValue(defaultValue)
                .build();
    }

    public static ConfigParameter newRequiredLocalParameter(String name, String defaultValue) {
        return new ConfigParameter.Builder(name)
                .setGlobal(false)
                .setLocal(true)
                .setOptional(false)
                .setLocalOverridable(false)
                .setDerivable(false)
                .setDefaultValue(defaultValue)
                .build();
    }

    public static ConfigParameter newOptionalOverridableParameter(String name, String defaultValue) {
        return new ConfigParameter.Builder(name)
                .setGlobal(true)
                .setLocal(true)
                .setOptional(true)
                .setLocalOverridable(true)
                .setDerivable(false)
                .setDefaultValue(defaultValue)
                .build();
    }

    /**
     * Global and local but not overridable, so getDBValue never inherits the global value: an
     * unset local value resolves to the default, which here is "N/A".
     */
    public static ConfigParameter newOptionalNonInheritedParameter(String name) {
        return new ConfigParameter.Builder(name)
                .setGlobal(true)
                .setLocal(true)
                .setOptional(true)
                .setLocalOverridable(false)
                .setDerivable(false)
                .setDefaultValue(null)
                .build();
    }

    public static ConfigParameter newRequiredOverridableParameter(String name) {
        return newRequiredOverridableParameter(name, false);
    }

    /**
     * A derivable parameter is never reported as required by isRequired, even though optional is
     * false.
     */
    public static ConfigParameter newRequiredOverridableParameter(String name, boolean derivable) {
        return new ConfigParameter.Builder(name)
                .setGlobal(true)
                .setLocal(true)
                .setOptional(false)
                .setLocalOverridable(true)
                .setDerivable(derivable)
                .setDefaultValue(null)
                .build();
    }

    /**
     * For target_home the parameter is optional only when the gear is in ANALYZE or FIXUPS mode
     * and the target version for the same prefix resolves to something other than "N/A". Every
     * other parameter ignores gear and prefix and returns the fixed builder flag.
     */
    private BiPredicate<SettingsGear, String> getOptionalPredicate(ConfigParameter param, boolean optional) {
        if (param.name.equals("target_home")) {
            return (gear, prefix) -> {
                boolean isAnalyze = gear.getDeployMode() == DeployMode.ANALYZE;
                boolean isFixups = gear.getDeployMode() == DeployMode.FIXUPS;
                boolean isTargetVersionDefined = !(ConfigParameters.targetVersion.getDBValue(prefix).equals("N/A"));
                return (isAnalyze || isFixups) && isTargetVersionDefined;
            };
        }
        return (ignoredGear, ignoredPrefix) -> optional;
    }

    public String getName() {
        return name;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * When the parameter has no global scope, the definition error is logged through both entxt
     * and txt and ConfigurationError is thrown. Otherwise the value is stored unchecked, and a
     * later "N/A" reads back as unset.
     */
    public void setGlobalValue(String value, UpgLogger logger) {
        if (!isGlobal()) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()),
                    lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
            throw new ConfigurationError(lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
        }
        globalValue = value;
    }

    /**
     * Resolution order: a parameter that is not global gives "N/A". An unset or "N/A" value gives
     * "N/A" for overridable parameters, so that getDBValue can tell nothing was inherited, and
     * gives the default for the rest. Otherwise the stored value is returned.
     */
    public String getGlobalValue() {
        if (!global) {
            return "N/A";
        }

        if (globalValue == null || globalValue.equals("N/A")) {
            // the parameter has not been defined yet
            if (isOverridable())
                return "N/A";

            // the parameter is not overridable; return the default value
            return defaultValue;
        }

        // a custom value has been already defined in global config
        return globalValue;
    }

    public void setDBValue(String prefix, String value, UpgLogger logger) {
        if (!isLocal()) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)),
                    lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
            throw new ConfigurationError(lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
        }
        localValues.put(prefix, value);
    }

    /**
     * Example for newOptionalOverridableParameter("p", "5"): with global "7" and nothing set for
     * prefix "db1", the result is "7". After setDBValue("db1", "9") it is "9". With neither set,
     * getGlobalValue returns "N/A" for an overridable parameter, so the default "5" is returned.
     */
    public String getDBValue(String prefix) {
        // 1. parameter is not local
        if (!local) {
            return "N/A";
        }

        // 2. local DB value is set
        String localValue = localValues.get(prefix);
        if (localValue == null || localValue.equals("N/A")) {
            // 3. local DB value is not set and the parameter is overridable, get global value
            if (isOverridable() && !getGlobalValue().equals("N/A")) {
                return getGlobalValue();
            }
            // 4. no global value to inherit, return default value
            return defaultValue;
        }

        return localValue;
    }

    /**
     * A null prefix asks about the global entry, and only a purely global parameter can be
     * required there. A non-null prefix asks about one database, and only a local parameter can be
     * required. Example: newRequiredOverridableParameter("x") gives false for null and true for
     * "db1"; with derivable true, both are false.
     */
    public boolean isRequired(SettingsGear gear, String prefix) {
        if (prefix == null && (!global || local)) {
            return false;
        }

        if (prefix != null && !local) {
            return false;
        }

        return !optional.test(gear, prefix) && !derivable;
    }

    public boolean isOverridable() {
        return global && local && localOverridable;
    }

    public String getGlobalKey() {
        return "global" + "." + name;
    }

    public String getLocalKey(String prefix) {
        return prefix + "." + name;
    }

    /**
     * Returns the map's key-set view, so prefixes added later by setDBValue appear in it; only
     * prefixes that were explicitly set are included.
     */
    public Set<String> getPrefixSet() {
        return localValues.keySet();
    }

    /**
     * The two branches are chosen by whether localPrefix is null, so at most one runs. A
     * global-only parameter asked with a prefix, or a local-only one asked without, logs nothing.
     * The _NO_VAL_3 message is used only when the resolved value equals a real default, and only
     * that message includes the value.
     */
    public void logParameter(String localPrefix, UpgLogger logger) {
        Language lang = Language.getInstance();
        if (global && localPrefix == null) {
            // Parameter is global and requested a print without a prefix
            String fullKeyGlobal = getGlobalKey();
            if (globalValue == null || globalValue.equals("N/A")) {
                // Parameter is global but no global value has been passed
                if (getGlobalValue().equals(defaultValue) && !defaultValue.equals("N/A")) {
                    // Global value has not been defined in config file but a default value applies
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_3", fullKeyGlobal, getGlobalValue()));
                } else {
                    // Global value has not been defined in config file
                    logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_2", fullKeyGlobal));
                }
            } else {
                // Global value has been defined in config file
                logger.info(lang.entxt("UCF_GLOBAL_PARAM", fullKeyGlobal));
            }
        }
        if (local && localPrefix != null) {
            // Parameter is local, requested a print from a provided prefix
            String localValue = localValues.get(localPrefix);
            String fullKeyLocal = getLocalKey(localPrefix);
            if (localValue == null || localValue.equals("N/A")) {
                // Local value has not been defined in config file
                if (getDBValue(localPrefix).equals(defaultValue) && !defaultValue.equals("N/A")) {
                    // Local value has not been defined in config file but a default value applies
                    logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_3", fullKeyLocal, getDBValue(localPrefix)));
                } else {
                    // Local value has not been defined in config file
                    logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_2", fullKeyLocal));
                }
            } else {
                // Local value has been defined in config file
                logger.info(lang.entxt("UCF_LOCAL_PARAM", fullKeyLocal));
            }
        }
    }

    /**
     * Prints the flags, then the raw global value next to getGlobalValue, then each stored prefix
     * with its raw value and getDBValue, which shows the fallback rules side by side.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE)
                .append("Parameter[").append(name).append("]")
                .append(" Global[").append(global).append("]")
                .append(" Local[").append(local).append("]")
                .append(" Overridable[").append(this.localOverridable).append("]")
                .append(" Derivable[").append(this.derivable).append("]")
                .append(" Default[").append(this.defaultValue).append("]")
                .append(Constants.NEW_LINE);

        sb.append("\tGLOBAL=").append(globalValue);
        sb.append(", getGlobalValue=[").append(getGlobalValue()).append("]");
        sb.append(Constants.NEW_LINE);

        for (Map.Entry<String, String> e : localValues.entrySet()) {
            sb.append("\t").append(e.getKey()).append("=").append(e.getValue());
            sb.append(", getDBValue=[").append(getDBValue(e.getKey())).append("]");
            sb.append(Constants.NEW_LINE);
        }

        return sb.toString();
    }

    /**
     * Unset builder flags stay false and the default stays null; the static factories call every
     * setter, so each built parameter has all six settings chosen explicitly.
     */
    private static class Builder {

        private final String name;
        private boolean optional;
        private boolean global;
        private boolean local;
        private boolean derivable;
        private boolean localOverridable;
        private String defaultValue;

        Builder(String name) {
            this.name = name;
        }

        Builder setOptional(boolean optional) {
            this.optional = optional;
            return this;
        }

        Builder setGlobal(boolean global) {
            this.global = global;
            return this;
        }

        Builder setLocal(boolean local) {
            this.local = local;
            return this;
        }

        Builder setDerivable(boolean derivable) {
            this.derivable = derivable;
            return this;
        }

        Builder setLocalOverridable(boolean localOverridable) {
            this.localOverridable = localOverridable;
            return this;
        }

        Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        ConfigParameter build() {
            return new ConfigParameter(this);
        }
    }
}
