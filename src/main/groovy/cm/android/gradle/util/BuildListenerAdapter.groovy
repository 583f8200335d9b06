/*
 * Gives every Gradle BuildListener callback an empty body, so an implementing class overrides only
 * the events it handles.
 */
package cm.android.gradle.util

import org.gradle.BuildListener
import org.gradle.BuildResult
import org.gradle.api.initialization.Settings
import org.gradle.api.invocation.Gradle

// As a trait, it can be added to a class that already extends another type.
trait BuildListenerAdapter implements BuildListener {
    void settingsEvaluated(final Settings settings) {
        /*Noop*/
    }

    void projectsLoaded(final Gradle gradle) {
        /*Noop*/
    }

    void projectsEvaluated(final Gradle gradle) {
        /*Noop*/
    }

    void buildFinished(final BuildResult result) {
        /*Noop*/
    }

    void buildStarted(final Gradle gradle) {
        /*Noop*/
    }
}
