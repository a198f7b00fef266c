/*
 * Wraps the Database from the dispatcher helper to read the open mode of PDB$SEED and to switch
 * the seed between read-write and read-only.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

public class DrainDatabase
{
	private final Database db;
	private final DispatcherHelper dispatcherHelper;
	private final UpgLogger logger;

	public DrainDatabase(DispatcherHelper dispatcherHelper)
	{
		this.dispatcherHelper = dispatcherHelper;
		this.db = dispatcherHelper.getDb();
		this.logger = dispatcherHelper.getLogger();
	}

	public final DBOpenMode checkOpenModeSeed() throws AutoUpgException
	{
		return this.db.getDbOpenMode("PDB$SEED");
	}

	public final void setReadWriteSeed() throws AutoUpgException
	{
		try
		{
			// The change is skipped while the database status is OPEN_MIGRATE. The status read
			// sits inside the try, so its failure also maps to ERROR1603.
			if (this.db.getDbStatus() != DBStatus.OPEN_MIGRATE)
			{
				db.setPdbSeedReadWrite();
			}
		}
		catch (AutoUpgException e)
		{
			// The original message is kept only in this info log line, as ERROR1603#message; the
			// exception thrown carries just the code and not the cause.
			logger.info(Constants.ERROR1603 + "#" + e.getMessage(), e);
			throw new AutoUpgException(Constants.ERROR1603);
		}
	}

	public final void setReadOnlySeed() throws AutoUpgException
	{
		try
		{
			// Follows the same rule as setReadWriteSeed: no change in OPEN_MIGRATE, and any
			// failure becomes ERROR1603.
			if (this.db.getDbStatus() != DBStatus.OPEN_MIGRATE)
			{
				db.setPdbSeedReadOnly();
			}
		}
		catch (AutoUpgException e)
		{
			logger.info(Constants.ERROR1603 + "#" + e.getMessage(), e);
			throw new AutoUpgException(Constants.ERROR1603);
		}
	}
}
