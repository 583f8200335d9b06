/*
 * Adds a "resign" task that signs built Android archives with a signing configuration named by a
 * project property. createSignTask registers the task only on the non-empty subproject whose
 * directory name matches the directory the build was started from. When the task runs, signTask
 * resolves the signing properties, then finds the input location and then the output directory. It
 * then signs each matching archive into that output directory. An input that does not exist, or an
 * output directory that fails IoUtil.checkDirectory, aborts the task with an ExecutionException.
 */
package cm.android.gradle.util

import cm.android.gradle.pack.PackPlugin2
import cm.android.gradle.sign.SignUtil
import org.gradle.api.Project
import org.gradle.api.file.FileTree
import java.util.concurrent.ExecutionException

class ResignTask {

    static void createSignTask(Project project) {
        List projects = Util.getNoEmptySubPrj(project)
        projects.each { prj ->
            def currentDirName = prj.gradle.startParameter.getCurrentDir().name
            // only the project whose directory the build was started from gets the task
            if (prj.getProjectDir().name.equals(currentDirName)) {
                // The `<<` adds the closure as a task action, so signing runs when the task
                // executes, not while the build is being configured.
                return prj.tasks.create("resign") << {
                    signTask(prj)
                }
            }
        }
    }

    static void signTask(Project project) {
        // Without the sign property the task ends without doing anything and without reporting an
        // error.
        if (!project.hasProperty(Util.P_SIGN)) {
            return
        }
        def signName = project.property(Util.P_SIGN)
        def props = SignUtil.getFullProps(project, signName)

        File input = getInput(project)

        File outputDir = getOutput(project, input)

        signFiles(project, props, signName, input, outputDir)
    }

    private static File getInput(Project project) {
        File input = null
        if (project.hasProperty(Util.INPUT_DIR)) {
            input = new File(project.property(Util.INPUT_DIR))
        } else if (Util.hasPlugin(project, Util.PLUGIN_ANDROID_APP)) {
            input = new File(project.getBuildDir().getCanonicalFile(), "outputs/apk")
        } else if (Util.hasPlugin(project, Util.PLUGIN_ANDROID_LIBRARY)) {
            input = new File(project.getBuildDir().getCanonicalFile(), "outputs/aar")
        }
        if (!input?.exists()) {
            String error = "input.exists = false:input = " + input?.getAbsolutePath()
            throw new ExecutionException(error)
        }
        input
    }

    private static File getOutput(Project project, File input) {
        File outputDir = null
        if (project.hasProperty(Util.OUTPUT_DIR)) {
            outputDir = new File(project.property(Util.OUTPUT_DIR))
        } else if (input.isFile()) {
            outputDir = input.getParentFile()
        } else {
            outputDir = input
        }
        if (!IoUtil.checkDirectory(outputDir)) {
            String error = "checkDirectory = false:outputDir = " + outputDir.getAbsolutePath()
            throw new ExecutionException(error)
        }
        outputDir
    }

    private static void signFiles(Project project, Properties props, String signName, File input, File outputDir) {
        Util.log("--------------------Sign Start--------------------")
        FileTree tree = project.fileTree(dir: input)
        tree.include('**/*.aar', '**/*.jar', '**/*.apk', '**/*.zip')
        tree.each { file ->
            def destFileName = Util.getBaseName(file.name) + "-signed[${signName}]." + Util.getExtensionName(file.name)
            File destFile = new File(outputDir, destFileName)
            // Signing reads a temporary ".tmp" file from createUnsigned, which is deleted once
            // signing ends, also when it fails.
            File tmp=PackPlugin2.createUnsigned(project,file,".tmp")
            try {
                // Both signing flags default to true when unset, and the check below rejects turning
                // both off.
                boolean v1=Util.getProperty(project,Util.V1_SIGNING_ENABLED,true)
                boolean v2=Util.getProperty(project,Util.V2_SIGNING_ENABLED,true)
                if(!v1&&!v2){
                    throw new RuntimeException("v1 v2 should not be false")
                }
                Util.setSign(project, props, v1, v2, tmp, destFile)
            } finally {
                tmp.delete()
            }
            Util.log("ggg:: srcFile=" + file)
            Util.log("ggg:: destFile=" + destFile)
        }
        Util.log("\nggg:: outputDir=" + outputDir)
        Util.log("=====================Sign End=====================")
    }
}
