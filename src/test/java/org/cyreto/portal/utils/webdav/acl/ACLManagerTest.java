/*
 * Exercises each ACLManager operation against the Slide host, started once for the class and used
 * as root. Every test makes its own collection under /slide/files, so one test's direct entries
 * don't reach another, then checks what getPermissions or the has queries read back. The inherited
 * entries the tests expect are the user role's write grant from /slide/files, and root's all grant
 * and authenticated's read grant from /slide/. The direct and inherited helpers build the values
 * that contains and equals compare against.
 */
package org.cyreto.portal.utils.webdav.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.cyreto.portal.utils.webdav.acl.exception.ReadAclException;
import org.cyreto.portal.utils.webdav.acl.exception.WriteAclException;
import org.junit.BeforeClass;
import org.junit.Test;

import slidehost.SlideHost;

/**
 * Each job of ACLManager against the Slide host of stubs/, each test on a new collection.
 */
public class ACLManagerTest {

	/**
	 * Principal paths of two users and two roles known to the host; the tests grant and deny
	 * against them.
	 */
	static final String JOHN = "/slide/users/john";
	static final String JANE = "/slide/users/jane";
	static final String USERS = "/slide/roles/user";
	static final String ROOTS = "/slide/roles/root";

	private static String url;
	private static WebdavResource root;
	private static ACLManager manager;
	/**
	 * Counts the collections made so far, giving each test a distinct path.
	 */
	private static int collections;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets the host pick a free port; the returned URL carries it.
		url = SlideHost.start(0);
		root = connect("root");
		manager = new ACLManager(root, ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
	}

	private static WebdavResource connect(String user) throws Exception {
		HttpURL httpUrl = new HttpURL(url);
		// Each host user logs in with its own name as password.
		httpUrl.setUserinfo(user, user);
		return new WebdavResource(httpUrl);
	}

	/** A new collection under /slide/files: the host's store lives as long as the JVM. */
	private static String newCollection() throws Exception {
		String path = "/slide/files/test" + (++collections);
		assertTrue(root.mkcolMethod(path));
		return path;
	}

