/*
 * Maps each choice to a template path under autoupgrade/templates, which val returns.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * To support choices mapped to configuration path
 *
 */
public enum cfgPath {
    INTERNAL_SETTING("autoupgrade/templates/internal_settings.properties"),
    SAMPLE_USER_CONFIG(
                 "autoupgrade/templates/user_config.properties");

    private final String val;

    private cfgPath(String propName) {
        this.val = propName;
    }

    public String val() {
        return this.val;
    }
}
