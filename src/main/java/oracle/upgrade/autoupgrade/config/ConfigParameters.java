/*
 * Declares configuration keys as shared constants, each wrapped in a ConfigParameter by a factory
 * method that sets its kind: required or optional, and global, local, overridable or
 * non-inherited. Local and optional overridable parameters also receive a second string, such as
 * N/A, YES, NO, NOW or localhost. The other kinds get only the key, except that two required
 * overridable ones add a true flag. The constants are built in declaration order when the class
 * initializes.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;

public class ConfigParameters {

    /**
     * The private constructor means the class can only be used for its constants, not instantiated
     * from outside.
     */
    private ConfigParameters(){}

    /**
     * General to all databases. Global required.
     */
    public static final ConfigParameter autoUpgLogDir = ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir");

    /**
     * Upgrade Config XML path.
     */
    public static final ConfigParameter upgradeXML = ConfigParameter.newOptionalGlobalParameter("upgradexml");

    /**
     * Required local
     */
    public static final ConfigParameter dbName = ConfigParameter.newRequiredLocalParameter("dbname", "N/A");

    /**
     * Like dbname, these required local keys carry a second string: upgrade_node carries
     * localhost, while the others carry N/A.
     */
    public static final ConfigParameter sid = ConfigParameter.newRequiredLocalParameter("sid", "N/A");

    public static final ConfigParameter sourceHome = ConfigParameter.newRequiredLocalParameter("source_home", "N/A");

    public static final ConfigParameter logDir = ConfigParameter.newRequiredLocalParameter("log_dir", "N/A");

    public static final ConfigParameter upgradeNode = ConfigParameter.newRequiredLocalParameter("upgrade_node", "localhost");

    /**
     * Optional local.
     */
    public static final ConfigParameter startTime = ConfigParameter.newOptionalLocalParameter("start_time", "NOW");

    /**
     * Among the optional local keys, start_time carries NOW, run_utlrp and timezone_upg carry YES,
     * and the rest carry N/A.
     */
    public static final ConfigParameter pdbs = ConfigParameter.newOptionalLocalParameter("pdbs", "N/A");

    public static final ConfigParameter checkList = ConfigParameter.newOptionalLocalParameter("checklist", "N/A");

    public static final ConfigParameter sourceTnsAdminDir = ConfigParameter.newOptionalLocalParameter("source_tns_admin_dir", "N/A");

    public static final ConfigParameter targetTnsAdminDir = ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir", "N/A");

    public static final ConfigParameter runUtlrp = ConfigParameter.newOptionalLocalParameter("run_utlrp", "YES");

    public static final ConfigParameter timezoneUpg = ConfigParameter.newOptionalLocalParameter("timezone_upg", "YES");

    public static final ConfigParameter env = ConfigParameter.newOptionalLocalParameter("env", "N/A");

    public static final ConfigParameter targetCdb = ConfigParameter.newOptionalLocalParameter("target_cdb", "N/A");

    /**
     * Overridable.
     */
    public static final ConfigParameter targetHome = ConfigParameter.newRequiredOverridableParameter("target_home");

    /**
     * target_version and target_base pass an extra true argument to the same factory that
     * target_home calls without it.
     */
    public static final ConfigParameter targetVersion = ConfigParameter.newRequiredOverridableParameter("target_version", true);

    public static final ConfigParameter targetBase = ConfigParameter.newRequiredOverridableParameter("target_base", true);

    /**
     * Optional overridable keys carry a second string: NO for remove_underscore_parameters and
     * drop_grp_after_upgrade, and YES for restoration.
     */
    public static final ConfigParameter removeUnderscoreParameters = ConfigParameter.newOptionalOverridableParameter("remove_underscore_parameters", "NO");

    public static final ConfigParameter restoration = ConfigParameter.newOptionalOverridableParameter("restoration", "YES");

    public static final ConfigParameter dropGRPAfterUpgrade = ConfigParameter.newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");

    /**
     * Non inheritable parameters.
     */
    public static final ConfigParameter delDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("del_during_upgrade_pfile");

    /**
     * Like del_during_upgrade_pfile, each non-inherited key is built from the key alone, with no
     * second string.
     */
    public static final ConfigParameter addDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("add_during_upgrade_pfile");

    public static final ConfigParameter delAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("del_after_upgrade_pfile");

    public static final ConfigParameter addAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("add_after_upgrade_pfile");

    public static final ConfigParameter beforeAction = ConfigParameter.newOptionalNonInheritedParameter("before_action");

    public static final ConfigParameter afterAction = ConfigParameter.newOptionalNonInheritedParameter("after_action");
}