	/**
	 * An entry made directly on the resource: not inherited, with no source and not protected, in
	 * Slide's namespace and prefixes.
	 */
	static EsupPermission direct(boolean negative, String principal, String type) {
		return new EsupPermission(negative, principal, type, false, null, false, ACLManager.DEFAULT_SLIDE_NAMESPACE,
				ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
	}

	/**
	 * Like direct, but inherited from the given source path; the equality test relies on a null
	 * source here.
	 */
	static EsupPermission inherited(boolean negative, String principal, String type, String from) {
		return new EsupPermission(negative, principal, type, true, from, false, ACLManager.DEFAULT_SLIDE_NAMESPACE,
				ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
	}

	@Test
	public void getPermissionsReadsDirectAndInheritedEntries() throws Exception {
		String path = newCollection();
		manager.grant(path, JOHN, EsupPermission.READ);
		EsupPermissions perms = manager.getPermissions(path);
		// Four entries: john's direct read grant plus the three inherited ones, two from /slide/
		// and one from /slide/files.
		assertEquals(4, perms.size());
		assertNotNull(perms.contains(direct(EsupPermission.GRANT, JOHN, EsupPermission.READ)));
		assertNotNull(perms.contains(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files")));
		assertNotNull(perms.contains(inherited(EsupPermission.GRANT, ROOTS, EsupPermission.ALL, "/slide/")));
		assertNotNull(perms.contains(inherited(EsupPermission.GRANT, EsupPermission.PRINCIPAL_AUTHENTICATED, EsupPermission.READ, "/slide/")));
		try {
			// Reading the ACL of a path that was never created must throw ReadAclException.
			manager.getPermissions("/slide/files/missing");
			fail();
		} catch (ReadAclException e) {
		}
	}

	@Test
	public void getPermissionsOfATypeKeepsOnlyThatPrivilege() throws Exception {
		String path = newCollection();
		manager.grant(path, JOHN, EsupPermission.READ);
		// Filtering by WRITE drops john's read grant and the inherited all and read grants,
		// leaving only the user role's inherited write.
		EsupPermissions perms = manager.getPermissions(path, EsupPermission.WRITE);
		assertEquals(1, perms.size());
		assertNotNull(perms.contains(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files")));
	}

	@Test
	public void setPermissionsReplacesTheDirectEntries() throws Exception {
		String path = newCollection();
		manager.grant(path, JOHN, EsupPermission.READ);
		EsupPermissions perms = new EsupPermissions(ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
		perms.add(direct(EsupPermission.DENY, JANE, EsupPermission.READ));
		// setPermissions replaces the direct entries, so john's earlier grant must be gone
		// afterwards.
		manager.setPermissions(path, perms);
		EsupPermissions stored = manager.getPermissions(path);
		assertNotNull(stored.contains(direct(EsupPermission.DENY, JANE, EsupPermission.READ)));
		assertNull(stored.contains(direct(EsupPermission.GRANT, JOHN, EsupPermission.READ)));
		// john may not change the ACL, so the same write made as john must fail with
		// WriteAclException.
		ACLManager asJohn = new ACLManager(connect("john"), ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
		try {
			asJohn.setPermissions(path, perms);
			fail();
		} catch (WriteAclException e) {
		}
	}

	@Test
	public void grantStoresTheEntryInPlaceOfADeny() throws Exception {
		String path = newCollection();
		manager.deny(path, JOHN, EsupPermission.WRITE);
		// Granting what was denied replaces the deny instead of adding a second entry beside it.
		manager.grant(path, JOHN, EsupPermission.WRITE);
		EsupPermissions stored = manager.getPermissions(path);
		assertNotNull(stored.contains(direct(EsupPermission.GRANT, JOHN, EsupPermission.WRITE)));
		assertNull(stored.contains(direct(EsupPermission.DENY, JOHN, EsupPermission.WRITE)));
		try {
			// An unknown privilege name makes the write fail with WriteAclException.
			manager.grant(path, JOHN, "no-such-privilege");
			fail();
		} catch (WriteAclException e) {
		}
	}

	@Test
	public void denyStoresTheEntry() throws Exception {
		String path = newCollection();
		manager.deny(path, JANE, EsupPermission.WRITE);
		assertTrue(manager.hasNotInheritedPermission(path, JANE, EsupPermission.WRITE, EsupPermission.DENY));
	}

	@Test
	public void revokeRemovesTheGrantFirstThenTheDeny() throws Exception {
		String path = newCollection();
		EsupPermissions perms = new EsupPermissions(ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);
		perms.add(direct(EsupPermission.GRANT, JOHN, EsupPermission.READ));
		perms.add(direct(EsupPermission.DENY, JOHN, EsupPermission.READ));
		manager.setPermissions(path, perms);
		// With both a grant and a deny for the same key, one revoke takes the grant and a second
		// takes the deny.
		manager.revoke(path, JOHN, EsupPermission.READ);
		assertFalse(manager.hasNotInheritedPermission(path, JOHN, EsupPermission.READ, EsupPermission.GRANT));
		assertTrue(manager.hasNotInheritedPermission(path, JOHN, EsupPermission.READ, EsupPermission.DENY));
		manager.revoke(path, JOHN, EsupPermission.READ);
		assertFalse(manager.hasNotInheritedPermission(path, JOHN, EsupPermission.READ, EsupPermission.DENY));
	}

	@Test
	public void hasInheritedPermissionFindsOnlyInheritedEntries() throws Exception {
		String path = newCollection();
		manager.grant(path, JOHN, EsupPermission.READ);
		// The user role's write comes only from /slide/files, so one match; john's grant is direct
		// and not counted, giving null.
		assertEquals(1, manager.hasInheritedPermission(path, USERS, EsupPermission.WRITE, EsupPermission.GRANT).size());
		assertNull(manager.hasInheritedPermission(path, JOHN, EsupPermission.READ, EsupPermission.GRANT));
	}

	@Test
	public void hasNotInheritedPermissionFindsOnlyDirectEntries() throws Exception {
		String path = newCollection();
		manager.grant(path, JOHN, EsupPermission.READ);
		assertTrue(manager.hasNotInheritedPermission(path, JOHN, EsupPermission.READ, EsupPermission.GRANT));
		// The user role's write is inherited, so it doesn't count as a direct entry.
		assertFalse(manager.hasNotInheritedPermission(path, USERS, EsupPermission.WRITE, EsupPermission.GRANT));
	}

	@Test
	public void listsPrintThePermissions() throws Exception {
		String path = newCollection();
		manager.deny(path, JANE, EsupPermission.WRITE);
		// Each expected line follows EsupPermission's toString format.
		String jane = " *** /slide/users/jane --> deny write (not protected) (not inherited) \n";
		String users = " *** /slide/roles/user --> grant write (not protected) (inherited from /slide/files) \n";
		String roots = " *** /slide/roles/root --> grant all (not protected) (inherited from /slide/) \n";
		String authenticated = " *** authenticated --> grant read (not protected) (inherited from /slide/) \n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output goes into a buffer so the listings can be compared; the finally block
		// restores it even when an assert fails.
		System.setOut(new PrintStream(out, true));
		try {
			manager.listPermissions(path);
			// Expected order: the user jane, then the roles, then the special principal
			// authenticated; a blank line parts neighbours whose sources differ, and these
			// listings end with an extra empty line.
			assertEquals("ACL sur " + path + "\n" + jane + "\n" + roots + "\n" + users + "\n" + authenticated + "\n\n", out.toString());
			out.reset();
			manager.listPermissions(path, EsupPermission.WRITE);
			assertEquals("ACL sur " + path + "\n" + jane + "\n" + users + "\n\n", out.toString());
			out.reset();
			manager.listNotInheritedPermissions(path);
			// The not-inherited listing holds only jane's deny and, unlike the other two, ends
			// without an extra empty line.
			assertEquals("ACL sur " + path + "\n" + jane + "\n", out.toString());
		} finally {
			System.setOut(stdout);
		}
	}
}
