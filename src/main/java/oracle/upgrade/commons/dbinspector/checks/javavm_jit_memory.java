/*
 * Recommendation-level check that, when JAVAVM is loaded, reports how much JIT memory is expected
 * to be needed, scaled by the PDB count, together with whether _ncomp_shared_objects_dir is set.
 * checkCode works out in Java whether the current container is the CDB root and splices that
 * answer into the PL/SQL text. The text is only built here and wrapped as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		fixable = false, 
		contact = "asmith",
		lastModified = "02/20/2019")
public class javavm_jit_memory extends Check {

	public javavm_jit_memory(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = false;
		this.minIncVersion = "18.0.0.0";
		this.maxExcVersion = "NONE";
		this.introducedInRelease = "20";
		this.stage = Stage.PRECHECKS;
		this.severity = Severity.RECOMMEND;
	}

	@Override
	public Action checkCode(String oh, String conName) {

	        // The result is TRUE only for a CDB whose container name is CDB$ROOT. conName is read
	        // only in the CDB case, so a null name there would throw. The value is inserted as a
	        // bare PL/SQL boolean literal, giving for example IF DB_IS_CDB = FALSE OR TRUE = TRUE.
	        String db_is_root       = engine.getUpgradeConfig().isCdb() ? ((conName.equals("CDB$ROOT")) ? "TRUE" : "FALSE") : "FALSE";

		// Only the non-CDB or root branch prints figures, so a CDB reports them once. With
		// DB_N_PDBS at 4 the line starts 5#64#. With no PDBs the defaults give 1.25#16#. Either is
		// followed by the parameter's path text, or by a single space when v$parameter has no row
		// for that name.
		String checkCode = engine.assemble(
				"DECLARE",                  
				"upg_mbytes  NUMBER := 1.25;",    
				"use_mbytes  NUMBER := 16;",      
				"param       VARCHAR2(256) := '';",            
				"",                         
				"BEGIN",                    
				"  -- Return success for WIN_NT platforms.",  
				"  -- The JIT memory model is different on this platform",  
				"  EXECUTE IMMEDIATE 'select dbms_utility.port_string from dual'",  
				"        INTO param;",       
				"  IF instr(param,'WIN_NT') > 0 then",  
				"    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
				"  END IF;",
				"",
				"  param := '';",
				"  IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
				"     -- We only want to print this once. The code below will calculate the",
				"     -- values needed for the single instance or all PDBs.",
				"     IF DB_IS_CDB = FALSE OR " + db_is_root + " = TRUE THEN",
				"       IF DB_N_PDBS > 0 THEN",
				"         upg_mbytes := 1.25*DB_N_PDBS;",
				"         use_mbytes := 16*DB_N_PDBS;",
				"       END IF;",
				"",
				"       -- Check to see if _ncomp_shared_objects_dir is set",   
				"       BEGIN",
				"         select value into param",
				"         from v$parameter where name ='_ncomp_shared_objects_dir';",
				"         param := '_ncomp_shared_objects_dir is set and the path is ' || param;",
				"       EXCEPTION",
				"         WHEN NO_DATA_FOUND THEN",
				"           -- _ncomp_shared_objects_dir not set",
				"           param := ' ';",
				"       END;",
				"",
				"       DBMS_OUTPUT.PUT_LINE(to_char(upg_mbytes) || '#' || to_char(use_mbytes) || '#' || param); -- always print if JAVAVM is loaded.",
				"     ELSE",
				"       DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- no print if other than ROOT for cdb.",
				"     END IF; -- DB_IS_CDB = FALSE OR db_is_root = TRUE",
				"  ELSE",
				"    DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- do not print if the JAVAVM is not loaded.",
				"  END IF; --  sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL",
				"END  javavm_jit_memory_check;",
				"/");

		return Action.newPlSqlAction(checkCode);
	}
}
