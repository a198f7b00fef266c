package oracle.upgrade.autoupgrade.utils.security;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class is aimed to provide way to protect directories according with 
 * the environment: POSIX and Windows. This involves to protect for certain user and mode
 * in which they should get access (read, write, delete) to directories and files.
 * On Windows permissions are granted to the Administrator and SYSTEM users and the ORA_DBA group.
 * For Posix owner permission should be granted (rwx).
 */
public final class SetProtection {

	/**
	 * Source of the message texts, including the message used when the database has no settings.
	 */
	private final Language lang = Language.getInstance();
	
	
	//owner rwx permission number
	private static final int OWNER_RWX = 0700;	
	
	/**
	 * Set protections for logs in both global and local (upgrade) directory.
	 * Make sure there is no overlapping between them.
	 * @param job Job to get target information
	 * @param settings Setting file information
	 * @param logger Logger 
	 */
	public void setProtections(Job job, Settings settings, UpgLogger logger) {

		// Both flags start set and are cleared when a directory is undefined or covered by the
		// other, so each tree is walked at most once.
		boolean isSetProtOnGlbLogs = true; 
		boolean isSetPortOnLocalLogs = true;
		
		
		// Fails with a NullPointerException carrying the localized message when the job's database
		// has no settings, and then nothing is protected.
		UpgradeConfig uc = Objects.requireNonNull(settings.
				getDbSettings(job.getDbname()), lang.entxt("JM_SETPROT_5", job.getDbname()));
		String glbLogs = settings.getGlobalLogsBase();
		String localLogs = uc.getLogDir();
				
		//no global logs defined
		if(glbLogs == null || glbLogs.isEmpty())
			isSetProtOnGlbLogs = false;
		
		//No local logs defined
		if(localLogs == null || localLogs.isEmpty())
			isSetPortOnLocalLogs = false;
		
		//If both we need to control them overlapping
		if(isSetProtOnGlbLogs && isSetPortOnLocalLogs) {
			//they are the same, protect just one
			if(glbLogs.equals(localLogs))
				isSetPortOnLocalLogs = false;
			//is the global whose contains the local
			else if (glbLogs.length() > localLogs.length()) {
				// This compares whole path components. For example, global
				// "/u01/logs/glb" and local "/u01/logs" skip the global tree, because walking the
				// local one reaches it.
				if(Paths.get(glbLogs).startsWith(Paths.get(localLogs))) 
					isSetProtOnGlbLogs = false;
			//the local contains the global logs, skip the local logs
			} else if (localLogs.length() > glbLogs.length()) {
				// For example, local "/u01/logs/db1" and global "/u01/logs" skip the local tree.
				// Two different paths of equal length are both protected.
				if(Paths.get(localLogs).startsWith(Paths.get(glbLogs)))
					isSetPortOnLocalLogs = false;
			}
		}
		
		if(isSetProtOnGlbLogs)
			protectDir(glbLogs, logger);
		
		if(isSetPortOnLocalLogs)
			protectDir(localLogs, logger);
	}
	
	/**
	 * Protect directory with ACL for POSIX and Windows system, used privileges includes:
	 * <code>
	 * 		PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_READ,
	 *		PosixFilePermission.OWNER_WRITE
	 * </code>
	 * In case Windows <code>
	 * AclEntryPermission.DELETE_CHILD, AclEntryPermission.WRITE_NAMED_ATTRS, 
				AclEntryPermission.EXECUTE, AclEntryPermission.WRITE_DATA,
				AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.READ_ATTRIBUTES,
				AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_DATA, 
				AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ACL,
				AclEntryPermission.SYNCHRONIZE, AclEntryPermission.DELETE
	 * </code>
	 * @param path Directory full path
	 * @param logger Logger
	 */
	private void protectDir(String path, UpgLogger logger) {
		
		// Files.walk yields the start directory itself and then every level below it. The stream
		// is closed by the try-with-resources. Any exception, including a missing root, ends the
		// walk, is logged at debug level and leaves later entries untouched.
		try (Stream<Path> paths = Files.walk(Paths.get(path))) {
	            paths.forEach((p) -> { 
	            	if(Files.exists(p.toAbsolutePath()))
	            		setOwner(p.toAbsolutePath(), logger);
	            	}
	            );
	        } catch (Exception ex) {
	        	/**
	        	 * SKIP THE ERROR, this is triggerred when the files doesn't exist.
	        	 */
	        	logger.debug(lang.entxt("JM_SETPROT_ERROR", path, ex.getMessage()));
	        }
	}
	
	/**
	 * Grant ACL for a certain POSIX and Windows
	 * @param path File or directory to attach the ACLs
	 * @param logger Logger
	 */
	private void setOwner(Path path,  UpgLogger logger) {
		logger.debug(lang.entxt("JM_SETPROT_FILE",path.toString()));
		
		// A failure on one path is only logged at debug level, and the walk goes on with the next
		// path.
		try {			
			if(Constants.IS_WINDOWS) {
				setPermissionsWindows(path);
			} else {
				// 0700 grants the owner read, write and execute, and gives group and others
				// nothing.
				setPermissionsPosix(OWNER_RWX, path);
			}
		} catch (Exception e) {
			logger.debug(lang.entxt("JM_SETPROT_ERROR",path.toString(),e.getMessage()));
		}
	}
	
