package no.melvevia.docker;

import com.bmuschko.gradle.docker.DockerRegistryCredentials;
import com.bmuschko.gradle.docker.tasks.image.DockerBuildImage;
import com.bmuschko.gradle.docker.tasks.image.DockerPushImage;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for a Gradle build, with Gradle's ProjectBuilder: applies the plugin to a project of
 * the given name and version, and runs the build task's first action, the one the plugin adds.
 * No Docker engine is called. The CI_* variables come from the environment.
 */
public class Example {

    public static void main(String[] args) {
        Project project = ProjectBuilder.builder().withName(args[0]).build();
        project.getPluginManager().apply("com.bmuschko.docker-remote-api");
        project.getPluginManager().apply("no.melvevia.docker-conventions");
        project.setVersion(args[1]);

        DockerBuildImage build = project.getTasks().create("buildImage", DockerBuildImage.class);
        DockerRegistryCredentials credentials =
                project.getTasks().create("pushImage", DockerPushImage.class).getRegistryCredentials();
        build.getActions().get(0).execute(build);

        System.out.println("images: " + build.getImages().get() + ", platform: " + build.getPlatform().get()
                + ", pull: " + build.getPull().get());
        System.out.println("registry: " + credentials.getUrl().get() + ", user: " + credentials.getUsername().getOrNull());
    }
}
