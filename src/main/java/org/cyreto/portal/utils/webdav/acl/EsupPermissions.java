package org.cyreto.portal.utils.webdav.acl;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;

/**
 * Contains a list of permissions.
 */ 
public class EsupPermissions {
	
	/** Log */
	protected static final Log log = LogFactory.getLog(EsupPermissions.class);
	
	/** List of Permissions sorted by weight, help for
	 *  comparisons methods. The sorted set insure
	 *  that two equals permissions will not be 
	 *  stored twice.
	 */
	private TreeSet permissions;
	
	/** Prefix of user principals */
	private String userPrefix;
	
	/** Prefix of group principals */
	private String groupPrefix;
	
	/** Default constructor.
	 */
	public EsupPermissions(){
		// permissions and both prefixes stay null, so the object must be filled through clone
		// before any other method is used.
		super();
	}
	
	public EsupPermissions(String userPrefix, String groupPrefix) {
		// This gives an empty set, because a null Ace array adds nothing.
		this(null, userPrefix, groupPrefix);
	}
	
	/**
	 * Constructor, create if needed the whole permissions
	 * I mean all the <code>EsupPermission</code>
	 * when instantiating the object, i.e. create a permission ->(principal, Ace[]) EsupPermission for all
	 * the Privilege PV present on a Ace(principal, Pv). 
	 * For example: if the Ace(principal, Pv) is associated at 
	 * the Ace[] Pvs read and read-properties, the permission are 
	 * split to create two <code>EsupPermission</code>
	 */
	public EsupPermissions(Ace[] aces, String userPrefix, String groupPrefix) {
		// The TreeSet orders by EsupPermission.compareTo and drops an entry that compares 0 with
		// one already present. Of two direct entries with the same principal, mode and type, only
		// the first one read survives.
		permissions = new TreeSet();
		this.userPrefix = userPrefix;
		this.groupPrefix = groupPrefix;
		if ( aces != null ){
			for (int i = 0; i < aces.length; i++) {
				Ace ace = aces[i];
				boolean negative = ace.isNegative();
				String principal = ace.getPrincipal();
				boolean inherited = ace.isInherited();
				String inheritedFrom = ace.getInheritedFrom();
				boolean protectedPermission = ace.isProtected();
				// Get the privilege iterator of this ace
				Enumeration enumeration = ace.enumeratePrivileges();
				// One EsupPermission is made per privilege. An ace granting read and write to one
				// principal becomes two entries, each with the ace's flags and its own privilege
				// namespace.
				while (enumeration.hasMoreElements()) {
					Privilege p = (Privilege) enumeration.nextElement();
					String permissionType = p.getName();
					// Create the cyreto permission object
					EsupPermission perm = 
						new EsupPermission(negative, principal, permissionType, inherited, inheritedFrom, protectedPermission, p.getNamespace(), userPrefix, groupPrefix);
					add(perm);
				}
			}
		} else {
			// Debug
			if (log.isDebugEnabled()) {
				log.debug("tools::webdav::acl --> Ace[] is null, can't read ACL");
			}
		}
	}
	
	public EsupPermissions(Ace[] aces, String permissionType, String userPrefix, String groupPrefix){
		permissions = new TreeSet();
		this.userPrefix = userPrefix;
		this.groupPrefix = groupPrefix;
		if ( aces != null ){
			for (int i = 0; i < aces.length; i++) {
				Ace ace = aces[i];
				boolean negative = ace.isNegative();
				String principal = ace.getPrincipal();
				boolean inherited = ace.isInherited();
				String inheritedFrom = ace.getInheritedFrom();
				boolean protectedPermission = ace.isProtected();
				// Get the privilege iterator of this ace
				Enumeration enumeration = ace.enumeratePrivileges();
				while (enumeration.hasMoreElements()) {
					Privilege p = (Privilege) enumeration.nextElement();
					String localPermissionType = p.getName();
					// This is an exact, case-sensitive name match.
					if ( localPermissionType.equals(permissionType) ){
						// Create the cyreto permission object
						EsupPermission perm = 
							new EsupPermission(negative, principal, permissionType, inherited, inheritedFrom, protectedPermission, p.getNamespace(), userPrefix, groupPrefix);
						add(perm);
					}
				}
			}
		} else {
			// Debug
			if (log.isDebugEnabled()) {
				log.debug("tools::webdav::acl --> Ace[] is null, can't read ACL");
			}
		}
	}
	
	/** Clone the object passed in param to this
	 */
	public void clone(EsupPermissions perms){
		this.groupPrefix = perms.groupPrefix;
		this.userPrefix = perms.userPrefix;
		// The set itself is shared between the two objects. An add through either one is seen by
		// both, until a remove on one of them replaces its set.
		this.permissions = perms.permissions;
	}
	
