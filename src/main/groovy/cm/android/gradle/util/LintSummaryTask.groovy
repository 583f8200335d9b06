/*
 * Summarises the lint XML report with the external android-lint-summary command and, at build end,
 * prints install hints if the task was skipped. The action uses the configured xmlOutput or the
 * default report path, capturing output in the shared stdout buffer.
 */
package cm.android.gradle.util

import org.gradle.BuildResult
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class LintSummaryTask extends DefaultTask implements BuildListenerAdapter {
    /**
     * Takes the command's output so it stays off the console.
     */
    def stdout = new ByteArrayOutputStream()

    LintSummaryTask() {
        project.gradle.addBuildListener(this)
    }

    @TaskAction
    def action() {
        def xmlOutput = project.android.lintOptions.xmlOutput
        // With no xmlOutput set, a project at /p gives /p/build/outputs/lint-results.xml on Unix.
        def filePath = xmlOutput != null ? xmlOutput : [project.projectDir, "build", "outputs", "lint-results.xml"].join(File.separator)
        project.exec {
            // bash -c takes the words after the script as $0 and $@, so hand them on to the tool
            commandLine "bash", "-c", 'android-lint-summary "$@"', "bash", "-v", filePath
            standardOutput = stdout
        }
    }

    @Override
    void buildFinished(BuildResult result) {
        // The hint is printed only when this task's own state was skipped.
        if(state.skipped) {
            println """
For prettier display of lint errors, install `android-lint-summary`.
echo "/home/user1/tools/android-lint-summary" >> ~/.tools
sync-dottools.sh
Learn more at go.example/android-lint-summary.
            """.stripMargin()
        }
    }
}