	/**
	 * Grant permission for Posix system, currently it is set owner rwx permissions 0700
	 * @param filePermissions File permissions 0700
	 * @param targetFile Target file to set permissions posix FS
	 * @throws IOException IO related exceptions
	 */
	private void setPermissionsPosix(int filePermissions, Path targetFile) throws IOException {

        // Keeps the low twelve bits. The setuid, setgid and sticky bits (04000, 02000, 01000) have
        // no PosixFilePermission and are ignored. For example, 0700 yields {OWNER_READ,
        // OWNER_WRITE, OWNER_EXECUTE}.
        filePermissions &= 07777;
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        if ((filePermissions & 0400) != 0)
            perms.add(PosixFilePermission.OWNER_READ);
        if ((filePermissions & 0200) != 0)
            perms.add(PosixFilePermission.OWNER_WRITE);
        if ((filePermissions & 0100) != 0)
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        if ((filePermissions & 0040) != 0)
            perms.add(PosixFilePermission.GROUP_READ);
        if ((filePermissions & 0020) != 0)
            perms.add(PosixFilePermission.GROUP_WRITE);
        if ((filePermissions & 0010) != 0)
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        if ((filePermissions & 0004) != 0)
            perms.add(PosixFilePermission.OTHERS_READ);
        if ((filePermissions & 0002) != 0)
            perms.add(PosixFilePermission.OTHERS_WRITE);
        if ((filePermissions & 0001) != 0)
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        // Replaces the whole permission set instead of adding to it. On a file system without
        // POSIX attributes this throws, and setOwner catches it.
        Files.setPosixFilePermissions(targetFile, perms); 
	}
	
	/**
	 * Grant FullControl permissions to:
	 * <code> 
	 *  Administrator
	 *  SYSTEM
	 *  ORA_DBA (group privilege)
	 * </code>
	 * @param targetFile Target file to set permissions Windows FS.
	 * @throws IOException IO Related exceptions
	 */
	private void setPermissionsWindows(Path targetFile) throws IOException {
      // Get file permissions
      AclFileAttributeView aclAttr = Files.getFileAttributeView(targetFile, AclFileAttributeView.class);
      // A name that cannot be resolved makes the lookup throw before setAcl runs, so that path
      // keeps its existing ACL.
      UserPrincipalLookupService lookupService =
         FileSystems.getDefault().getUserPrincipalLookupService();
      
      UserPrincipal userAdmin = lookupService.lookupPrincipalByName("Administrator");
      UserPrincipal userSystem = lookupService.lookupPrincipalByName("SYSTEM");
      GroupPrincipal userDba = lookupService.lookupPrincipalByGroupName("ORA_DBA");

      // GroupPrincipal extends UserPrincipal, so the same helper builds the entry for the group.
      AclEntry aclAdmin = createACLEntry(userAdmin, AclEntryType.ALLOW);
      AclEntry aclSystem = createACLEntry(userSystem, AclEntryType.ALLOW);
      AclEntry aclDba = createACLEntry(userDba, AclEntryType.ALLOW);
      
      List<AclEntry> acl = new ArrayList<AclEntry>();
      // setAcl replaces the entire ACL. Entries already present, including the owner's, are
      // dropped, and only these three ALLOW entries remain, in this order.
      acl.add(aclSystem); acl.add(aclAdmin); acl.add(aclDba);
      aclAttr.setAcl(acl);
      
	}
	
	/**
	 * 
	 * Creates an ACL entry with permissions and assign to a certain type:
	 * ALLOW, READ, etc.
	 * @param user User to assign the ACL, usually created by looking up with windows
	 * user using {@link UserPrincipal}.
	 * @param setType ACL type according with {@link AclEntryType}
	 * @return Resulting ACL entry with the permissions
	 */
	private AclEntry createACLEntry(UserPrincipal user, AclEntryType setType) {
		
		  // The inherit flags pass the entry on to files and directories created later below this
		  // path. The permission set does not include WRITE_ACL or WRITE_OWNER.
		  AclEntry entry = AclEntry.newBuilder().
			 setType(setType).
			 setPrincipal(user).
			 setPermissions(AclEntryPermission.DELETE_CHILD,
					AclEntryPermission.WRITE_NAMED_ATTRS, 
					AclEntryPermission.EXECUTE,
					AclEntryPermission.WRITE_DATA,
					AclEntryPermission.WRITE_ATTRIBUTES,
					AclEntryPermission.READ_ATTRIBUTES,
					AclEntryPermission.APPEND_DATA,
					AclEntryPermission.READ_DATA,
					AclEntryPermission.READ_NAMED_ATTRS,
					AclEntryPermission.READ_ACL,
					AclEntryPermission.SYNCHRONIZE,
					AclEntryPermission.DELETE
					).
			 setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
			 .build();		
		return entry;
		
	}
}
