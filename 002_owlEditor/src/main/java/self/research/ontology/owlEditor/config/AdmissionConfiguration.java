/*
 * Builds the one ReservationLedger bean from capacity settings read through Spring properties and
 * environment variables, with memory signals from CgroupAwareMemorySignals.
 */
package self.research.ontology.owlEditor.config;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import self.research.ontology.common.admission.CapacityConfig;
import self.research.ontology.common.admission.CgroupAwareMemorySignals;
import self.research.ontology.common.admission.ReservationLedger;

/**
 * The service's memory admission ledger. Its limits are the {@code ontocode.capacity.*} and
 * {@code ontocode.admission.*} settings, read from the Spring environment.
 */
@Configuration(proxyBeanMethods = false)
public class AdmissionConfiguration {

    @Bean
    public ReservationLedger reservationLedger(Environment environment) {
        // Passes the property and environment lookups as functions, plus an empty Map as the third
        // source; how they rank against each other is decided inside CapacityConfig.load.
        CapacityConfig config = CapacityConfig.load(environment::getProperty, System::getenv, Map.of());
        // Unlike the tests, which pass a cgroup directory, a long supplier and a clock, this uses
        // the no-argument signals and passes null for the last two arguments.
        return new ReservationLedger(new CgroupAwareMemorySignals(), config, null, null);
    }
}
