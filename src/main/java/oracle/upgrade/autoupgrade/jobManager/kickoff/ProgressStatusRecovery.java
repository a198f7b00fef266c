/*
 * Restores saved progress and status after a restart. It reads progress.json and status.json from
 * the given directory and installs them in the ManageProgress and ManageStatus singletons. A
 * missing file is simply skipped. Any read or parse error is logged as a warning instead of being
 * thrown.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class ProgressStatusRecovery {

	private final String baseLogDir;
	private final UpgLogger logger;
	private final Language lang = Language.getInstance();
	
	public ProgressStatusRecovery(String baseLogDir, UpgLogger logger) {
		this.baseLogDir = baseLogDir;
		this.logger = logger;
	}
	
	public void recoverStatus() {
		String orgStatusFile = baseLogDir 
				+ Constants.FILE_SEP
				+ "status.json";
		
		String orgProgressFile = baseLogDir
				+ Constants.FILE_SEP
				+ "progress.json";

		JsonReader jsonReader = null;
		
		try {
			// Progress is read first. If reading it throws, the status file is never read, because
			// the exception leaves the try block.
			if(new File(orgProgressFile).exists()) {
				jsonReader = Json.createReader(
						new InputStreamReader(
								new FileInputStream(new File(orgProgressFile))
						)
				);
				
				JsonObject home = jsonReader.readObject();
				ManageProgress.getInstance().setProgress(new Progress(home));
				// Closed here on success. The finally block closes a reader left open by an
				// exception, which is why one variable serves both files.
				jsonReader.close();
			}
			
			if(new File(orgStatusFile).exists()) {
				jsonReader = Json.createReader(
						new InputStreamReader(
								new FileInputStream(new File(orgStatusFile))
						)
				);
				
				JsonObject home = jsonReader.readObject();
				ManageStatus.getInstance().setStatus(new Status(home));
				jsonReader.close();
			}
		} catch(Exception e) {
			// Anything installed before the failure stays in place; for example, restored progress
			// is kept when status.json fails to parse.
			logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
		} finally {
			try {
				if(jsonReader != null) {
					jsonReader.close();
				}
			} catch(Exception ee) {
				logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
			}
		}
	}
	
}
