/*
 * Sets up Maven publishing for an Android library project: one Maven publication per library
 * variant, each with a sources jar and a hand-built POM dependency list, sent to four named remote
 * repositories. mavenPublish applies the maven-publish and signing plugins and checks the required
 * project properties. It then reads credentials and URLs from local properties and declares the
 * repositories, publications and wrapper tasks. Finally it hooks the task graph so that a plain
 * publish run turns off cross-repository tasks. Repository names and variant names are joined into
 * the Gradle task names that the wrapper tasks and the graph hook look up, so all of them must
 * change together.
 */
package cm.android.gradle.publish

import cm.android.gradle.util.Util
import org.gradle.api.Project
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar

public class MavenPublish {
    /**
     * Project property names passed to Util.checkProperties before any configuration;
     * POM_PACKAGING, POM_ARTIFACT_ID and GROUP are read again through Util.getProperty for each
     * publication.
     */
    private static def mavenProps = ["POM_PACKAGING", "POM_ARTIFACT_ID", "GROUP"]

    /**
     * Needs the android extension, since the sources jar task reads project.android when it is
     * created, before the library plugin check.
     */
    public static void mavenPublish(Project project) {
        project.apply plugin: 'maven-publish'
        project.apply plugin: 'signing'

        Util.checkProperties(project, mavenProps)

        // The first two repositories read credentials and URLs with no default, while the private
        // ones fall back to an empty string.
        Properties localProps = Util.getLocalProperties(project)

        project.publishing {

            repositories {
                maven {
                    credentials {
                        username Util.getProperty(localProps, Util.NEXUS_USERNAME)
                        password Util.getProperty(localProps, Util.NEXUS_PASSWORD)
                    }
                    // Gradle builds task names from this name, e.g.
                    // publishReleasePublicationToRepository-Remote-ReleaseRepository, which the
                    // wrapper tasks and graph hook below match as literal strings.
                    name "Repository-Remote-Release"
                    url Util.getProperty(localProps, Util.RELEASE_REPOSITORY_URL)
                }

                maven {
                    credentials {
                        username Util.getProperty(localProps, Util.NEXUS_USERNAME)
                        password Util.getProperty(localProps, Util.NEXUS_PASSWORD)
                    }
                    name "Repository-Remote-Snapshot"
                    url Util.getProperty(localProps, Util.SANPSHOT_REPOSITORY_URL)
                }

                maven {
                    credentials {
                        username Util.getProperty(localProps, "PRIVATE_NEXUS_USERNAME", "")
                        password Util.getProperty(localProps, "PRIVATE_NEXUS_PASSWORD", "")
                    }
                    name "Repository-Remote-Private-Release"
                    url Util.getProperty(localProps, "PRIVATE_RELEASE_REPOSITORY_URL", "")
                }

                maven {
                    credentials {
                        username Util.getProperty(localProps, "PRIVATE_NEXUS_USERNAME", "")
                        password Util.getProperty(localProps, "PRIVATE_NEXUS_PASSWORD", "")
                    }
                    name "Repository-Remote-Private-Snapshot"
                    url Util.getProperty(localProps, "PRIVATE_SANPSHOT_REPOSITORY_URL", "")
                }
            }

            // Export the androidSourcesJar
            project.tasks.create("androidSourcesJar", Jar) {
                // Only the main source set's Java directories are packed, so every variant
                // publication gets the same sources jar.
                from project.android.sourceSets.main.java.srcDirs
                classifier "sources"
            }

            publications {
                // Without the Android library plugin the closure returns early and no publication
                // is declared.
                if (!project.plugins.hasPlugin(Util.PLUGIN_ANDROID_LIBRARY)) {
                    return
                }
                // all also runs for variants added later; the variant name becomes the publication
                // name, so release gives generatePomFileForReleasePublication.
                project.android.libraryVariants.all { variant ->
                    "${variant.name}"(MavenPublication) {
                        // For aar packaging the artifact is the variant's own bundle task, e.g.
                        // debug gives bundleDebug.
                        if ("aar".equals(Util.getProperty(project, "POM_PACKAGING"))) {
                            artifact project.tasks."bundle${variant.name.capitalize()}"
                        } else if ("jar".equals(Util.getProperty(project, "POM_PACKAGING"))) {
                            // The jar task is named after the build type, e.g. debug gives
                            // jarDebug, and it packs that variant's compiled classes.
                            def name = variant.buildType.name
                            def task = project.tasks.create "jar${name.capitalize()}", Jar
                            task.dependsOn variant.javaCompile
                            task.from variant.javaCompile.destinationDir
                            // Leaves out generated R classes so the jar holds only the library's
                            // own classes.
                            task.exclude "**/R.class"
                            task.exclude '**/R$**.class'
                            artifact task
                        }

                        artifact project.tasks.androidSourcesJar

                        // A debug variant gets a snapshot version, e.g. project version 1.2
                        // becomes 1.2-SNAPSHOT; any other variant keeps 1.2.
                        if (variant.name.equalsIgnoreCase("debug")) {
                            publications."${variant.name}".version = project.version + "-SNAPSHOT"
                        } else {
                            publications."${variant.name}".version = project.version
                        }

                        artifactId = Util.getProperty(project, "POM_ARTIFACT_ID")
                        groupId = Util.getProperty(project, "GROUP")

                        pom.withXml {
                            // The dependency list is written by hand into a newly appended
                            // dependencies node.
                            def dependenciesNode = asNode().appendNode('dependencies')

                            // For variant release this reads releaseCompile and then compile, so a
                            // dependency declared in both is written twice.
                            def configurationNames = ["${variant.name}Compile", "compile"]
                            configurationNames.each { configurationName ->
                                project.configurations[configurationName].allDependencies.each {
                                    // The return leaves only this closure call, skipping one
                                    // dependency that has no group or name while the loop goes on.
                                    if (it.group == null || it.name == null) {
                                        return // ignore invalid dependencies
                                    }

                                    def dependencyNode = dependenciesNode.appendNode('dependency')
                                    dependencyNode.appendNode('groupId', it.group)
                                    dependencyNode.appendNode('artifactId', it.name)
                                    dependencyNode.appendNode('version', it.version)

                                    // Each exclude rule turns into an exclusion element holding
                                    // the rule's group and module.
                                    if (it.excludeRules.size() > 0) {
                                        def exclusionsNode = dependencyNode.appendNode('exclusions')
                                        it.excludeRules.each { rule ->
                                            def exclusionNode = exclusionsNode.appendNode('exclusion')

                                            exclusionNode.appendNode('groupId', rule.group)
                                            exclusionNode.appendNode('artifactId', rule.module)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        // Release is sent only to the release repository, and debug, whose version carries
        // -SNAPSHOT, only to the snapshot repository.
        project.task('publishRelease', dependsOn: [
                'generatePomFileForReleasePublication',
                'publishReleasePublicationToRepository-Remote-ReleaseRepository'])
        project.task('publishDebug', dependsOn: [
                'generatePomFileForDebugPublication',
                'publishDebugPublicationToRepository-Remote-SnapshotRepository'])
        // overwrite replaces the publish task that maven-publish adds, so publish runs just the
        // two wrapper tasks above.
        project.task('publish', overwrite: true, dependsOn: ['publishRelease', 'publishDebug'])

        // The same pairing applies for the private repositories, whose URLs come from the PRIVATE_
        // local properties.
        project.task('publishReleaseToPrivate', dependsOn: [
                'generatePomFileForReleasePublication',
                'publishReleasePublicationToRepository-Remote-Private-ReleaseRepository'])
        project.task('publishDebugToPrivate', dependsOn: [
                'generatePomFileForDebugPublication',
                'publishDebugPublicationToRepository-Remote-Private-SnapshotRepository'])
        project.task('publishToPrivate', dependsOn: ['publishReleaseToPrivate', 'publishDebugToPrivate'])

        // whenReady runs after the graph is built and before any task executes, so disabling tasks
        // here still keeps them from running.
        project.gradle.taskGraph.whenReady { taskGraph ->
            def tasks = taskGraph.getAllTasks()
            // When publish is in the graph, every task aimed at a private repository and every
            // release-to-snapshot or debug-to-release task is disabled, and its group is cleared.
            if (tasks.find { 'publish'.equals(it.name) }) {
                tasks.findAll {
                    'publishReleasePublicationToRepository-Remote-Private-ReleaseRepository'.equals(it.name) ||
                            'publishDebugPublicationToRepository-Remote-Private-SnapshotRepository'.equals(it.name) ||
                            'publishDebugPublicationToRepository-Remote-Private-ReleaseRepository'.equals(it.name) ||
                            'publishReleasePublicationToRepository-Remote-Private-SnapshotRepository'.equals(it.name) ||
                            'publishDebugPublicationToRepository-Remote-ReleaseRepository'.equals(it.name) ||
                            'publishReleasePublicationToRepository-Remote-SnapshotRepository'.equals(it.name)
                }.each { task ->
                    task.enabled = false
                    task.group = null
                }
            }
        }

    }

    /**
     * Lists POM metadata in Maven POM element order: organization, issue management, SCM, one
     * license and one developer, each value looked up by a POM_ key.
     */
    private static void pomConfig(Project project) {
        ({
            organization {
                name map.get("POM_ORGANIZATION_NAME")
                url map.get("POM_ORGANIZATION_URL")
            }
            issueManagement {
                system map.get("POM_ISSUEMANAGEMENT_SYSTEM")
                url map.get("POM_ISSUEMANAGEMENT_URL")
            }
            scm {
                url map.get("POM_SCM_URL")
                connection map.get("POM_SCM_CONNECTION")
                developerConnection map.get("POM_SCM_DEV_CONNECTION")
            }
            licenses {
                license {
                    name map.get("POM_LICENCE_NAME")
                    url map.get("POM_LICENCE_URL")
                    distribution map.get("POM_LICENCE_DIST")
                }
            }
            developers {
                developer {
                    id map.get("POM_DEVELOPER_ID")
                    name map.get("POM_DEVELOPER_NAME")
                    organization map.get("POM_DEVELOPER_ORIGANIZATION")
                    organizationUrl map.get("POM_DEVELOPER_ORIGANIZATIONURL")
                }
            }
        })
    }
}
