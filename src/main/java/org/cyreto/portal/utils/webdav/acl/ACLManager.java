package org.cyreto.portal.utils.webdav.acl;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.AclProperty;
import org.cyreto.portal.utils.webdav.acl.exception.ReadAclException;
import org.cyreto.portal.utils.webdav.acl.exception.WriteAclException;

/**
 * Reads and writes the ACLs of webdav resources.
 */
public class ACLManager {
	
	/** Platform dependent static fields, change this values, for an 
	 *  independent platform implementation of EsupPrtal-Webdav.
	 */
	public final static String DEFAULT_SLIDE_USER_PREFIX = "/slide/users/";
	/**
	 * Group principals are recognised by this path prefix. EsupPermission counts every "/"
	 * separated segment of a group principal as depth, prefix included, so "/slide/roles/a" has
	 * depth 3.
	 */
	public final static String DEFAULT_SLIDE_GROUP_PREFIX = "/slide/roles/";
	/**
	 * Default for the namespace given to the privileges this manager creates in addACL and in its
	 * probes.
	 */
	public final static String DEFAULT_SLIDE_NAMESPACE = "DAV:";
	
	/** Log */
	protected static final Log log = LogFactory.getLog(ACLManager.class);
	
	/** WebdavResource */
	private WebdavResource webDavResource;
	
	/** Namespace used to deal with privileges */
	private String namespace;
	
	/** Prefix of user principals */
	private String userPrefix;
	
	/** Prefix of group principals */
	private String groupPrefix;
	
    /**
     * Constructor using the default namespace.
     * @param webDavResource
     * @param userPrefix
     * @param groupPrefix
     */
	public ACLManager(WebdavResource webDavResource, String userPrefix, String groupPrefix) {
		this(webDavResource, DEFAULT_SLIDE_NAMESPACE, userPrefix, groupPrefix);
	}
	public ACLManager(WebdavResource webDavResource, String namespace, String userPrefix, String groupPrefix) {
		this.webDavResource = webDavResource;
		this.namespace = namespace;
		this.userPrefix = userPrefix;
		this.groupPrefix = groupPrefix;
	}
	
	/**
	 * Get cyreto permissions, used to curate the getAces(...) result (insure for example the 
	 * suppression of duplicates). Because a curated list of permissions can differ from the list get by the ace
	 * results, it is just a warranty of coherent algorithms in all the api.
	 * @param webdavResourcePathName
	 * @return the permissions of the resource
	 */
	public EsupPermissions getPermissions(String webdavResourcePathName) throws IOException, ReadAclException {
		// A null ACL property becomes ReadAclException, so this never returns null. If getAces
		// returns null, the result is an empty EsupPermissions.
		AclProperty acl = webDavResource.aclfindMethod( webdavResourcePathName ) ;
		if ( acl != null ){
			return new EsupPermissions(acl.getAces(), userPrefix, groupPrefix);
		}
		// debug
		if (log.isErrorEnabled()) {
			log.error("tools::webdav::acl --> can't get the permissions, Ace[] is null");
		}	
		throw new ReadAclException();
	}
	
	/**
	 * Get cyreto permissions of the given type, used to curate the getAces(...) result (insure for example the 
	 * suppression of duplicates). Because a curated list of permissions can differ from the list get by the ace
	 * results, it is just a warranty of coherent algorithms in all the api.
	 * @param webdavResourcePathName
	 * @param permissionType
	 * @return the permissions of the resource with this type
	 */
	public EsupPermissions getPermissions(String webdavResourcePathName, String permissionType) throws IOException, ReadAclException {
		AclProperty acl = webDavResource.aclfindMethod( webdavResourcePathName ) ;
		if ( acl != null ){
			// Only privileges named exactly permissionType are kept; the others are skipped.
			return new EsupPermissions(acl.getAces(), permissionType, userPrefix, groupPrefix);
		}
		// debug
		if (log.isErrorEnabled()) {
			log.error("tools::webdav::acl --> can't get the permissions, Ace[] is null");
		}	
		throw new ReadAclException();
	}
	
    /**
     * Remove all the permissions and set new ones.
     */
	public void setPermissions(String webDavResourcePathName, EsupPermissions perms) throws IOException, WriteAclException {
		// The whole ACL is replaced by the entries of perms that are neither inherited nor
		// protected. Inherited and protected entries are never sent.
		Ace[] aces = perms.getSortedAceArray();
		boolean success = webDavResource.aclMethod(webDavResourcePathName, aces);
		// A false result from aclMethod is turned into WriteAclException.
		if ( ! success ) {
			// debug
			if (log.isErrorEnabled()) {
				log.error("tools::webdav::acl --> can't set the permissions");
			}	
			throw new WriteAclException();
		}
	}

	/**
	 * Grant the permission
	 * @param webdavResourcePathName
	 * @param principal
	 * @param permissionType
	 * @return
	 * @throws IOException
	 */
	public EsupPermissions grant(String webdavResourcePathName, String principal, String permissionType) throws IOException, ReadAclException, WriteAclException {
		return addACL(webdavResourcePathName, principal, permissionType, EsupPermission.GRANT);
	}

	/**
	 * Deny the permission
	 * @param webdavResourcePathName
	 * @param principal
	 * @param permissionType
	 * @return
	 * @throws IOException
	 */
	public EsupPermissions deny(String webdavResourcePathName, String principal, String permissionType) throws IOException, ReadAclException, WriteAclException {
		return addACL(webdavResourcePathName, principal, permissionType, EsupPermission.DENY);
	}

