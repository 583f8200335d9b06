/*
 * Finds the ProGuard files of a project.
 */
package cm.android.gradle.proguard

import org.gradle.api.Project

class ProguardFiles {
    static File getProguardFile(String name, Project project) {
        return project.file(name)
    }
}
