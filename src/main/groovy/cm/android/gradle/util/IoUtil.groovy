/*
 * File helpers of the plugins.
 */
package cm.android.gradle.util

class IoUtil {
    /**
     * Makes file new and empty, creating its parent directories.
     */
    static boolean createFile(File file) {
        file.parentFile.mkdirs()
        file.delete()
        return file.createNewFile()
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable?.close()
        } catch (IOException e) {
            // nothing to do
        }
    }

    static boolean checkDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs()
    }
}
