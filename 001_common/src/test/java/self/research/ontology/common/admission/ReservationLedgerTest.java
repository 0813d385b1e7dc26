/*
 * Tests ReservationLedger against a temporary directory that stands in for the cgroup, holding
 * memory.max and memory.current files, with the default capacity settings. Admission decisions
 * therefore follow only those two files and the other reservations already held. One test covers
 * an admission, a blocked acquire that another reservation's close wakes, leak reporting through
 * LedgerWatchdog and the counting of a second release. The other walks through every refusal
 * reason in order, and each admission in it narrows what later requests can get.
 */
package self.research.ontology.common.admission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A container of 1,000,000 bytes: with the default 25% headroom the ledger admits 750,000. */
class ReservationLedgerTest {

    @TempDir
    Path cgroup;
    private ReservationLedger ledger;

    @BeforeEach
    void container() throws Exception {
        // A memory.max of 1,000,000 gives the 750,000 capacity; memory.current starts at 100,000,
        // low enough that pressure applies only once refusalsNameTheirReason raises it.
        Files.writeString(cgroup.resolve("memory.max"), "1000000\n");
        Files.writeString(cgroup.resolve("memory.current"), "100000\n");
        // Built anew for each test, so reservations from one test never carry into the other.
        ledger = new ReservationLedger(new CgroupAwareMemorySignals(cgroup), CapacityConfig.defaults(), () -> 0L,
                Clock.systemUTC());
    }

    @Test
    void admitsWaitsForAReleaseAndReportsWhatIsHeld() throws Exception {
        assertThat(ledger.capacityBytes()).isEqualTo(750_000);
        final AdmissionResult alice = ledger.tryReserve("alice", WorkKind.EXECUTE_RULES, 200_000);
        assertThat(alice.isAdmitted()).isTrue();

        // Rule runs may take 40% (300,000): bob waits until alice is done.
        final CompletableFuture<AdmissionResult> bob = CompletableFuture.supplyAsync(
                () -> ledger.acquire("bob", WorkKind.EXECUTE_RULES, 200_000, Duration.ofSeconds(20)));
        // Waits until bob is blocked inside acquire before alice releases, so the wake-up on
        // release is what gets tested, not bob simply arriving late.
        await().until(() -> ledger.stats().snapshot().waitingNow() == 1);
        alice.reservation().close();
        final AdmissionResult admitted = bob.get(10, TimeUnit.SECONDS);
        assertThat(admitted.isAdmitted()).isTrue();
        // Only bob's 200,000 is held, because closing alice's reservation gave hers back.
        assertThat(ledger.reservedBytes()).isEqualTo(200_000);

        final List<ReservationLedger.Leak> leaks = new ArrayList<>();
        // With Duration.ZERO, bob's reservation, still open, is the one leak reported.
        new LedgerWatchdog(ledger, Duration.ZERO, leaks::addAll).checkOnce();
        assertThat(leaks).extracting(ReservationLedger.Leak::owner).containsExactly("bob");

        assertThat(admitted.reservation().release()).isTrue();
        // A second release returns false instead of throwing and is counted in
        // doubleReleaseAttempts.
        assertThat(admitted.reservation().release()).isFalse();
        assertThat(ledger.stats().snapshot().doubleReleaseAttempts()).isEqualTo(1);
        // With nothing held and memory.current unchanged, the full 750,000 is available again.
        assertThat(ledger.availableBytes()).isEqualTo(750_000);
    }

    @Test
    void refusalsNameTheirReason() throws Exception {
        // A request for zero bytes is refused as INVALID.
        assertThat(ledger.tryReserve("alice", WorkKind.EXECUTE_RULES, 0).reason()).isEqualTo(RefusalReason.INVALID);
        // 400,000 is more than the whole 300,000 share for rule runs; the test expects TOO_LARGE
        // for it.
        assertThat(ledger.tryReserve("alice", WorkKind.EXECUTE_RULES, 400_000).reason()).isEqualTo(RefusalReason.TOO_LARGE);
        assertThat(ledger.tryReserve("alice", WorkKind.EXECUTE_RULES, 100_000).isAdmitted()).isTrue();
        // alice already holds 100,000, so even 10 more bytes is refused on her owner limit.
        assertThat(ledger.tryReserve("alice", WorkKind.EXECUTE_RULES, 10).reason()).isEqualTo(RefusalReason.OWNER_LIMIT);
        // bob's 250,000 added to alice's 100,000 of rule runs would pass the 300,000 share.
        assertThat(ledger.tryReserve("bob", WorkKind.EXECUTE_RULES, 250_000).reason())
                .isEqualTo(RefusalReason.KIND_SHARE_EXCEEDED);
        // Reasoning and DL queries fall under other shares, so carol's 300,000 and dave's 225,000
        // are admitted, bringing what is held to 625,000.
        assertThat(ledger.tryReserve("carol", WorkKind.REASONING, 300_000).isAdmitted()).isTrue();
        assertThat(ledger.tryReserve("dave", WorkKind.DL_QUERY, 225_000).isAdmitted()).isTrue();
        // Only 125,000 of the 750,000 is left, so erin's 200,000 is OVER_CAPACITY.
        assertThat(ledger.tryReserve("erin", WorkKind.IMPORT_PARSE, 200_000).reason()).isEqualTo(RefusalReason.OVER_CAPACITY);
        // The same request through acquire waits 50 ms, nothing is released, and it ends as
        // WAIT_TIMEOUT with the busy retry hint.
        final AdmissionResult timedOut = ledger.acquire("erin", WorkKind.IMPORT_PARSE, 200_000, Duration.ofMillis(50));
        assertThat(timedOut.reason()).isEqualTo(RefusalReason.WAIT_TIMEOUT);
        assertThat(timedOut.retryAfterMillis()).isEqualTo(ReservationLedger.RETRY_AFTER_BUSY_MILLIS);

        // memory.current at 900,000 of 1,000,000 makes even a 10-byte upload fail on container
        // pressure, with its own retry hint.
        Files.writeString(cgroup.resolve("memory.current"), "900000\n");
        final AdmissionResult pressure = ledger.tryReserve("frank", WorkKind.UPLOAD, 10);
        assertThat(pressure.reason()).isEqualTo(RefusalReason.CONTAINER_PRESSURE);
        assertThat(pressure.retryAfterMillis()).isEqualTo(ReservationLedger.RETRY_AFTER_PRESSURE_MILLIS);
        // Seven refusals in all: INVALID, TOO_LARGE, OWNER_LIMIT, KIND_SHARE_EXCEEDED,
        // OVER_CAPACITY, WAIT_TIMEOUT and CONTAINER_PRESSURE.
        assertThat(ledger.stats().snapshot().refusedTotal()).isEqualTo(7);
    }
}
