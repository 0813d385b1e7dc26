package self.research.ontology.common.admission;

/**
 * Outcome of an admission attempt.
 *
 * @param reservation the granted lease, or {@code null} when refused
 * @param reason the machine-readable refusal cause, or {@code null} when admitted
 * @param message human-readable detail
 * @param retryAfterMillis suggested client back-off in milliseconds
 */
public record AdmissionResult(Reservation reservation, RefusalReason reason, String message,
        long retryAfterMillis) {

    /**
     * @param reservation granted lease
     * @return admitted result carrying {@code reservation}
     */
    public static AdmissionResult admitted(Reservation reservation) {
        // An admitted result always carries a zero back-off and no reason.
        return new AdmissionResult(reservation, null, "admitted", 0L);
    }

    /**
     * @param reason machine-readable refusal cause
     * @param message human-readable detail
     * @param retryAfterMillis suggested client back-off
     * @return refused result with no reservation
     */
    public static AdmissionResult refused(RefusalReason reason, String message, long retryAfterMillis) {
        return new AdmissionResult(null, reason, message, retryAfterMillis);
    }

    /**
     * @return {@code true} when a reservation was granted
     */
    public boolean isAdmitted() {
        // Both predicates depend only on the reservation, so exactly one of them is true whatever
        // reason holds.
        return reservation != null;
    }

    /**
     * @return {@code true} when no reservation was granted
     */
    public boolean isRefused() {
        return reservation == null;
    }
}
