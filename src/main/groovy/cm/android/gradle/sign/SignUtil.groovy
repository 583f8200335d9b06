/*
 * Signing settings of the plugins. A signing configuration named NAME is read from
 * signing/NAME.properties under the root project: storeFile (relative to that file),
 * storePassword, keyAlias and keyPassword.
 */
package cm.android.gradle.sign

import cm.android.gradle.util.Util

import java.util.concurrent.ExecutionException

import org.gradle.api.Project

class SignUtil {
    /**
     * A publish build must name a signing configuration with -Ps.
     */
    static void checkEnvironment(Project project) {
        if (project.hasProperty(Util.P_PUBLISH) && !project.hasProperty(Util.P_SIGN)) {
            throw new ExecutionException("need -Ps")
        }
    }

    static void debugSign(Project project) {
        project.android.buildTypes.debug.signingConfig = project.android.signingConfigs.debug
    }

    static Properties getFullProps(Project project, signName) {
        File file = project.rootProject.file("signing/${signName}.properties")
        Properties props = new Properties()
        file.withInputStream { props.load(it) }
        props.storeFile = new File(file.parentFile, props.storeFile).path
        return props
    }
}
