package oracle.upgrade.commons.pojos;

/**
 * Sizes of one component, all in kilobytes. Of these, only ins_def_kbytes can change after
 * construction.
 */
public class Component {
    private String cid;
    private String cname;
    private String version;
    private String status;
    private long numSchema;
    private String schema;
    private String def_ts;
    private String script_file;
    private boolean processed;
    private boolean install;
    private long sys_kbytes;          /* Estimate of sys tablespace usage by this component in kbytes */
    private long sysaux_kbytes;       /* Estimate of sysaux tablespace usage by this component in kbytes */
    private long def_ts_kbytes;       /* Estimate of default tablespace usage by this component in kbytes */
    private long ins_sys_kbytes;      /* Estimate of sys tablespace usage by this component when newly installed in kbytes */
    private long ins_def_kbytes;      /* Estimate of default tablespace usage by this component when newly installed in kbytes */
    private long archivelog_kbytes;   /* Estimate of archivelog usage by this component in kbytes */
    private long flashbacklog_kbytes; /* Estimate of flashbacklog usage by this component in kbytes */
    private long pdb_archivelog_kb;   /* Estimate of pdb archivelog usage by this component in kbytes */

    /**
     * Eighteen positional arguments, many of them adjacent longs, so swapping two compiles
     * silently; keep call sites in this exact order.
     */
    public Component(String cid, String cname, String version, String status, long numSchema,
            String schema, String def_ts, String script_file,
            boolean processed, boolean install, long sys_kbytes,
            long sysaux_kbytes, long def_ts_kbytes, long ins_sys_kbytes, 
            long ins_def_kbytes, long archivelog_kbytes, long flashbacklog_kbytes,
            long pdb_archivelog_kb) {
        super();
        this.cid = cid;
        this.cname= cname;
        this.version= version; 
        this.status = status;
        this.numSchema = numSchema;
        this.schema = schema;
        this.def_ts = def_ts;
        this.script_file = script_file;
        this.processed = processed;
        this.install = install;
        this.sys_kbytes = sys_kbytes;
        this.sysaux_kbytes = sysaux_kbytes;
        this.def_ts_kbytes = def_ts_kbytes;
        this.ins_sys_kbytes = ins_sys_kbytes;
        this.ins_def_kbytes = ins_def_kbytes;
        this.archivelog_kbytes = archivelog_kbytes;
        this.flashbacklog_kbytes = flashbacklog_kbytes;
        this.pdb_archivelog_kb = pdb_archivelog_kb;
    }

    public String getCname() {
        return cname;
    }

    public String getScript_file() {
        return script_file;
    }

    public long getSys_kbytes() {
        return sys_kbytes;
    }

    public long getSysaux_kbytes() {
        return sysaux_kbytes;
    }

    public long getDef_ts_kbytes() {
        return def_ts_kbytes;
    }

    public long getIns_sys_kbytes() {
        return ins_sys_kbytes;
    }

    public long getIns_def_kbytes() {
        return ins_def_kbytes;
    }

    public long getArchivelog_kbytes() {
        return archivelog_kbytes;
    }

    public long getFlashbacklog_kbytes() {
        return flashbacklog_kbytes;
    }

    /**
     * Same kilobyte unit as the other size getters despite the shorter field name.
     */
    public long getPDB_archivelog_kb() {
        return this.pdb_archivelog_kb;
    }

    public String getCid() {
        return cid;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public String getSchema() {
        return schema;
    }

    public String getDef_ts() {
        return def_ts;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isInstall() {
        return install;
    }

    public long getNumSchema() {
        return numSchema;
    }

    /**
     * The only size estimate with a setter; cid, cname, script_file and the other sizes stay as
     * constructed.
     */
    public void setIns_def_kbytes(long ins_def_kbytes) {
        this.ins_def_kbytes = ins_def_kbytes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNumSchema(long numSchema) {
        this.numSchema = numSchema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setDef_ts(String def_ts) {
        this.def_ts = def_ts;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
   
}
