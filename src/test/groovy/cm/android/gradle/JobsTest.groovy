/*
 * Runs each job of the plugins in Debian's Gradle 4.4.1 on a small Android project (app, old app
 * with the deprecated PackPlugin, and library), with the built classes on the buildscript
 * classpath and sdk.dir at target/android-sdk (made by stubs/android-sdk).
 */
package cm.android.gradle

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * All tests share one generated Gradle build under dir. It is written once before the class and
 * deleted after it, so the outputs of one test can still be there when the next test runs.
 */
class JobsTest {
    // Outside this repository, so that the versionName carries the publish value as revision.
    static File dir = Files.createTempDirectory("jobs").toFile()
    /**
     * The stubs, target/classes and target/android-sdk paths are resolved against the working
     * directory, so the tests must start from the repository root.
     */
    static File base = new File(".").absoluteFile

    /**
     * Parent directories are created first, and an existing file is overwritten; the lint test
     * relies on this to place its own results file.
     */
    static void write(String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    /**
     * Generates a minimal Android module: a manifest with package t.<name>, one empty Java class,
     * and a build.gradle that applies plugin and then appends extra verbatim.
     */
    static void app(String name, String plugin, String extra) {
        write("$name/src/main/AndroidManifest.xml", "<manifest package=\"t.$name\"/>")
        write("$name/src/main/java/t/$name/A.java", "package t.$name; public class A {}")
        write("$name/build.gradle", """apply plugin: '$plugin'
android {
    compileSdkVersion 23
    buildToolsVersion '29.0.3'
}
$extra""")
    }

    @BeforeClass
    static void makeProject() {
        write("settings.gradle", "include ':app', ':old', ':lib'")
        write("gradle.properties", "version_code=7\nversion_prefix=1.0\n")
        // Points sdk.dir at the stub SDK and sets both repository URL properties, named as in
        // Util, to file URIs under dir/repo.
        write("local.properties", "sdk.dir=${new File(base, 'target/android-sdk')}\n" +
                ["RELEASE", "SANPSHOT"].collect { "${it}_REPOSITORY_URL=${new File(dir, 'repo/' + it).toURI()}\n" }.join())
        // Puts the compiled plugin classes on the buildscript classpath next to the Android plugin
        // and apksig, all resolved from the local Maven repository.
        write("build.gradle", """buildscript {
    repositories { maven { url 'file:///usr/share/maven-repo' } }
    dependencies {
        classpath files('${new File(base, 'target/classes')}')
        classpath 'com.android.tools.build:gradle:2.2.2'
        classpath 'org.glassfish.jaxb:jaxb-runtime:debian'
        classpath 'com.android.tools.build:apksig:debian'
    }
}
apply plugin: 'cm.android.gradle.ext'
""")
        // Prints the config JSON value of key k, or none when it is absent, and the proguard file,
        // so the extUtil test can match the EXT line.
        app("app", "com.android.application", """apply plugin: 'cm.android.gradle.pack2'
println "EXT " + cm.android.gradle.ExtUtil.getValue(cm.android.gradle.ExtUtil.getConfigJson(project), 'k', 'none') + " " + cm.android.gradle.ExtUtil.getProguardFile(project)
""")
        app("old", "com.android.application", "apply plugin: 'cm.android.gradle.pack'")
        app("lib", "com.android.library", """version = '1.2'
repositories { maven { url 'file:///usr/share/maven-repo' } }
dependencies { releaseCompile('junit:junit:4.x') { exclude module: 'hamcrest-core' } }
cm.android.gradle.publish.MavenPublish.mavenPublish(project)
gradle.taskGraph.whenReady { graph ->
    graph.allTasks.findAll { it.name.contains('Repository') && it.enabled }.each { println "ENABLED " + it.name }
}
task lintSummary(type: cm.android.gradle.util.LintSummaryTask) { doLast { println "OUT " + stdout } }
task lintOff(type: cm.android.gradle.util.LintSummaryTask) { onlyIf { false } }
""")
        // These coordinates produce the groupId t.g that the release POM assertion checks.
        write("lib/gradle.properties", "POM_PACKAGING=aar\nPOM_ARTIFACT_ID=lib\nGROUP=t.g\n")
        // getFullProps resolves storeFile against the signing directory, so keytool creates the
        // keystore at signing/test.jks with the matching alias and passwords.
        write("signing/test.properties", "storeFile=test.jks\nstorePassword=secret1\nkeyAlias=test\nkeyPassword=secret1\n")
        run(dir, "keytool", "-genkeypair", "-keystore", "signing/test.jks", "-storepass", "secret1", "-keypass", "secret1",
                "-alias", "test", "-dname", "CN=test", "-keyalg", "RSA", "-validity", "1000")
    }

    @AfterClass
    static void removeProject() {
        dir.deleteDir()
    }

    /**
     * Output is read to the end before waiting, so a full pipe cannot block the child. The wait is
     * bounded at ten minutes, and stubs comes first on PATH. Only the merged text is returned,
     * never the exit status, so every check is made on printed output.
     */
    static String run(File cwd, String... command) {
        ProcessBuilder builder = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true)
        builder.environment().PATH = new File(base, "stubs").path + ":" + System.getenv("PATH")
        Process process = builder.start()
        String out = process.inputStream.text
        process.waitFor(10, TimeUnit.MINUTES)
        return out
    }

