/*
 * Checks that DiskSpaceGate accepts a small request for a path not yet created, and refuses one
 * too large for the temporary directory's file store with an exception that carries the needed and
 * usable byte counts.
 */
package self.research.ontology.common.disk;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskSpaceGateTest {

    @Test
    void workThatWouldNotFitIsRefused(@TempDir final Path dir) throws Exception {
        final DiskSpaceGate gate = new DiskSpaceGate(0.0, 2.0);
        final long usable = Files.getFileStore(dir).getUsableSpace();

        // The path does not exist yet, and 1,024 bytes must still pass without an exception.
        assertThatCode(() -> gate.requireFree(dir.resolve("not/yet/there"), 1024)).doesNotThrowAnyException();
        // Half the usable space plus 50,000,000 bytes is expected to be refused; the exception
        // then reports neededBytes above usableBytes.
        assertThatThrownBy(() -> gate.requireFree(dir, usable / 2 + 50_000_000))
                .isInstanceOf(InsufficientDiskSpaceException.class)
                .hasMessage(InsufficientDiskSpaceException.MESSAGE)
                .matches(e -> ((InsufficientDiskSpaceException) e).neededBytes() > ((InsufficientDiskSpaceException) e).usableBytes());
    }
}
