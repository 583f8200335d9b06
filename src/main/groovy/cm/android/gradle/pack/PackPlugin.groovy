/*
 * Deprecated Android packaging plugin. On apply it stops a publish build that lacks a signing
 * property, tags the app name with the sign and flavor values, and sets versionCode and
 * versionName on the android defaultConfig. It also registers a build-finished hook that packs the
 * output when publishing. The version name joins version_prefix, the versionCode and a revision
 * read from the VCS directory, and the packed file name reads that computed versionName.
 */
package cm.android.gradle.pack

import cm.android.gradle.util.Util

import java.util.concurrent.ExecutionException

import org.gradle.api.Plugin
import org.gradle.api.Project

@Deprecated
class PackPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        //项目必须使用android的gradle
        if (!project.android) {
            Util.log("ggg only android")
        }
        if (project.hasProperty(Util.P_PUBLISH) && !project.hasProperty(Util.P_SIGN)) {
            // A publish build must also name a signing property, otherwise apply aborts before any
            // configuration.
            throw new ExecutionException("need -Ps")
        }

        StringBuilder sb = new StringBuilder()
        String sign = Util.getProperty(project, Util.P_SIGN, 'dbg')
        String flavor = Util.getProperty(project, Util.P_FLAVOR, '')
        // With no sign or flavor property this yields "(dbg,)".
        String add = sb.append('(').append(sign).append(',').append(flavor).append(')').toString()
        Util.renameApp(project, add)
        configVersion(project)
        pack(project, add, sign)
    }

    static File getVcsDir(Project project) {
        File vcsDir = project.rootDir
        // When VCS_DIR is set, it is resolved against the root project; otherwise the root
        // directory is used.
        if (project.hasProperty(Util.VCS_DIR)) {
            vcsDir = project.rootProject.file(project.property(Util.VCS_DIR))
        }
        return vcsDir
    }

    /**
     * 获取svn,或git的revision
     * @param project
     * @return
     */
    static String getRevision(Project project) {
        long revision = 0
        // Without the publish property the revision stays 0; the property's value, parsed with
        // fallback 0, is the default passed to getSvnRevision.
        if (project.hasProperty(Util.P_PUBLISH)) {
            String v = project.property(Util.P_PUBLISH)
            long defValue = Util.parse(v, 0)
            File vcsDir = getVcsDir(project)
            revision = Util.getSvnRevision(vcsDir, defValue)
        }
        return String.valueOf(revision)
    }

    private void configVersion(Project project) {
        project.android {
            defaultConfig {
                // version_code must parse as an integer, or configuration fails.
                versionCode Integer.parseInt(String.valueOf(project.version_code))
                versionName Util.computeVersion(project.version_prefix, String.valueOf(project.android.defaultConfig.versionCode),
                    getRevision(project), null)
            }
        }
    }

    private void pack(Project project, add, sign) {
        project.gradle.buildFinished { result ->
            if (result.failure) {
                Util.log("-------- build failure-----------")
                return
            }
            if (project.hasProperty(Util.P_PUBLISH)) {
                Util.log("---------pack--------------")
                def outName = "${project.name}-${project.android.defaultConfig.versionName}-${Util.buildTime('mmss')}-${add}"
                def out = Util.pack2(project, outName, sign)
                Util.log("out = " + out)
                Util.log("=====================doLast success.=========================")
            }
        }
    }
}
