/*
 * Holds one capacity snapshot and turns it into two outputs. toMap() builds nested LinkedHashMaps
 * and lists of basic types in a fixed key order, and renderTable() writes a text summary with one
 * row per kind. Both read the same components and turn nanosecond wait counters into whole
 * milliseconds by truncation. The table shows byte counts as truncated MiB through mb(), while the
 * map keeps raw bytes. KindReport.shareUsedOfCap() feeds the share figure in both outputs, and
 * metric() turns each optional memory-signal metric into a status plus bytes.
 */
package self.research.ontology.common.admission;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The operator-facing capacity view: effective capacity, baseline, reservations,
 * headroom, active/waiting and per-kind admitted/refused/wait counters,
 * evictable-cache accounts, memory signals, old reservations and the full
 * config — as one immutable snapshot rendered either as a map of basic types
 * or as a fixed-width table.
 *
 * Metrics that are not available are null in the map.
 */
public record CapacityReport(
        Instant generatedAt,
        long capacityBytes,
        long baselineBytes,
        long reservedBytes,
        long peakReservedBytes,
        double headroomFraction,
        List<KindReport> kinds,
        Map<String, Long> cacheAccounts,
        MemorySignals.Report signals,
        LedgerStats.Snapshot totals,
        Map<String, String> config,
        Map<String, String> configSources,
        List<ReservationLedger.Leak> oldReservations,
        Duration oldReservationThreshold) {

    public record KindReport(
            String kind,
            List<String> services,
            int active,
            int waiting,
            long reservedBytes,
            long shareCapBytes,
            double shareCapFraction,
            double shareUsedOfCapacity,
            LedgerStats.KindSnapshot counters) {

        public double shareUsedOfCap() {
            // Fraction of the kind's cap in use, e.g. 256 MiB reserved against a 1024 MiB cap
            // gives 0.25. A cap of zero or less yields 0.0 instead of dividing by zero.
            return shareCapBytes <= 0 ? 0.0 : (double) reservedBytes / shareCapBytes;
        }
    }

    /** JSON-ready structure of basic types. */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so serialized output lists fields in the order
        // written here.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("generatedAt", generatedAt.toString());
        out.put("capacityBytes", capacityBytes);
        out.put("baselineBytes", baselineBytes);
        out.put("reservedBytes", reservedBytes);
        out.put("peakReservedBytes", peakReservedBytes);
        out.put("headroomFraction", headroomFraction);

        List<Object> kindList = new ArrayList<>();
        for (KindReport k : kinds) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", k.kind());
            m.put("services", k.services());
            m.put("active", k.active());
            m.put("waiting", k.waiting());
            m.put("reservedBytes", k.reservedBytes());
            m.put("shareCapBytes", k.shareCapBytes());
            m.put("shareCapFraction", k.shareCapFraction());
            m.put("shareUsedOfCap", k.shareUsedOfCap());
            m.put("offered", k.counters().offered());
            m.put("admitted", k.counters().admitted());
            m.put("completed", k.counters().completed());
            Map<String, Long> refused = new TreeMap<>();
            // Reason names become keys of a TreeMap, so refusals come out sorted by name and as
            // plain strings.
            k.counters().refusedByReason().forEach((r, c) -> refused.put(r.name(), c));
            m.put("refusedByReason", refused);
            m.put("waitCount", k.counters().waitCount());
            // Integer division truncates, so 1_999_999 ns shows as 1 ms and any wait under a
            // millisecond shows as 0.
            m.put("waitSumMillis", k.counters().waitSumNanos() / 1_000_000);
            m.put("waitMaxMillis", k.counters().waitMaxNanos() / 1_000_000);
            kindList.add(m);
        }
        out.put("kinds", kindList);
        out.put("cacheAccounts", cacheAccounts);

        Map<String, Object> sig = new LinkedHashMap<>();
        sig.put("containerSource", signals.containerSource());
        sig.put("containerLimit", metric(signals.containerLimit()));
        sig.put("containerUsageRaw", metric(signals.containerUsageRaw()));
        sig.put("containerUsageAdjusted", metric(signals.containerUsageAdjusted()));
        sig.put("heapMaxBytes", signals.heapMaxBytes());
        sig.put("heapUsedBytes", signals.heapUsedBytes());
        sig.put("heapAfterGcBytes", signals.heapAfterGcBytes());
        sig.put("afterGcAvailable", signals.afterGcAvailable());
        sig.put("directBufferBytes", metric(signals.directBufferBytes()));
        sig.put("mappedBufferBytes", metric(signals.mappedBufferBytes()));
        out.put("signals", sig);

        Map<String, Object> totalsMap = new LinkedHashMap<>();
        totalsMap.put("offered", totals.offered());
        totalsMap.put("admitted", totals.admitted());
        totalsMap.put("completed", totals.completed());
        totalsMap.put("refusedTotal", totals.refusedTotal());
        totalsMap.put("activeCount", totals.activeCount());
        totalsMap.put("waitingNow", totals.waitingNow());
        totalsMap.put("doubleReleaseAttempts", totals.doubleReleaseAttempts());
        out.put("totals", totalsMap);

        out.put("config", config);
        out.put("configSources", configSources);

        List<Object> old = new ArrayList<>();
        for (ReservationLedger.Leak leak : oldReservations) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", leak.id());
            m.put("owner", leak.owner());
            m.put("kind", leak.kind());
            m.put("bytes", leak.bytes());
            // toSeconds truncates, so an age of 59.9 seconds reports 59.
            m.put("ageSeconds", leak.age().toSeconds());
            old.add(m);
        }
        out.put("oldReservations", old);
        out.put("oldReservationThresholdSeconds", oldReservationThreshold.toSeconds());
        return out;
    }

    private static Map<String, Object> metric(MemorySignals.Metric m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", m.status().name());
        // Status is always present; bytes is null only when the metric is unavailable, so a real
        // zero reading stays distinct from a missing one.
        out.put("bytes", m.isAvailable() ? m.bytes() : null);
        return out;
    }

    /** Fixed-width table for humans. */
    public String renderTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("capacity ").append(mb(capacityBytes))
                .append("  baseline ").append(mb(baselineBytes))
                .append("  reserved ").append(mb(reservedBytes))
                .append("  peak ").append(mb(peakReservedBytes))
                .append("  headroom ").append(headroomFraction).append('\n');
        // Header widths match the row format below column by column, so changing one means
        // changing the other.
        sb.append(String.format("%-18s %6s %7s %10s %10s %6s %8s %8s %8s%n",
                "kind", "active", "waiting", "reservedMB", "shareCapMB",
                "share%", "admitted", "refused", "waitMaxMs"));
        for (KindReport k : kinds) {
            // share% is shareUsedOfCap() times 100 rounded by %6.0f, so 0.254 prints as 25.
            // refused is the counters' total across all reasons.
            sb.append(String.format("%-18s %6d %7d %10s %10s %6.0f %8d %8d %8d%n",
                    k.kind(), k.active(), k.waiting(), mb(k.reservedBytes()), mb(k.shareCapBytes()),
                    k.shareUsedOfCap() * 100, k.counters().admitted(), k.counters().refusedTotal(),
                    k.counters().waitMaxNanos() / 1_000_000));
        }
        sb.append("caches:");
        // With no accounts the line reads caches: none and the forEach adds nothing; otherwise
        // each account is appended as name=NMB.
        if (cacheAccounts.isEmpty()) {
            sb.append(" none");
        }
        cacheAccounts.forEach((n, b) -> sb.append(' ').append(n).append('=').append(mb(b)));
        // The signals line comes from the signals object's own toString().
        sb.append('\n').append(signals).append('\n');
        // The old-reservations section is written only when at least one reservation is listed.
        if (!oldReservations.isEmpty()) {
            // toMinutes truncates, so a 90-second threshold prints as 1 min.
            sb.append("reservations older than ").append(oldReservationThreshold.toMinutes()).append(" min:\n");
            for (ReservationLedger.Leak leak : oldReservations) {
                sb.append("  #").append(leak.id()).append(' ').append(leak.owner()).append(' ')
                        .append(leak.kind()).append(' ').append(mb(leak.bytes()))
                        .append(" age ").append(leak.age().toMinutes()).append(" min\n");
            }
        }
        sb.append("config:\n");
        // Each entry is followed by the source string stored under the same key in configSources,
        // shown in brackets.
        config.forEach((k, v) -> sb.append("  ").append(k).append('=').append(v)
                .append("  [").append(configSources.get(k)).append("]\n"));
        return sb.toString();
    }

    private static String mb(long bytes) {
        // Long.MAX_VALUE is printed as unbounded rather than as a huge MiB figure.
        if (bytes == Long.MAX_VALUE) {
            return "unbounded";
        }
        // Truncates to whole MiB, so 1_572_864 bytes (1.5 MiB) prints 1MB and anything under 1 MiB
        // prints 0MB.
        return (bytes / (1024 * 1024)) + "MB";
    }
}
