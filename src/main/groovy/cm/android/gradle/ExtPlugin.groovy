/*
 * Applying the plugin only registers the re-signing task that ResignTask sets up.
 */
package cm.android.gradle

import cm.android.gradle.util.ResignTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class ExtPlugin implements Plugin<Project> {

    void apply(Project project) {
        ResignTask.createSignTask(project)
    }
}
