/*
 * Shared helpers of the plugins: property names, property and config JSON lookups, version and
 * revision values, APK renaming, packing and apksig signing.
 */
package cm.android.gradle.util

import com.android.apksig.ApkSigner
import groovy.json.JsonSlurper

import java.security.KeyStore
import java.util.concurrent.ExecutionException

import org.gradle.api.Project

class Util {
    public static final String CONFIG_JSON = "configJson"
    public static final String P_PUBLISH = "publish"
    public static final String P_SIGN = "s"
    public static final String P_FLAVOR = "flavor"
    public static final String VCS_DIR = "vcsDir"
    public static final String V1_SIGNING_ENABLED = "v1SigningEnabled"
    public static final String V2_SIGNING_ENABLED = "v2SigningEnabled"
    public static final String VERSION_CODE = "versionCode"
    public static final String INPUT_DIR = "inputDir"
    public static final String OUTPUT_DIR = "outputDir"
    public static final String PLUGIN_ANDROID_APP = "com.android.application"
    public static final String PLUGIN_ANDROID_LIBRARY = "com.android.library"
    public static final String NEXUS_USERNAME = "NEXUS_USERNAME"
    public static final String NEXUS_PASSWORD = "NEXUS_PASSWORD"
    public static final String RELEASE_REPOSITORY_URL = "RELEASE_REPOSITORY_URL"
    public static final String SANPSHOT_REPOSITORY_URL = "SANPSHOT_REPOSITORY_URL"

    /**
     * A project property, or defV when it is not set; with a Boolean default a value given as a
     * string, such as -Pv1SigningEnabled=false, gives a Boolean.
     */
    static def getProperty(Project project, String name, defV) {
        if (!project.hasProperty(name)) {
            return defV
        }
        def value = project.property(name)
        return defV instanceof Boolean ? Boolean.valueOf(String.valueOf(value)) : value
    }

    static def getProperty(Project project, String name) {
        return getProperty(project, name, null)
    }

    static String getProperty(Properties props, String name, String defV) {
        return props.getProperty(name, defV)
    }

    static String getProperty(Properties props, String name) {
        return props.getProperty(name)
    }

    /**
     * The value of key in the config JSON, given as text or as parsed object; defV when absent.
     */
    static def getAt(object, key, defV) {
        def config = object instanceof String ? new JsonSlurper().parseText(object) : object
        if (config == null || !config.containsKey(key)) {
            return defV
        }
        return config[key]
    }

    static void log(msg) {
        println msg
    }

    static long parse(String value, long defValue) {
        try {
            return Long.parseLong(value)
        } catch (NumberFormatException e) {
            return defValue
        }
    }

    /**
     * The svn last-changed revision of dir, else the git commit count of dir, else defValue.
     */
    static long getSvnRevision(File dir, long defValue) {
        def commands = [["svn", "info", "--show-item", "last-changed-revision", dir.path],
                        ["git", "-C", dir.path, "rev-list", "--count", "HEAD"]]
        for (command in commands) {
            try {
                def process = command.execute()
                String text = process.text.trim()
                if (process.waitFor() == 0) {
                    return parse(text, defValue)
                }
            } catch (IOException e) {
                // the tool is not installed, try the next one
            }
        }
        return defValue
    }

    static String computeVersion(prefix, code, revision, suffix) {
        return [prefix, code, revision, suffix].findAll { it != null }.join(".")
    }

    static String buildTime(String pattern) {
        return new Date().format(pattern)
    }

    /**
     * Names each APK of an app <project>-<variant>-<versionName>-<add>.apk, a "%s" in add taking
     * "dbg" until PackPlugin2 re-signs the APK under the sign name.
     */
    static void renameApp(Project project, String add) {
        if (!hasPlugin(project, PLUGIN_ANDROID_APP)) {
            return
        }
        project.android.applicationVariants.all { variant ->
            variant.outputs.each { output ->
                def name = "${project.name}-${variant.name}-${variant.versionName}-${String.format(add, 'dbg')}.apk"
                output.outputFile = new File(output.outputFile.parentFile, name)
            }
        }
    }

    /**
     * Zips the APKs under build/outputs/apk signed by sign into build/outputs/<outName>.zip.
     */
    static File pack2(Project project, String outName, sign) {
        File out = new File(project.buildDir, "outputs/${outName}.zip")
        project.ant.zip(destfile: out) {
            fileset(dir: new File(project.buildDir, "outputs/apk"), includes: "**/*(${sign},*.apk")
        }
        return out
    }

    static boolean isExtension(String name, String... extensions) {
        return extensions.any { name.endsWith("." + it) }
    }

    /**
     * Signs input into output with apksig, using the key of props (storeFile, storePassword,
     * keyAlias, keyPassword).
     */
    static void setSign(Project project, Properties props, boolean v1, boolean v2, File input, File output) {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        new File(props.storeFile).withInputStream { keyStore.load(it, props.storePassword.toCharArray()) }
        def key = keyStore.getKey(props.keyAlias, props.keyPassword.toCharArray())
        def certificates = keyStore.getCertificateChain(props.keyAlias).toList()
        def config = new ApkSigner.SignerConfig.Builder(props.keyAlias, key, certificates).build()
        def builder = new ApkSigner.Builder([config]).setInputApk(input).setOutputApk(output)
                .setV1SigningEnabled(v1).setV2SigningEnabled(v2)
        // an aar, jar or zip has no binary manifest that gives apksig the minimum SDK
        if (!isExtension(output.name, "apk")) {
            builder.setMinSdkVersion(1)
        }
        builder.build().sign()
    }

    static List getNoEmptySubPrj(Project project) {
        return project.allprojects.findAll { it.projectDir.list() }.toList()
    }

    static boolean hasPlugin(Project project, String id) {
        return project.plugins.hasPlugin(id)
    }

    static String getBaseName(String name) {
        int index = name.lastIndexOf('.')
        return index < 0 ? name : name.substring(0, index)
    }

    static String getExtensionName(String name) {
        int index = name.lastIndexOf('.')
        return index < 0 ? "" : name.substring(index + 1)
    }

    static void checkProperties(Project project, List names) {
        names.each { name ->
            if (!project.hasProperty(name)) {
                throw new ExecutionException("need property " + name)
            }
        }
    }

    /**
     * The root project's local.properties, empty when there is none.
     */
    static Properties getLocalProperties(Project project) {
        Properties props = new Properties()
        File file = project.rootProject.file("local.properties")
        if (file.exists()) {
            file.withInputStream { props.load(it) }
        }
        return props
    }
}
