/*
 * Part of the stand-in host of stubs/, not of the library: Slide 2.1 was built against
 * commons-transaction 1.0, in which GenericLock.release returns void. The 1.1 jar that Maven
 * Central serves returns boolean, so ExtendedStore.releaseTransientLocks() fails with
 * NoSuchMethodError. This store, named in stubs/Domain.xml, releases them the same way.
 */
package slidehost;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.transaction.locking.GenericLock;
import org.apache.slide.store.ExtendedStore;

/**
 * Slide's ExtendedStore, releasing the transient locks of the current transaction branch.
 */
public class TransientLockReleasingStore extends ExtendedStore {

	protected void releaseTransientLocks() {
		HashSet held = (HashSet) locks.get();
		if (held == null)
			return;
		Object branch = activeTransactionBranch.get();
		for (Iterator iter = held.iterator(); iter.hasNext();) {
			((GenericLock) iter.next()).release(branch);
		}
	}
}
