/*
 * Four plain mode constants with no attached data or behaviour.
 */
package oracle.upgrade.commons.pojos;

public enum DeployMode {
	ANALYZE, DEPLOY,UPGRADE, FIXUPS
}
