/*
 * Builds the full set of database upgrade checks for one engine. The constructor only stores the
 * engine. Each call to getChecks runs initChecksList, which creates a fresh instance of every
 * check class with that engine and adds it to an insertion-ordered set. Each Check constructor
 * reads the engine's logger, upgrade configuration and current stage. The stage decides whether
 * the check's SQL executor targets the source home (PRECHECKS, PREFIXUPS) or the target home, so
 * the engine must be fully set up before the checks are built.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.upgrade.commons.dbinspector.checks.amd_exists;
import oracle.upgrade.commons.dbinspector.checks.apex_manual_upgrade;
import oracle.upgrade.commons.dbinspector.checks.apex_patch;
import oracle.upgrade.commons.dbinspector.checks.apex_upgrade_msg;
import oracle.upgrade.commons.dbinspector.checks.apex_version_5;
import oracle.upgrade.commons.dbinspector.checks.appl_principal;
import oracle.upgrade.commons.dbinspector.checks.archive_mode_on;
import oracle.upgrade.commons.dbinspector.checks.audit_records;
import oracle.upgrade.commons.dbinspector.checks.audtab_enc_ts;
import oracle.upgrade.commons.dbinspector.checks.awr_dbids_present;
import oracle.upgrade.commons.dbinspector.checks.case_insensitive_auth;
import oracle.upgrade.commons.dbinspector.checks.compatible_not_set;
import oracle.upgrade.commons.dbinspector.checks.compatible_parameter;
import oracle.upgrade.commons.dbinspector.checks.conc_res_mgr;
import oracle.upgrade.commons.dbinspector.checks.create_windows_service;
import oracle.upgrade.commons.dbinspector.checks.cycle_number;
import oracle.upgrade.commons.dbinspector.checks.data_mining_object;
import oracle.upgrade.commons.dbinspector.checks.db_block_size;
import oracle.upgrade.commons.dbinspector.checks.default_resource_limit;
import oracle.upgrade.commons.dbinspector.checks.depend_usr_tables;
import oracle.upgrade.commons.dbinspector.checks.desupport_rac_on_se;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.dir_symlinks;
import oracle.upgrade.commons.dbinspector.checks.disk_space_for_recovery_area;
import oracle.upgrade.commons.dbinspector.checks.dv_simulation;
import oracle.upgrade.commons.dbinspector.checks.eds_exists;
import oracle.upgrade.commons.dbinspector.checks.em_present;
import oracle.upgrade.commons.dbinspector.checks.exclusive_mode_auth;
import oracle.upgrade.commons.dbinspector.checks.exf_rul_exists;
import oracle.upgrade.commons.dbinspector.checks.files_backup_mode;
import oracle.upgrade.commons.dbinspector.checks.files_need_recovery;
import oracle.upgrade.commons.dbinspector.checks.fixed_tables_dependency;
import oracle.upgrade.commons.dbinspector.checks.flash_recovery_area_setup;
import oracle.upgrade.commons.dbinspector.checks.hidden_params;
import oracle.upgrade.commons.dbinspector.checks.invalid_objects_exist;
import oracle.upgrade.commons.dbinspector.checks.invalid_sys_tabledata;
import oracle.upgrade.commons.dbinspector.checks.invalid_usr_tabledata;
import oracle.upgrade.commons.dbinspector.checks.javavm_jit_memory;
import oracle.upgrade.commons.dbinspector.checks.javavm_status;
import oracle.upgrade.commons.dbinspector.checks.job_table_integrity;
import oracle.upgrade.commons.dbinspector.checks.jvm_mitigation_patch;
import oracle.upgrade.commons.dbinspector.checks.mandatory_upgrade_changes;
import oracle.upgrade.commons.dbinspector.checks.min_archive_dest_size;
import oracle.upgrade.commons.dbinspector.checks.min_recovery_area_size;
import oracle.upgrade.commons.dbinspector.checks.mv_refresh;
import oracle.upgrade.commons.dbinspector.checks.network_acl_priv;
import oracle.upgrade.commons.dbinspector.checks.new_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.olap_page_pool_size;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.ols_sys_move;
import oracle.upgrade.commons.dbinspector.checks.ols_version;
import oracle.upgrade.commons.dbinspector.checks.open_cursors;
import oracle.upgrade.commons.dbinspector.checks.oracle_reserved_users;
import oracle.upgrade.commons.dbinspector.checks.ordim_desupport;
import oracle.upgrade.commons.dbinspector.checks.overlap_network_acl;
import oracle.upgrade.commons.dbinspector.checks.pa_profile;
import oracle.upgrade.commons.dbinspector.checks.parameter_deprecated;
import oracle.upgrade.commons.dbinspector.checks.parameter_min_val;
import oracle.upgrade.commons.dbinspector.checks.parameter_new_name_val;
import oracle.upgrade.commons.dbinspector.checks.parameter_obsolete;
import oracle.upgrade.commons.dbinspector.checks.parameter_rename;
import oracle.upgrade.commons.dbinspector.checks.pending_dst_session;
import oracle.upgrade.commons.dbinspector.checks.pga_aggregate_limit;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_fixed_objects;
import oracle.upgrade.commons.dbinspector.checks.post_jvm_mitigat_patch;
import oracle.upgrade.commons.dbinspector.checks.pre_fixed_objects;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.dbinspector.checks.repcat_setup;
import oracle.upgrade.commons.dbinspector.checks.rlp_param;
import oracle.upgrade.commons.dbinspector.checks.rman_recovery_version;
import oracle.upgrade.commons.dbinspector.checks.rollback_segments;
import oracle.upgrade.commons.dbinspector.checks.standard_edition;
import oracle.upgrade.commons.dbinspector.checks.streams_setup;
import oracle.upgrade.commons.dbinspector.checks.sync_standby_db;
import oracle.upgrade.commons.dbinspector.checks.sys_default_tablespace;
import oracle.upgrade.commons.dbinspector.checks.tablespaces;
import oracle.upgrade.commons.dbinspector.checks.tablespaces_info;
import oracle.upgrade.commons.dbinspector.checks.tde_in_use;
import oracle.upgrade.commons.dbinspector.checks.tempts_notempfile;
import oracle.upgrade.commons.dbinspector.checks.trgowner_no_admndbtrg;
import oracle.upgrade.commons.dbinspector.checks.ts_forupg_status;
import oracle.upgrade.commons.dbinspector.checks.two_pc_txn_exist;
import oracle.upgrade.commons.dbinspector.checks.underscore_events;
import oracle.upgrade.commons.dbinspector.checks.uniaud_records_in_file;
import oracle.upgrade.commons.dbinspector.checks.uniaud_tab;
import oracle.upgrade.commons.dbinspector.checks.upg_by_std_upgrd;
import oracle.upgrade.commons.dbinspector.checks.utlrp_run_serial;
import oracle.upgrade.commons.dbinspector.checks.xbrl_version;
import oracle.upgrade.commons.dbinspector.checks.xdb_resource_type;
import oracle.upgrade.commons.dbinspector.checks.xmlconcat_exists;

/**
 * This class return set of existing checks, feel free to add any new check to
 * list.
 *
 */
