package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class to copy wallet from source to target homes, and make related modifications.
 *
 */
public class Wallet {

    private final Language lang = Language.getInstance();

    private static final String ENCRYPTION_WALLET_LOCATION = "ENCRYPTION_WALLET_LOCATION";
    private static final String WALLET_LOCATION = "WALLET_LOCATION";
    private static final String DIRECTORY_PROPERTY = "DIRECTORY";

    private static final String EWALLET = "ewallet.p12";
    private static final String CWALLET = "cwallet.sso";

    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final String dbUnqiueName;

    /**
     * Constructor for wallet related operations.
     * 
     * @param upgCfg an {@link UpgradeConfig} instance
     * @param logger an {@link UpgLogger} instance
     */
    public Wallet(UpgradeConfig upgCfg, UpgLogger logger) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        // The unique name is looked up once here and names the admin/<name>/wallet directories
        // used by the base and home copies.
        this.dbUnqiueName = Database.useSource(logger, upgCfg, Stage.DRAIN.toString()).getDbUniqueName();
    }

    /**
     * Core method for wallet manipulations. TNS wallet, base wallet and home wallet come here.
     * Checking it all together to see if there is something wrong.
     * @throws AutoUpgException Exception thrown if issues copying wallet
     */
    public void copyWallet() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WALLET_COPY"));

        boolean fullSuccess = copyTNSWallet();
        // Each copy is called before && so all three run even after a failure. Swapping the
        // operands would skip the remaining copies.
        fullSuccess = copyBaseWallet() && fullSuccess;
        fullSuccess = copyHomeWallet() && fullSuccess;

        if (!fullSuccess) {
            logger.warn(lang.entxt("WALLET_ISSUE", upgCfg.getSID()), lang.txt("WALLET_ISSUE", upgCfg.getSID()));
        }

        logger.info(lang.entxt("END") + lang.entxt("WALLET_COPY"));
        logger.info(lang.entxt("STOP"));

        // Thrown only after END and STOP are logged, so the log block is closed.
        if (!fullSuccess) {
            throw new AutoUpgException(Constants.ERROR1509);
        }
    }

    /**
     * Copy wallet files referenced by the sqlnet.ora of the TNS admin directories.
     * Wallet parameters missing from the target sqlnet.ora are added to it.
     *
     * @return true if successful, false if failed.
     */
    private boolean copyTNSWallet() {
        logger.info(lang.entxt("START"));
        SqlNetFile sourceSqlNet;
        SqlNetFile targetSqlNet;
        String sourceTNS = upgCfg.getSourceTnsAdminDir();
        String targetTNS = upgCfg.getTargetTnsAdminDir();
        // "N/A" means no TNS admin directory is configured, so <home>/network/admin is used
        // instead.
        if (sourceTNS.equals("N/A")) {
            sourceTNS = Paths.get(upgCfg.getSourceHome(), "network", "admin").toString();
        }

        if (targetTNS.equals("N/A")) {
            targetTNS = Paths.get(upgCfg.getTargetHome(), "network", "admin").toString();
        }

        logger.info(lang.entxt("WALLET_TNS_ADMIN_LOCATIONS", upgCfg.getSID(), sourceTNS, targetTNS));

        try {
            sourceSqlNet = new SqlNetFile(Paths.get(sourceTNS, "sqlnet.ora"), logger);
            targetSqlNet = new SqlNetFile(Paths.get(targetTNS, "sqlnet.ora"), logger);
        } catch (IllegalStateException e) {
            return false;
        }

        String sourceWalletLocation = getWalletLocation(sourceSqlNet);
        if (sourceWalletLocation == null) {
            logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
            return true; // this is normal situation - source has no wallet
        }

        String targetDefinition;
        String sourceDefinition;
        boolean addedToTargetOK = true;
        // ENCRYPTION_WALLET_LOCATION and WALLET_LOCATION are each carried over independently.
        for (final String currentParameter : Arrays.asList(ENCRYPTION_WALLET_LOCATION, WALLET_LOCATION)) {
            sourceDefinition = sourceSqlNet.getDefinition(currentParameter);
            targetDefinition = targetSqlNet.getDefinition(currentParameter);
            logger.info(lang.entxt("WALLET_PARAMETER_DETAILS", currentParameter, sourceDefinition, targetDefinition));
  		    
  		    if (sourceDefinition == null) {
            	logger.info(lang.entxt("WALLET_SOURCE_NOT_DEFINED", currentParameter, sourceSqlNet.toString()));
            	continue;
  		    }
  		    
            // An existing target entry is never replaced, even if it points somewhere else.
            if (targetDefinition != null) {
            	logger.info(lang.entxt("WALLET_TARGET_DEFINED", currentParameter, targetSqlNet.toString()));
            	continue;
  		    }
  		    
  		    // A source entry without a DIRECTORY property is skipped and does not count as
  		    // failure.
  		    String walletLocation = sourceSqlNet.getPropertyValue(currentParameter, DIRECTORY_PROPERTY);
            if (walletLocation == null) {
            	logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
            	continue;
            }
            
            // parameter is added to target sqlnet only if source has a value in "DIRECTORY" property under it
            targetDefinition = sourceDefinition.replace(upgCfg.getSourceHome(), upgCfg.getTargetHome());            
            logger.info(lang.entxt("WALLET_ADD_PARAM", currentParameter, targetSqlNet.toString()));
            // The source home path was swapped literally for the target home, e.g.
            // /src/home/wallet becomes /tgt/home/wallet; other paths stay as they are. The "NAME
            // =" prefix is stripped and the entry is added with a null property, so addParameter
            // writes "NAME=" followed by the rest of the original text.
            if (!targetSqlNet.addParameter(targetDefinition.replaceAll(currentParameter + "\\s*=", ""), currentParameter, null)) {
                logger.warn(lang.entxt("WALLET_NO_UPDATE", currentParameter, targetTNS), lang.txt("WALLET_NO_UPDATE", currentParameter, targetTNS));
                addedToTargetOK = false;
            }
        }

        // writeUpdatedFile is called before && so the target is written even when an addition
        // failed.
        addedToTargetOK = targetSqlNet.writeUpdatedFile() && addedToTargetOK;
        String targetWalletLocation = getWalletLocation(targetSqlNet);
        // The location is read from the in-memory entries, so a parameter added above already
        // counts. Without a target location there is nowhere to copy to, which counts as failure.
        if (targetWalletLocation != null) {
            addedToTargetOK = copyWalletFiles(sourceWalletLocation, targetWalletLocation) && addedToTargetOK;
            
        } else {
        	logger.info(lang.entxt("WALLET_NO_LOCATION", targetSqlNet.toString(), upgCfg.getSID()));
        	addedToTargetOK = false;        	
        }

        logger.info(lang.entxt("END"));
        return addedToTargetOK;
    }

    /**
     * Copy wallet files from base wallet.
     * Base wallet is a wallet directory located under source base or target base.
     *
     * @return true if successful, false if failed.
     */
    private boolean copyBaseWallet() {
        logger.info(lang.entxt("START"));
        // Both sides follow <base>/admin/<db unique name>/wallet.
        Path sourceWalletLocation = Paths.get(upgCfg.getSourceBase(), "admin", dbUnqiueName, "wallet");
        Path targetWalletLocation = Paths.get(upgCfg.getTargetBase(), "admin", dbUnqiueName, "wallet");
        boolean baseCopy = copyWalletFiles(sourceWalletLocation.toString(), targetWalletLocation.toString());
        logger.info(lang.entxt("END"));
        return baseCopy;

    }

    /**
     * Copy wallet files from home wallet.
     * Home wallet is a wallet directory located under source home or target home.
     *
     * @return true if successful, false if failed.
     */
    private boolean copyHomeWallet() {
        Path sourceWalletLocation;
        Path targetWalletLocation;
        boolean homeCopy;
        logger.info(lang.entxt("START"));
        sourceWalletLocation = Paths.get(upgCfg.getSourceHome(), "admin", dbUnqiueName, "wallet");
        targetWalletLocation = Paths.get(upgCfg.getTargetHome(), "admin", dbUnqiueName, "wallet");
        homeCopy = copyWalletFiles(sourceWalletLocation.toString(), targetWalletLocation.toString());

        logger.info(lang.entxt("END"));
        return homeCopy;
    }

    /**
     * Copy ewallet.p12 and cwallet.sso files.
     * @param source the directory containing wallet files to copy from
     * @param target the directory to copy files to
     * @return true if copy was successful, false if failed.
     */
    private boolean copyWalletFiles(String source, String target) {
    	// Only exact string equality counts as the same directory; the files are then already in
    	// place.
    	if (source.equals(target)) {
    		return true;
    	}
    	
        // Both files are attempted even if the first copy fails.
        boolean eCopyOK = copyToTargetIfNecessary(Paths.get(source, EWALLET), Paths.get(target, EWALLET));
        boolean cCopyOK = copyToTargetIfNecessary(Paths.get(source, CWALLET), Paths.get(target, CWALLET));
        return eCopyOK && cCopyOK;
    }

    /**
     * Generic method to check if target exist then copy from source to target.
     * Creates target directory if one does not exist.
     *
     * @param source full path including filename of file to copy to the target file
     * @param target full path to target file
     * @return true if successful, false if failed.
     */
    private boolean copyToTargetIfNecessary(Path source, Path target) {
        Path targetDir = target.getParent();
        // A missing source file is not a failure because there is nothing to copy.
        if (!Files.exists(source)) {
        	logger.info(lang.entxt("FILE_DOES_NOT_EXIST", source.toString()));
        	return true;
        }

        // An existing target file is never overwritten and counts as failure.
        if (Files.exists(target) && Files.exists(source)) {
            logger.warn(lang.entxt("FILE_EXISTS", target), lang.txt("FILE_EXISTS", target));
            return false;
        }
        
        if (!Files.exists(targetDir)) {
            try {
                // Creates every missing parent directory.
                Files.createDirectories(targetDir);
            } catch (IOException e) {
                logger.warn(lang.entxt("MKDIR_FAILED", targetDir), lang.txt("MKDIR_FAILED", targetDir));
                return false;
            }
        }
        
        // Permissions are checked first, so an unreadable source or a read-only target directory
        // fails with a warning instead of an exception.
        if (Files.isReadable(source) && Files.isWritable(targetDir)) {
            try {
                logger.info(lang.entxt("COPY_FILE", source, target));
                Files.copy(source, target);
                return true;
                
            } catch (IOException e) {
                logger.warn(lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()), 
                		lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
                return false;
            }
        } else {
        	logger.warn(lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()), 
        			lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
        	return false;        	
        }
    }

    /**
     * Return the TNS parameter that is being used to dictate the location of the wallet.
     *
     * @param sqlnet the sqlnet file to get the parameter from
     * @return the parameter used to dictate the location of the wallet
     *         either WALLET_LOCATION or ENCRYPTION_WALLET_LOCATION
     */
    private String getWalletParameter(SqlNetFile sqlnet) {
        String walletParameter = null;

        // ENCRYPTION_WALLET_LOCATION wins when both are defined; the result is null when neither
        // is.
        if (sqlnet.getDefinition(ENCRYPTION_WALLET_LOCATION) != null) {
            walletParameter = ENCRYPTION_WALLET_LOCATION;

        } else if (sqlnet.getDefinition(WALLET_LOCATION) != null) {
            walletParameter = WALLET_LOCATION;
        }

        logger.info(lang.entxt("WALLET_PARAMETER", sqlnet.toString(), walletParameter));
        return walletParameter;
    }

    /**
     * Return the wallet location based on the sqlnet.ora file
     * Return null if there is no wallet location specified.
     *
     * @param sqlnet the sqlnet file to get the wallet parameter from
     * @return the location or path to the wallet
     */
    private String getWalletLocation(SqlNetFile sqlnet) {
    	String walletParameter = getWalletParameter(sqlnet);
        // Null when no wallet parameter exists or it has no DIRECTORY property.
        String walletLocation = walletParameter != null? sqlnet.getPropertyValue(walletParameter, DIRECTORY_PROPERTY) : null;
        logger.info(lang.entxt("WALLET_LOCATION", sqlnet.toString(), walletLocation));
        return walletLocation;
    }
}