	/**
	 * Get the sorted ace array that can be directly use to set all the permissions,
	 * only the not inherited and not protected permissions are kept.
	 * @return ace array
	 */
	public Ace[] getSortedAceArray() {
		Vector v = new Vector() ;
		for (Iterator iter = iterator(); iter.hasNext();) {
			EsupPermission perm = (EsupPermission) iter.next();
			// Inherited and protected entries are left out, so arguments (3) and (4) are always
			// false.
			if ( !perm.isInherited() && !perm.isProtectedPermission() ){
				Ace ace = new Ace( 
						perm.getPrincipal(),           // (1)principal
						!perm.isGrantPermission(),     // (2)negative
						perm.isProtectedPermission(),  // (3)protected
						perm.isInherited(),            // (4)inherited
						perm.getInheritedFrom()	);     // (5)inheritedFrom
				// Each ace carries a single privilege, and the array follows the set order: for
				// example, users before groups, and deny before grant for the same principal.
				ace.addPrivilege( new Privilege( perm.getNamespace(), perm.getPermissionType(), null ) );
				v.addElement( ace ) ;
			}
		}
		// Transform the Vector in ace array
		Ace[] aces = new Ace[ v.size() ];
		for (int i=0; i< v.size(); i++)
			aces[i] = (Ace)v.elementAt(i) ;
		return aces ;
	}
	
	/***************************** Util functions *************************/
	/**
	 * Add a permission to the set of permissions if it
	 * is not already in the set.
	 * @param perm permission to add
	 * @return if the permission is added
	 */
	public boolean add(EsupPermission perm){
		if (log.isDebugEnabled()) {
			log.debug("tools::webdav::acl --> new permission added");
		}
		return permissions.add(perm);
	}
	
	/**
	 * Find the permissions of the set equal to the given one.
	 * @param perm
	 * @return the matching permissions, null if there is none
	 * 		   @see EsupPermission.equals()
	 */
	public Vector contains(EsupPermission perm){
		Vector perms = new Vector();
		EsupPermission iterPerm;
		for (Iterator iter = permissions.iterator(); iter.hasNext();) {
			iterPerm = (EsupPermission) iter.next();
			// A linear scan with equals is used because one probe can match several entries, such
			// as inherited entries from several parents when the probe has no source.
			if ( iterPerm.equals(perm) ){
				perms.add(iterPerm);
			}
		}
		// This returns null, not an empty Vector, when nothing matches, and callers test for null.
		if ( perms.size() == 0 )
			return null;
		return perms;
	}
	
	/**
	 * Is these permissions empty.
	 * @return true if the set is empty else false
	 */
	public boolean isEmpty(){
		return permissions.isEmpty();
	}
	
	/**
	 * Get the string before the last slash.
	 * @param s
	 * @return the string before the last slash
	 */
	private String getStringBeforeLastSlash(String s){
		int index = s.lastIndexOf("/");
		return s.substring(0, index);
	}
	
	/**
	 * Get an iterator on the permissions.
	 * @return iterator on the permissions
	 */
	public Iterator iterator(){
		return permissions.iterator();
	}
	
	/**
	 * Revoke the given not inherited permission from the set.
	 * @param negative
	 * @param principal
	 * @param permissionType
	 * @return true if the permission has been deleted
	 */
	public boolean remove(boolean negative, String principal, String permissionType){
		// Rebuild the set without the matching permissions
		TreeSet newTree = new TreeSet();
		// The probe's namespace does not matter, because equals ignores it. Only direct,
		// unprotected entries match, since the probe has inherited and protected set to false.
		EsupPermission perm = new EsupPermission(negative, principal, permissionType, false, null, false, ACLManager.DEFAULT_SLIDE_NAMESPACE, userPrefix, groupPrefix);
		boolean deleted = false;
		for (Iterator iter = permissions.iterator(); iter.hasNext();) {
			EsupPermission iterPerm = (EsupPermission) iter.next();
			if ( !iterPerm.equals(perm) ){
				newTree.add(iterPerm);
			}else {
				deleted = true;
			}					
		}		
		// The set is rebuilt because matching uses equals, not the tree order. Every matching
		// entry is dropped, not just the first.
		permissions = newTree;
		return deleted;
	}
	
	/**
	 * Get the number of permissions stored in the set.
	 * @return the number of permissions
	 */
	public int size(){
		return permissions.size();
	}
	
	/**
	 * Gives a standard toString interface for a collection of permissions.
	 */
	public String toString() {
		String s = "";
		String lastInheritedFrom = "";
		for (Iterator iter = iterator(); iter.hasNext();) {
			EsupPermission perm = (EsupPermission) iter.next();
			String inheritedFrom = perm.getInheritedFrom();
			if ( inheritedFrom == null )
				inheritedFrom = "";
			// A blank line is added each time the source differs from the previous entry's. A null
			// source counts as empty, so direct entries at the start get no blank line.
			if ( !lastInheritedFrom.equals(inheritedFrom) ){
				s += "\n";
				lastInheritedFrom = inheritedFrom;
			}
			s += " *** " + perm + "\n";
		}
		return s;
	}
}
