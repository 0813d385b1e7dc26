/*
 * Builds ObjectId-style text ids from the current seconds, a random process tag drawn once per
 * class load and a shared counter, then formats the twelve bytes as hex.
 */
package self.research.ontology.common.db.sql;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

/** Fresh ids for text primary keys. */
public final class Ids {

    /**
     * The one random source; it fills the process bytes and picks the counter's start.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PROCESS = new byte[5];
    /**
     * RANDOM is declared above, so it is ready when this initializer and the static block run.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    static {
        RANDOM.nextBytes(PROCESS);
    }

    private Ids() {}

    /**
     * An ObjectId as 24 lower-case hex characters: 4 bytes of epoch seconds, 5 random bytes of
     * this process and a 3-byte counter, so ids sort roughly by creation time.
     */
    public static String newObjectId() {
        byte[] id = new byte[12];
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int count = COUNTER.getAndIncrement();
        // Big-endian, so the seconds 0x01020304 become the bytes 01 02 03 04.
        for (int i = 0; i < 4; i++) id[i] = (byte) (seconds >>> (24 - 8 * i));
        System.arraycopy(PROCESS, 0, id, 4, 5);
        // Only the low 24 bits of the counter are kept, so this part repeats every 16,777,216 ids.
        for (int i = 0; i < 3; i++) id[9 + i] = (byte) (count >>> (16 - 8 * i));
        return HexFormat.of().formatHex(id);
    }
}
