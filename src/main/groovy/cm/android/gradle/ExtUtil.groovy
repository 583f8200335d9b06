/*
 * Static helpers that forward to Util and ProguardFiles to read the project's config JSON
 * property, look up keys with a default, and find the project's proguard-rules.pro file.
 */
package cm.android.gradle

import cm.android.gradle.proguard.ProguardFiles
import cm.android.gradle.util.Util

import org.gradle.api.Project

class ExtUtil {
    public static getConfigJson(Project project) {
        return Util.getProperty(project, Util.CONFIG_JSON, null)
    }

    public static def getValue(object, key, defV) {
        return Util.getAt(object, key, defV)
    }

    public static def getValue(object, key) {
        // Passes null as the default, so an absent key yields null.
        return getValue(object, key, null)
    }

    public static File getProguardFile(Project project) {
        String name = "proguard-rules.pro"
        return ProguardFiles.getProguardFile(name, project)
    }
}
