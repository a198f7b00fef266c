/*
 * Bundles the outcome of one named check: the check and fixup actions, a string data map, the
 * stage it ran at, the stage its fixup targets, severity, fixability, three Result objects and the
 * raw values. The public constructor stores every argument by reference with no null checks. The
 * class has getters only, so the state set at construction does not change through it.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class CheckResult {

	private String checkName = null;
	private Action checkAction = null;
	private Action fixUpAction = null;
	/**
	 * The empty map here, and the other initial values below, only survive when the private
	 * constructor is used, because the public constructor overwrites every field, possibly with
	 * null.
	 */
	private Map<String, String> data = new HashMap<>();
	// same check can be run at stage A and fixup code at stage B
	private Stage stage = null;
	private String fixAtStage = "";
	private Check.Severity severity = null;
	private boolean fixable = false;
	private boolean allowNextStage;
	private Result action = new Result();
	private Result rule = new Result();
	private Result brokenRule = new Result();
	private List<String> rawValues = new ArrayList<String>();;

	/**
	 * Leaves the defaults in place: empty data map and raw value list, three fresh Result objects,
	 * an empty fixAtStage, and a false fixable flag.
	 */
	@SuppressWarnings("unused")
	private CheckResult() {
	}

	/**
	 * The stageAt argument is stored as stage, and the collections and Result objects are kept as
	 * passed, not copied.
	 */
	public CheckResult(String checkName, Action checkAction, Action fixUpAction, Map<String, String> data, Stage stageAt,
			String fixAtStage, Check.Severity severity, boolean fixable, boolean allowNextStage, Result action, Result rule,
			Result brokenRule, List<String> rawValues) {
		this.checkName = checkName;
		this.checkAction = checkAction;
		this.fixUpAction = fixUpAction;
		this.data = data;
		this.stage = stageAt;
		this.fixAtStage = fixAtStage;
		this.severity = severity;
		this.fixable = fixable;
		this.allowNextStage = allowNextStage;
		this.action = action;
		this.rule = rule;
		this.brokenRule = brokenRule;
		this.rawValues = rawValues;
	}

	public Action getCheckAction() {
		return checkAction;
	}

	public Action getFixupCode() {
		return fixUpAction;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Stage getStage() {
		return stage;
	}

	public String getFixAtStage() {
		return fixAtStage;
	}

	public Check.Severity getSeverity() {
		return severity;
	}

	public boolean isAllowNextStage() {
		// The explicit flag only matters for ERROR severity. For example, WARNING with the flag
		// false gives true, ERROR with the flag false gives false, and a null severity also gives
		// true because it is not ERROR.
		return this.allowNextStage || (getSeverity() != Check.Severity.ERROR);
	}

	public String getCheckName() {
		return checkName;
	}

	public boolean isFixable() {
		return fixable;
	}

	public Result getAction() {
		return action;
	}

	public List<String> getRawValues() {
		return rawValues;
	}

	public Result getRule() {
		return rule;
	}

	public Result getBrokenRule() {
		return brokenRule;
	}

}
