/*
 * Ties a byte charge on a CacheAccount to the lifetime of one object. The bytes are added at once,
 * and a shared Cleaner removes them after the object becomes unreachable. Accounting thus follows
 * garbage collection rather than explicit eviction.
 */
package self.research.ontology.owlEditor.service;

import java.lang.ref.Cleaner;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.CgroupAwareMemorySignals;
import self.research.ontology.common.admission.ReservationLedger;

/**
 * Charges memory held by cached values to a {@link CacheAccount} for as long as the value lives.
 */
public final class RetainedMemory {

    /**
     * One Cleaner serves every registration made here; the credit-back actions run on its thread.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Accounts can only be opened through a ledger. This one is never used for admission, so an
     * account opened here is counted nowhere else.
     */
    private static final ReservationLedger DETACHED = new ReservationLedger(
            new CgroupAwareMemorySignals(), CapacityConfig.defaults(), null, null);

    private RetainedMemory() {
    }

    /** An account that belongs to no service ledger, used until the real one is wired. */
    public static CacheAccount detachedAccount(String name) {
        // Accounts come from the single shared detached ledger, so they are tied to no service's
        // admission decisions.
        return DETACHED.cacheAccount(name);
    }

    /**
     * Charges the bytes now and credits them back once the referent has been garbage collected.
     * The referent is not kept reachable.
     */
    public static void retainUntilCollected(CacheAccount account, Object referent, long bytes) {
        // A null account or referent, or a zero or negative byte count, charges nothing and
        // registers nothing.
        if (account == null || referent == null || bytes <= 0) {
            return;
        }
        account.add(bytes);
        // The cleanup lambda captures only the account and the byte count, never the referent.
        // Capturing the referent would keep it reachable, and the credit would never run.
        CLEANER.register(referent, () -> account.remove(bytes));
    }
}