    static String gradle(String... args) {
        return run(dir, (["/usr/bin/gradle", "--offline", "--no-daemon"] + args.toList()) as String[])
    }

    /**
     * The zip is closed in finally even when getEntry throws; callers pass the entry name in upper
     * case, for example TEST.
     */
    static boolean signedBy(File file, String name) {
        ZipFile zip = new ZipFile(file)
        try {
            return zip.getEntry("META-INF/${name}.RSA") != null
        } finally {
            zip.close()
        }
    }

    @Test
    void resignSignsTheLibraryAarAndFailsOnAMissingInput() {
        gradle("-p", "lib", "assembleRelease", "resign", "-Ps=test")
        assert signedBy(new File(dir, "lib/build/outputs/aar/lib-release-signed[test].aar"), "TEST")
        // A missing inputDir must be reported in the output rather than stop the test run.
        assert gradle("-p", "lib", "resign", "-Ps=test", "-PinputDir=none").contains("input.exists = false")
    }

    @Test
    void packPlugin2ResignsRenamesAndPacksTheApp() {
        // A publish build without -Ps fails in SignUtil.checkEnvironment, and its message is
        // printed.
        assert gradle(":app:help", "-Ppublish=3").contains("need -Ps")
        gradle(":app:assembleDebug", "-Ps=test", "-Ppublish=3")
        File apks = new File(dir, "app/build/outputs/apk")
        assert signedBy(new File(apks, "app-debug-1.0.7.3-(test,).apk"), "TEST")
        // The regex accepts any four digits between the version and the sign tag, so the check
        // does not depend on the clock.
        File zip = new File(dir, "app/build/outputs").listFiles().find { it.name ==~ /app-1\.0\.7\.3-\d{4}-\(test,\)\.zip/ }
        assert new ZipFile(zip).entries().toList()*.name.any { it.contains("app-debug-1.0.7.3-(test,).apk") }
    }

    @Test
    void packPluginTagsVersionsAndPacksTheApp() {
        gradle(":old:assembleDebug", "-Ps=test", "-Ppublish=5")
        assert new File(dir, "old/build/outputs/apk/old-debug-1.0.7.5-(test,).apk").exists()
        assert new File(dir, "old/build/outputs").listFiles().any { it.name ==~ /old-1\.0\.7\.5-\d{4}-\(test,\)\.zip/ }
    }

    @Test
    void mavenPublishSendsReleaseAndSnapshotToTheirRepositories() {
        // Debian's Gradle 4.4.1 has no Maven transporter, so the two deploys fail; --continue
        // still writes the POMs.
        String out = gradle("-p", "lib", "--continue", "publish")
        // Sorting makes the comparison independent of task graph order; only the debug snapshot
        // and release repository tasks may be enabled.
        assert out.readLines().findAll { it.startsWith("ENABLED") }.sort() == [
                "ENABLED publishDebugPublicationToRepository-Remote-SnapshotRepository",
                "ENABLED publishReleasePublicationToRepository-Remote-ReleaseRepository"]
        def release = new XmlSlurper().parse(new File(dir, "lib/build/publications/release/pom-default.xml"))
        assert release.version.text() == "1.2" && release.groupId.text() == "t.g"
        assert release.dependencies.dependency.artifactId.text() == "junit"
        assert release.dependencies.dependency.exclusions.exclusion.artifactId.text() == "hamcrest-core"
        def debug = new XmlSlurper().parse(new File(dir, "lib/build/publications/debug/pom-default.xml"))
        // The debug POM has no dependencies because junit is declared only through releaseCompile.
        assert debug.version.text() == "1.2-SNAPSHOT" && debug.dependencies.dependency.size() == 0
        // the debug snapshot carries the debug aar, so publish builds it
        assert new File(dir, "lib/build/outputs/aar/lib-debug.aar").exists()
    }

    @Test
    void lintSummaryPrintsTheSummaryOrTheHintWhenSkipped() {
        write("lib/build/outputs/lint-results.xml",
                '<issues><issue id="NewApi" severity="Error"/><issue id="A" severity="Warning"/></issues>')
        // lintSummary reads the written results, while lintOff is skipped by onlyIf, so the hint
        // must be printed exactly once.
        String out = gradle("-p", "lib", "lintSummary", "lintOff")
        assert out.contains("OUT 2 lint issues") && out.contains("id NewApi: 1")
        assert out.count("For prettier display of lint errors") == 1
    }

    @Test
    void extUtilReadsTheConfigJsonAndFindsTheProguardFile() {
        String out = gradle(":app:help", '-PconfigJson={"k":"v"}')
        // project.file resolves the name relative to the app directory.
        assert out.contains("EXT v " + new File(dir, "app/proguard-rules.pro"))
    }
}
