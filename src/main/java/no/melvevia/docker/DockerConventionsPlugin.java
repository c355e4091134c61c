package no.melvevia.docker;

import com.bmuschko.gradle.docker.DockerRegistryCredentials;
import com.bmuschko.gradle.docker.tasks.RegistryCredentialsAware;
import com.bmuschko.gradle.docker.tasks.image.DockerBuildImage;

import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;

/**
 * A plugin that consolidates Docker-related conventions into one place.
 */
public class DockerConventionsPlugin implements Plugin<Project> {
    public static final String ENV_CI_REGISTRY = "CI_REGISTRY";
    public static final String ENV_CI_PROJECT_PATH = "CI_PROJECT_PATH";
    public static final String ENV_CI_REGISTRY_USER = "CI_REGISTRY_USER";
    public static final String ENV_CI_REGISTRY_PASSWORD = "CI_REGISTRY_PASSWORD";

    public static final String PROPERTY_DOCKER_PLATFORM = "dockerPlatform";
    public static final String INPUT_PROPERTY_RESOLVED_DOCKER_PLATFORM = "resolvedDockerPlatform";

    @Override
    public void apply(Project project) {

        ProviderFactory providers = project.getProviders();

        Provider<String> ciRegistry = providers.environmentVariable(ENV_CI_REGISTRY);
        Provider<String> ciProjectPath = providers.environmentVariable(ENV_CI_PROJECT_PATH);

        Provider<String> ciRegistryUser = providers.environmentVariable(ENV_CI_REGISTRY_USER);
        Provider<String> ciRegistryPassword = providers.environmentVariable(ENV_CI_REGISTRY_PASSWORD);

        Provider<String> resolvedPlatform = resolveDockerPlatform(providers);

        // Evaluated lazily so a name or version set later in the build script is still used.
        Provider<String> projectName = providers.provider(() -> project.getName());
        Provider<String> projectVersion = providers.provider(() -> project.getVersion().toString());

        // Configure default properties for DockerBuildImage
        project.getTasks().withType(DockerBuildImage.class).configureEach(t -> {

            // Declaring the platform as an input makes a platform change mark the task out of
            // date.
            t.getInputs().property(INPUT_PROPERTY_RESOLVED_DOCKER_PLATFORM, resolvedPlatform);

            // Always use the resolved platform
            t.getPlatform().set(resolvedPlatform);

            t.getPull().set(true);

            // Calculate the image name to use when pushing
            Provider<List<String>> ciImages = ciRegistry
                    .zip(ciProjectPath, (registry, path) -> String.format("%s/%s", registry, path))
                    .zip(projectName.zip(projectVersion, (n, v) -> String.format("%s:%s", n, v)),
                            (rp, nv) -> List.of(String.format("%s/%s", rp, nv)));

            // Allow local builds using local registry and a 'latest' tag
            Provider<List<String>> localImages = projectName.zip(projectVersion,
                    (n, v) -> List.of(
                            String.format("%s:%s", n, v),
                            String.format("localhost:5000/%s:%s", n, v),
                            String.format("%s:latest", n)
                    ));

            // Use specific image name when in CI, or fallback to local defaults
            Provider<List<String>> images = ciImages.orElse(localImages);

            t.getImages().set(images);

            // Logged only in CI, where the list holds the single CI image.
            t.doFirst(task -> {
                if (ciRegistry.isPresent()) {
                    project.getLogger().lifecycle("Pushing image {}", t.getImages().get());
                }
            });
        });

        /*
        Configure registry credentials for push.
         */
        project.getTasks().withType(RegistryCredentialsAware.class).configureEach(rca -> {
            rca.registryCredentials(drc -> {
                // Outside CI nothing is set. In CI the user and password may still be absent if
                // their variables are missing.
                if (ciRegistry.isPresent()) {
                    drc.getUrl().set(ciRegistry);
                    drc.getUsername().set(ciRegistryUser);
                    drc.getPassword().set(ciRegistryPassword);
                }
            });
        });
    }

    private static Provider<String> resolveDockerPlatform(ProviderFactory providers) {

        List<String> armArchitectures = List.of("aarch64", "arm64");

        // The dockerPlatform property is the platform as given, e.g. "linux/arm64". When it is
        // unset, the JVM's os.arch is matched: "aarch64" or "arm64" give linux/arm64, and any
        // other value gives linux/amd64.
        return providers
                .gradleProperty(PROPERTY_DOCKER_PLATFORM)
                .orElse(providers.systemProperty("os.arch")
                        .map(arch -> armArchitectures.contains(arch)
                                ? "linux/arm64"
                                : "linux/amd64"
                        ));
    }
}
