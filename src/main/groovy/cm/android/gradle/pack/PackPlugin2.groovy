/*
 * Gradle plugin that checks the signing environment and applies debug signing, tags the app name
 * with a "(%s,flavor)" template, and sets versionCode and versionName. It then registers a
 * build-finished hook. After a successful build, that hook can re-sign the APKs under
 * build/outputs/apk, and can pack the output under a name built from the same template. The
 * versionName carries an SVN revision only when the publish property is set; otherwise the
 * revision is "0".
 */
package cm.android.gradle.pack

import cm.android.gradle.sign.SignUtil
import cm.android.gradle.util.IoUtil
import cm.android.gradle.util.Util

import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.FileTree

/**
 * 考虑签名多渠道情况
 */
class PackPlugin2 implements Plugin<Project> {

    @Override
    public void apply(Project project) {

        // A non-Android project is only logged here; the rest of apply still runs.
        if (!project.android) {
            Util.log("ggg only android")
        }

        SignUtil.checkEnvironment project
        SignUtil.debugSign project

        String flavor = Util.getProperty(project, Util.P_FLAVOR, "")
        // A format template filled later with the sign name: flavor "xm" gives "(%s,xm)", which
        // becomes "(bob,xm)" for sign name "bob".
        String add = "(" + '%s' + "," + flavor + ")"
        // 包名增加渠道和签名用户名
        Util.renameApp(project, add)

        // 修改versionCode
        configVersion(project)

        pack(project, add)
    }

    /**
     * Returns the root directory unless the VCS directory property is set, which is then resolved
     * against the root project.
     */
    static File getVcsDir(Project project) {
        File vcsDir = project.rootDir
        if (project.hasProperty(Util.VCS_DIR)) {
            vcsDir = project.rootProject.file(project.property(Util.VCS_DIR))
        }
        return vcsDir
    }

    static String getRevision(Project project) {
        long revision = 0
        if (project.hasProperty(Util.P_PUBLISH)) {
            String v = project.property(Util.P_PUBLISH)
            // The parsed publish value is passed to the SVN lookup as its default revision.
            long defValue = Util.parse(v, 0)
            File vcsDir = getVcsDir(project)
            revision = Util.getSvnRevision(vcsDir, defValue)
        }
        return String.valueOf(revision)
    }


    static File createUnsigned(Project project, File apkFile, String suffix) {
        def zin = new ZipFile(apkFile)
        /**销毁原有签名，并输出到临时文件*/
        File tmp = new File(project.rootProject.buildDir, apkFile.name + suffix)

        boolean create = IoUtil.createFile(tmp)
        if (!create) {
            throw new IOException("${tmp} create fail!")
        }

        tmp.withOutputStream { os ->
            def zos = new ZipOutputStream(os)
            // Entries ending in MF, SF, RSA, DSA or EC are dropped, so the copied archive carries
            // no old v1 signature files.
            zin.entries().each { entry ->
                if (!Util.isExtension(entry.name, "MF", "SF", "RSA", "DSA", "EC")) {
                    // Setting -1 makes ZipOutputStream recompute the compressed size; a reused
                    // entry's old size would otherwise not match the newly deflated data.
                    entry.compressedSize = -1
                    zos.putNextEntry(entry)
                    zos << zin.getInputStream(entry).bytes
                    zos.closeEntry()
                }
            }
            // Closing the zip stream writes the central directory before withOutputStream closes
            // the file.
            IoUtil.closeQuietly(zos)
        }
        IoUtil.closeQuietly(zin)
        return tmp
    }

    static void signedFiles(Project project, def props) {
        def srcFile = new File(project.buildDir.getCanonicalFile(), "outputs/apk")
        FileTree tree = project.fileTree(dir: srcFile)
        // Only APKs whose name contains the current versionName are selected.
        tree.include "**/*" + project.android.defaultConfig.versionName + "*.apk"

        tree.each { File file ->
            //第一步 移除apk中已存在的签名
            String suffix = ".tmp"
            File tmp = createUnsigned(project, file, suffix)

            //第二步 重命名输出文件名
            String regex = "\\(.*?,"
            // The lazy regex replaces the first "(" up to its comma, so "app-(alice,xm).apk.tmp"
            // with sign name "bob" becomes "app-(bob,xm).apk".
            def destFileName = tmp.getName().replaceAll(regex, "(" + Util.getProperty(project, Util.P_SIGN) + ",")
                    .replaceAll(suffix, "")

            File destFile = new File(file.parentFile, destFileName)

            try {
                // Both signing schemes default to enabled; disabling both aborts the build hook.
                boolean v1 = Util.getProperty(project, Util.V1_SIGNING_ENABLED, true)
                boolean v2 = Util.getProperty(project, Util.V2_SIGNING_ENABLED, true)

                if (!v1 && !v2) {
                    throw new RuntimeException("v1 v2 should not be false")
                }
                //第三步 签名
                Util.setSign(project, props, v1, v2, tmp, destFile)
            } finally {
                tmp.delete()
            }

            //第四步 打印
            Util.log("ggg:: srcFile=" + file)
            Util.log("ggg:: destFile=" + destFile)
        }
    }

    /**
     * 修改versionCode, versionName
     */
    private void configVersion(Project project) {

        project.android {
            defaultConfig {
                Integer version_code = null
                if (project.hasProperty(Util.VERSION_CODE)) {
                    // A versionCode property given on the command line takes precedence over the
                    // project's version_code.
                    version_code = Integer.parseInt(String.valueOf(Util.getProperty(project, Util.VERSION_CODE)))
                } else {
                    version_code = Integer.parseInt(String.valueOf(project.version_code))
                }

                versionCode(version_code)

                // The versionName is built from the prefix, the versionCode set just above, and
                // the revision.
                versionName(Util.computeVersion(project.version_prefix,
                        String.valueOf(project.android.defaultConfig.versionCode), getRevision(project), null))
            }
        }
    }

    private void pack(Project project, def add) {
        // The hook runs after the whole build, so the APKs it signs and packs already exist.
        project.gradle.buildFinished { result ->
            if (result.failure) {
                Util.log("-------- build failure-----------")
                // A failed build skips both signing and packing.
                return
            }
            if (project.hasProperty(Util.P_SIGN)) {
                def signName = project.property(Util.P_SIGN)
                def props = SignUtil.getFullProps(project, signName)

                Util.log("--------------------Sign Start--------------------")
                signedFiles(project, props)
                Util.log("====================Sign End====================")
            }

            if (project.hasProperty(Util.P_PUBLISH)) {
                Util.log("------------pack--------------")
                def addName = String.format(add,
                        project.property(Util.P_SIGN))
                // The output name joins the project name, versionName, a build-time stamp and the
                // filled tag.
                def outName = "${project.name}-${project.android.defaultConfig.versionName}-${Util.buildTime("mmss")}-${addName}"

                def out = Util.pack2(project, outName,
                        project.property(Util.P_SIGN))
                Util.log("out = " + out)

                Util.log("=====================doLast success.=========================")
            }
        }
    }
}
