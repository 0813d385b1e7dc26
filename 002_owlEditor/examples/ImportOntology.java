// Example of the editor's upload step, which is not part of this back end: starts the service as
// OwlEditorApplication does, imports an ontology file into a project and keeps serving.
// Arguments: the project id, the ontology file, then any arguments for the service.
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import self.research.ontology.owlEditor.OwlEditorApplication;
import self.research.ontology.owlEditor.service.ProjectImportService;
import self.research.ontology.owlEditor.service.ProjectMetadataService;

public class ImportOntology {

    public static void main(String[] args) throws Exception {
        // args[0] and args[1] are required; with fewer arguments main throws
        // ArrayIndexOutOfBoundsException before the service starts.
        String projectId = args[0];
        Path file = Path.of(args[1]);
        // Only the arguments after the first two reach Spring, so the service gets its usual
        // command line.
        ConfigurableApplicationContext context = SpringApplication.run(OwlEditorApplication.class,
                Arrays.copyOfRange(args, 2, args.length));
        // Blocks until the import finishes, for at most five minutes; a timeout or a failed import
        // ends main with an exception while the context stays open.
        context.getBean(ProjectImportService.class).submitImport(projectId, file).get(5, TimeUnit.MINUTES);
        // Prints the project's status afterwards; orElseThrow throws if no status was recorded for
        // the project.
        System.out.println(context.getBean(ProjectMetadataService.class).readStatus(projectId).orElseThrow());
    }
}
