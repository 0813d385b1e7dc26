/*
 * Declares six ExpiringTable beans, each made by ExpiringTable.of from one table name. With
 * proxyBeanMethods turned off, these methods are plain factories: a direct call to one of them is
 * not routed through the container.
 */
package self.research.ontology.owlEditor.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import self.research.ontology.common.db.ExpiringTable;

/**
 * Registers the cache and assistant tables whose rows expire.
 */
@Configuration(proxyBeanMethods = false)
public class CacheExpiryConfiguration {

    /**
     * Each bean takes its name from its method, so renaming a method changes the name other code
     * may qualify an injection by.
     */
    @Bean
    public ExpiringTable hierarchySnapshotExpiry() {
        return ExpiringTable.of("hierarchy_snapshot");
    }

    @Bean
    public ExpiringTable topLevelClassCacheExpiry() {
        return ExpiringTable.of("top_level_class_cache");
    }

    @Bean
    public ExpiringTable assistantSessionExpiry() {
        return ExpiringTable.of("assistant_session");
    }

    @Bean
    public ExpiringTable assistantEditGroupExpiry() {
        return ExpiringTable.of("assistant_edit_group");
    }

    @Bean
    public ExpiringTable assistantAuditExpiry() {
        return ExpiringTable.of("assistant_audit");
    }

    @Bean
    public ExpiringTable assistantIdempotencyExpiry() {
        return ExpiringTable.of("assistant_idempotency");
    }
}
