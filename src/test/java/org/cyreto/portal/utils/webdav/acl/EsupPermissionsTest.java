/*
 * Checks EsupPermissions on its own, with no host: the order it keeps entries in, which adds it
 * refuses as duplicates, how EsupPermission.equals treats a missing source, which entries become
 * Ace objects for writing, and how remove, contains and toString behave.
 */
package org.cyreto.portal.utils.webdav.acl;

import static org.cyreto.portal.utils.webdav.acl.ACLManagerTest.JOHN;
import static org.cyreto.portal.utils.webdav.acl.ACLManagerTest.USERS;
import static org.cyreto.portal.utils.webdav.acl.ACLManagerTest.direct;
import static org.cyreto.portal.utils.webdav.acl.ACLManagerTest.inherited;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.apache.webdav.lib.Ace;
import org.junit.Test;

/**
 * The rules EsupPermissions and EsupPermission give the jobs of ACLManager.
 */
public class EsupPermissionsTest {

	/**
	 * JUnit makes a new test instance per method, so each test starts from an empty set.
	 */
	private EsupPermissions perms = new EsupPermissions(ACLManager.DEFAULT_SLIDE_USER_PREFIX, ACLManager.DEFAULT_SLIDE_GROUP_PREFIX);

	@Test
	public void orderIsUsersGroupsDeepestFirstThenSpecialPrincipalsDenyBeforeGrant() {
		// Added in the reverse of the expected order, so the result shows the set sorts rather
		// than keeping insertion order.
		String[] principals = { "all", "unauthenticated", "authenticated", "owner", "self", "/slide/roles/a", "/slide/roles/a/b", JOHN };
		for (int i = 0; i < principals.length; i++)
			perms.add(direct(EsupPermission.GRANT, principals[i], EsupPermission.READ));
		perms.add(direct(EsupPermission.DENY, JOHN, EsupPermission.READ));
		// A second identical deny is refused, so add returns false and the set keeps one.
		assertFalse(perms.add(direct(EsupPermission.DENY, JOHN, EsupPermission.READ)));
		String order = "";
		for (Iterator iter = perms.iterator(); iter.hasNext();) {
			EsupPermission perm = (EsupPermission) iter.next();
			order += perm.getPrincipal() + (perm.isDenyPermission() ? " deny, " : ", ");
		}
		// Users before groups, the deeper group first, then self, owner, authenticated,
		// unauthenticated and all; for john the deny comes before the grant.
		assertEquals(JOHN + " deny, " + JOHN + ", /slide/roles/a/b, /slide/roles/a, self, owner, authenticated, unauthenticated, all, ", order);
	}

	@Test
	public void aDirectEntryIsKeptOnceBesideInheritedOnesOfTheSameKey() {
		perms.add(direct(EsupPermission.GRANT, USERS, EsupPermission.WRITE));
		perms.add(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files"));
		perms.add(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/"));
		// The two inherited entries differ by source and both stay, but a second direct entry of
		// the same key is refused, giving three.
		assertFalse(perms.add(direct(EsupPermission.GRANT, USERS, EsupPermission.WRITE)));
		assertEquals(3, perms.size());
	}

	@Test
	public void equalsMatchesAnySourceWhenASideHasNone() {
		EsupPermission fromFiles = inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files");
		// An inherited entry with a null source equals one from /slide/files, while a different
		// source or a direct entry doesn't.
		assertTrue(fromFiles.equals(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, null)));
		assertFalse(fromFiles.equals(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/")));
		assertFalse(fromFiles.equals(direct(EsupPermission.GRANT, USERS, EsupPermission.WRITE)));
	}

	@Test
	public void sortedAceArrayLeavesOutInheritedAndProtectedEntries() {
		perms.add(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files"));
		perms.add(new EsupPermission(EsupPermission.GRANT, EsupPermission.PRINCIPAL_OWNER, EsupPermission.ALL, false, null,
				true, ACLManager.DEFAULT_SLIDE_NAMESPACE, ACLManager.DEFAULT_SLIDE_USER_PREFIX,
				ACLManager.DEFAULT_SLIDE_GROUP_PREFIX));
		perms.add(direct(EsupPermission.DENY, JOHN, EsupPermission.READ));
		// Only direct, unprotected entries go into the array, so the inherited write and the
		// protected owner entry are left out and john's deny remains, still negative.
		Ace[] aces = perms.getSortedAceArray();
		assertEquals(1, aces.length);
		assertEquals(JOHN, aces[0].getPrincipal());
		assertTrue(aces[0].isNegative());
	}

	@Test
	public void removeDropsMatchingDirectEntriesAndContainsGivesNullWhenNoneMatch() {
		perms.add(direct(EsupPermission.GRANT, USERS, EsupPermission.WRITE));
		perms.add(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files"));
		// remove drops the direct entry and leaves the inherited one of the same key; with no
		// direct entry left, a second remove returns false.
		assertTrue(perms.remove(EsupPermission.GRANT, USERS, EsupPermission.WRITE));
		// contains gives null, not false, when nothing matches.
		assertNull(perms.contains(direct(EsupPermission.GRANT, USERS, EsupPermission.WRITE)));
		assertEquals(1, perms.size());
		assertFalse(perms.remove(EsupPermission.GRANT, USERS, EsupPermission.WRITE));
	}

	@Test
	public void toStringPutsABlankLineBetweenSources() {
		perms.add(direct(EsupPermission.GRANT, JOHN, EsupPermission.READ));
		perms.add(inherited(EsupPermission.GRANT, USERS, EsupPermission.WRITE, "/slide/files"));
		// The two entries differ in source, so a blank line sits between their lines.
		assertEquals(" *** " + JOHN + " --> grant read (not protected) (not inherited) \n"
				+ "\n *** " + USERS + " --> grant write (not protected) (inherited from /slide/files) \n", perms.toString());
	}
}