public class CheckList {

    /**
     * Engine handed to every check constructor. It is not validated here, so a null engine only
     * fails later, when the first check constructor dereferences it.
     */
    private ChecksEngine engine;

    /**
     * Stores the engine without creating any checks. Creation is deferred to getChecks, so the
     * engine's stage at that later call is the one each check binds its SQL executor to.
     */
    public CheckList(ChecksEngine engine) {
        this.engine = engine;
    }

    /**
     * Creates all the checks bound to the engine, in insertion order
     *
     * @return
     */
    protected Set<Check> initChecksList() {
        // A LinkedHashSet keeps checks in the order of the add calls below, so any consumer that
        // iterates the set sees them in exactly this sequence. Each check's name is its class name
        // in upper case. It is used to build resource keys such as CHECK.AMD_EXISTS.RULE, so a new
        // check class also needs matching message keys; otherwise its texts come back as
        // TEXT_NOT_FOUND_ followed by the key.
        Set<Check> myChecks = new LinkedHashSet<>();
        // Each add builds a new check bound to the engine. If any constructor throws, for example
        // because the engine lacks a logger or configuration, no set is returned at all, not even
        // the checks already built.
        myChecks.add(new amd_exists(engine));
        myChecks.add(new audit_records(engine));
        myChecks.add(new audtab_enc_ts(engine));
        myChecks.add(new awr_dbids_present(engine));
        myChecks.add(new case_insensitive_auth(engine));
        myChecks.add(new compatible_not_set(engine));
        myChecks.add(new compatible_parameter(engine));
        myChecks.add(new conc_res_mgr(engine));
        myChecks.add(new cycle_number(engine));
        myChecks.add(new create_windows_service(engine));
        myChecks.add(new data_mining_object(engine));
        // The order of these adds does not follow the import list or the alphabet. Moving a line
        // changes only the check's position in iteration, not which checks exist.
        myChecks.add(new flash_recovery_area_setup(engine));
        myChecks.add(new default_resource_limit(engine));
        myChecks.add(new depend_usr_tables(engine));
        myChecks.add(new dictionary_stats(engine));
        myChecks.add(new dv_simulation(engine));
        myChecks.add(new em_present(engine));
        myChecks.add(new exclusive_mode_auth(engine));
        myChecks.add(new exf_rul_exists(engine));
        myChecks.add(new files_backup_mode(engine));
        myChecks.add(new files_need_recovery(engine));
        myChecks.add(new hidden_params(engine));
        myChecks.add(new invalid_objects_exist(engine));
        myChecks.add(new invalid_sys_tabledata(engine));
        myChecks.add(new invalid_usr_tabledata(engine));
        myChecks.add(new javavm_status(engine));
        myChecks.add(new jvm_mitigation_patch(engine));
        myChecks.add(new oracle_reserved_users(engine));
        myChecks.add(new trgowner_no_admndbtrg(engine));
        myChecks.add(new mv_refresh(engine));
        myChecks.add(new network_acl_priv(engine));
        myChecks.add(new ols_sys_move(engine));
        myChecks.add(new overlap_network_acl(engine));
        myChecks.add(new pending_dst_session(engine));
        myChecks.add(new post_dictionary(engine));
        myChecks.add(new post_fixed_objects(engine));
        myChecks.add(new post_jvm_mitigat_patch(engine));
        myChecks.add(new pre_fixed_objects(engine));
        myChecks.add(new purge_recyclebin(engine));
        myChecks.add(new rlp_param(engine));
        myChecks.add(new sync_standby_db(engine));
        myChecks.add(new sys_default_tablespace(engine));
        myChecks.add(new two_pc_txn_exist(engine));
        myChecks.add(new underscore_events(engine));
        myChecks.add(new uniaud_tab(engine));
        myChecks.add(new xbrl_version(engine));
        myChecks.add(new xdb_resource_type(engine));
        // Insertion order, not the class name, fixes where a check sits in the sequence. Consumers
        // that process checks in set order will therefore handle this one after all the checks
        // added above it.
        myChecks.add(new repcat_setup(engine));
        myChecks.add(new new_time_zones_exist(engine));
        myChecks.add(new old_time_zones_exist(engine));
        myChecks.add(new ols_version(engine));
        myChecks.add(new parameter_deprecated(engine));
        myChecks.add(new parameter_min_val(engine));
        myChecks.add(new parameter_new_name_val(engine));
        myChecks.add(new parameter_obsolete(engine));
        myChecks.add(new parameter_rename(engine));
        // Each check instance keeps per-call state such as its message data and timeout. Because
        // every call to initChecksList builds new objects, no state carries over between separate
        // check lists.
        myChecks.add(new min_archive_dest_size(engine));
        myChecks.add(new min_recovery_area_size(engine));
        myChecks.add(new disk_space_for_recovery_area(engine));
        myChecks.add(new pa_profile(engine));
        myChecks.add(new tempts_notempfile(engine));
        myChecks.add(new upg_by_std_upgrd(engine));
        myChecks.add(new rollback_segments(engine));
        myChecks.add(new tablespaces(engine));
        myChecks.add(new mandatory_upgrade_changes(engine));
        myChecks.add(new archive_mode_on(engine));
        myChecks.add(new apex_manual_upgrade(engine));
        myChecks.add(new pga_aggregate_limit(engine));
        myChecks.add(new ts_forupg_status(engine));
        myChecks.add(new streams_setup(engine));
        myChecks.add(new rman_recovery_version(engine));
        myChecks.add(new olap_page_pool_size(engine));
        myChecks.add(new tablespaces_info(engine));
        myChecks.add(new standard_edition(engine));
        myChecks.add(new appl_principal(engine));
        myChecks.add(new dir_symlinks(engine));
        myChecks.add(new eds_exists(engine));
        myChecks.add(new tde_in_use(engine));
        myChecks.add(new apex_patch(engine));
        myChecks.add(new apex_upgrade_msg(engine));
        myChecks.add(new open_cursors(engine));
        myChecks.add(new db_block_size(engine));
        myChecks.add(new apex_version_5(engine));
        myChecks.add(new ordim_desupport(engine));
        myChecks.add(new xmlconcat_exists(engine));
        myChecks.add(new uniaud_records_in_file(engine));
        myChecks.add(new job_table_integrity(engine));
        myChecks.add(new fixed_tables_dependency(engine));
        myChecks.add(new utlrp_run_serial(engine));
        myChecks.add(new javavm_jit_memory(engine));
        // The last add determines the last element in iteration order. A newly appended check
        // would come after this one unless it is inserted at an earlier position.
        myChecks.add(new desupport_rac_on_se(engine));

        // Returns a new mutable set on each call. Changes a caller makes to it affect only that
        // caller's copy and are not seen by later calls to getChecks.
        return myChecks;
    }

    /**
     * Final, so subclasses cannot change how the list is obtained. They can still override the
     * protected initChecksList to supply a different set, and that set is what this method
     * returns.
     */
    public final Set<Check> getChecks() {
        // Rebuilds every check on each call instead of caching. A call made after the engine's
        // stage changes therefore yields checks whose SQL executor matches the new stage, while
        // previously returned checks keep their old executor.
        return initChecksList();
    }

    /**
     * Returns the engine given to the constructor, which is the same engine every check built by
     * this list was bound to.
     */
    public final ChecksEngine getEngine() {
        return this.engine;
    }

}