	/**
	 * Revoke a permission.
	 * Revoke = delete a granted permission, or a denied one if no granted permission was found.
	 * @param webdavResourcePathName
	 * @param principal
	 * @param permissionType
	 * @return
	 * @throws IOException 
	 */
	public EsupPermissions revoke(String webdavResourcePathName, String principal, String permissionType) throws IOException, ReadAclException, WriteAclException {
		EsupPermissions perms = getPermissions(webdavResourcePathName);	
		// The grant entry is removed when one exists. The deny entry for the same principal and
		// type is removed only when no grant was found, because || stops at the first true.
		boolean found = perms.remove(EsupPermission.GRANT, principal, permissionType);
		found = found || perms.remove(EsupPermission.DENY, principal, permissionType);
		if (!found && log.isErrorEnabled()) {
			log.debug("tools::webdav::acl --> can't revoke the permissions, permission not found");
		}	
		// The ACL is written back even when nothing matched.
		setPermissions(webdavResourcePathName, perms);
		return perms;
	}
	
	/**
	 * Add an ACL
	 * @param webdavResourcePathName
	 * @param principal
	 * @param permissionType
	 * @param negative
	 * @return
	 * @throws IOException
	 */
	private EsupPermissions addACL(String webdavResourcePathName, String principal, String permissionType, boolean negative) throws IOException, ReadAclException, WriteAclException {
		/* Once an action has been set (denied or granted), the revoke 
		 * function can be used to delete it.
		 */
		revoke(webdavResourcePathName, principal, permissionType);
		// Get current permissions
		EsupPermissions perms = getPermissions(webdavResourcePathName);	
		// Add the new permission
		EsupPermission perm = new EsupPermission(negative, principal, permissionType, false, null, false, namespace, userPrefix, groupPrefix);
		// revoke has already removed one matching entry (grant first, otherwise deny) and written
		// the ACL. The list is read again so the new entry is added to the server's current state.
		// The entry is direct and unprotected, so getSortedAceArray will send it.
		perms.add(perm);
		// Save
		setPermissions(webdavResourcePathName, perms);
		return perms;
	}
	
	/**
	 * Tells whether a principal has an inherited permission on the target resource.
	 * @return the matching inherited permissions, or null if there is none
	 * @throws IOException 
	 * @throws ReadAclException 
	 */
	public Vector hasInheritedPermission(String webdavResourcePathName, String principal, String permissionType, boolean negative) throws IOException, ReadAclException {
		EsupPermissions perms = getPermissions(webdavResourcePathName);
		// This probe has inherited set to true and no source. EsupPermission.equals skips the
		// source check when either source is null, so inherited entries from any parent match.
		// Protected is false, so protected inherited entries do not match.
		EsupPermission perm = new EsupPermission(negative, principal, permissionType, true, null, false, namespace, userPrefix, groupPrefix);
		return perms.contains(perm);		
	}
	
	/**
	 * Tells whether a principal has an directly associated permission on the target resource
	 * @throws ReadAclException 
	 * @throws IOException 
	 */
	public boolean hasNotInheritedPermission(String webdavResourcePathName, String principal, String permissionType, boolean negative) throws IOException, ReadAclException  {
		EsupPermissions perms = getPermissions(webdavResourcePathName);
		// This matches only direct, unprotected entries, because equals also compares the
		// inherited and protected flags.
		EsupPermission perm = new EsupPermission(negative, principal, permissionType, false, null, false, namespace, userPrefix, groupPrefix);
		if ( perms.contains(perm) != null )
			return true ;
		else
			return false ;
	}
	
	/**
	 * List the permissions of this webdavResource using a not parameterable layout. For
	 * a parameterable layout use the <code>toString()</code> of the EsupPermissions object.
	 * @param webdavResourcePathName
	 * @throws HttpException
	 * @throws IOException
	 * @throws Exception
	 */
	public void listPermissions(String webdavResourcePathName) throws HttpException, IOException, Exception {
		// ACL
		System.out.println("ACL sur " + webdavResourcePathName);
		EsupPermissions perms = getPermissions(webdavResourcePathName);					
		System.out.println( perms );
		System.out.println();
	}
	
	/**
	 * List the permissions of this webdavResource using a not parameterable layout. For
	 * a parameterable layout use the <code>toString()</code> of the EsupPermissions object.
	 * @param webdavResourcePathName
	 * @throws HttpException
	 * @throws IOException
	 * @throws Exception
	 */
	public void listPermissions(String webdavResourcePathName, String permissionType) throws HttpException, IOException, Exception {
		// ACL
		System.out.println("ACL sur " + webdavResourcePathName);
		EsupPermissions perms = getPermissions(webdavResourcePathName, permissionType);					
		System.out.println( perms );
		System.out.println();
	}
	/**
	 * List the permissions set on this resource (skip the inherited permissions).
	 * @param webdavResourcePathName
	 * @throws IOException
	 * @throws Exception
	 */
	public void listNotInheritedPermissions(String webdavResourcePathName) throws IOException, Exception {
		// ACL
		System.out.println("ACL sur " + webdavResourcePathName);
		EsupPermissions perms = getPermissions(webdavResourcePathName);					
		// Print only if this (and not its parents) have the permission.
		// For a more parameterable layout, use the toString() of the EsupPermissions object.
		boolean found = false;
		for (Iterator iter = perms.iterator(); iter.hasNext();) {
			EsupPermission perm = (EsupPermission) iter.next();
			if(!perm.isInherited())	{
				// Only the inherited flag filters here, so protected direct entries are printed
				// too.
				System.out.println(" *** " + perm);
			}
		}
		System.out.println();
	}
	
}
