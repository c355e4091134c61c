/*
 * Tests the docker-conventions plugin with Gradle's ProjectBuilder by checking how it configures
 * build and push tasks created after it is applied. Each test gets a fresh project from project(),
 * which applies the remote-api plugin before the conventions plugin. The CI test reads CI_*
 * environment variables and captures standard output to check the plugin's log line.
 */
package no.melvevia.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bmuschko.gradle.docker.DockerRegistryCredentials;
import com.bmuschko.gradle.docker.tasks.image.DockerBuildImage;
import com.bmuschko.gradle.docker.tasks.image.DockerPushImage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

class DockerConventionsPluginTest {

    /**
     * Each call gives an independent project named demo, and that name becomes the image name in
     * every expected tag.
     */
    private static Project project() {
        Project project = ProjectBuilder.builder().withName("demo").build();
        project.getPluginManager().apply("com.bmuschko.docker-remote-api");
        project.getPluginManager().apply("no.melvevia.docker-conventions");
        return project;
    }

    @Test
    void outsideCiTagsLocalImagesAndKeepsDefaultCredentials() {
        Project project = project();
        DockerBuildImage build = project.getTasks().create("buildImage", DockerBuildImage.class);
        DockerPushImage push = project.getTasks().create("pushImage", DockerPushImage.class);
        // The version is set after the tasks exist, yet the tags still contain 1.2, so the image
        // set must be computed when it is read.
        project.setVersion("1.2");

        // Outside CI there are three tags: name:version, the same under localhost:5000, and
        // name:latest.
        assertEquals(Set.of("demo:1.2", "localhost:5000/demo:1.2", "demo:latest"), build.getImages().get());
        assertTrue(build.getPull().get());
        // Credentials keep the Docker Hub default URL and have no username.
        assertEquals("https://index.docker.io/v1/", push.getRegistryCredentials().getUrl().get());
        assertNull(push.getRegistryCredentials().getUsername().getOrNull());
    }

    @Test
    void platformFollowsOsArch() {
        String arch = System.getProperty("os.arch");
        try {
            assertEquals("linux/arm64", platformFor("aarch64"));
            assertEquals("linux/amd64", platformFor("x86_64"));
        } finally {
            // Restores the saved architecture so later tests see the real value.
            System.setProperty("os.arch", arch);
        }
    }

    /**
     * Sets os.arch before creating the task, so the plugin resolves the platform from it, for
     * example aarch64 to linux/arm64.
     */
    private static String platformFor(String arch) {
        System.setProperty("os.arch", arch);
        DockerBuildImage build = project().getTasks().create("buildImage", DockerBuildImage.class);
        // The platform must also be a task input, so a change of architecture changes the task's
        // inputs.
        assertEquals(build.getPlatform().get(), build.getInputs().getProperties().get("resolvedDockerPlatform"));
        return build.getPlatform().get();
    }

    /** Runs alone, in the surefire execution that sets the CI_* variables. */
    @Test
    @Tag("ci")
    void inCiTagsOneImageLogsThePushAndSetsCredentials() {
        // Gradle's logging writes to the standard output set when the first project is built.
        PrintStream out = System.out;
        // Autoflush makes the log complete when toString reads it.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            Project project = project();
            DockerBuildImage build = project.getTasks().create("buildImage", DockerBuildImage.class);
            DockerRegistryCredentials credentials =
                    project.getTasks().create("pushImage", DockerPushImage.class).getRegistryCredentials();
            project.setVersion("2.0");

            // In CI there is only one tag, under the registry path from the CI variables.
            assertEquals(Set.of("registry.example/team/app/demo:2.0"), build.getImages().get());
            // Runs the plugin's action directly, which writes the push message without calling
            // Docker.
            build.getActions().get(0).execute(build);
            assertTrue(log.toString().contains("Pushing image [registry.example/team/app/demo:2.0]"));
            assertEquals("registry.example", credentials.getUrl().get());
            assertEquals("ci-user", credentials.getUsername().get());
            assertEquals("ci-secret", credentials.getPassword().get());
        } finally {
            System.setOut(out);
        }
    }
}
