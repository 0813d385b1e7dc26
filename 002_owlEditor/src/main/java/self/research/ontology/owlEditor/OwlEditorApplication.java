/*
 * Boots the Spring application and scans everything under self.research.ontology, so components
 * under self.research.ontology.common are found along with this module's own.
 */
package self.research.ontology.owlEditor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the ontology editor service.
 */
@SpringBootApplication(scanBasePackages = "self.research.ontology")
public class OwlEditorApplication {

    public static void main(String[] args) {
        SpringApplication.run(OwlEditorApplication.class, args);
    }
}
