/*
 * Checks the file helpers: renaming files to a backup extension and back, and file digests in hex
 * and Base64, including the null results for a missing file or an unknown algorithm.
 */
package com.brarilia.mavapi.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun backupAndRestoreByExtension() {
        val a = FileUtils.writeTextToFile(File(tmp.root, "a.vdf").path, "one")
        val missing = File(tmp.root, "missing.vdf")

        // The missing file is skipped, so only the renamed existing file comes back and its
        // original name no longer exists.
        val backups = FileUtils.addExtension(listOf(a, missing), FileUtils.backupFileExtension)
        assertEquals(listOf(File(a.path + ".bak")), backups)
        assertFalse(a.exists())

        assertEquals(listOf(a), FileUtils.removeExtension(backups, FileUtils.backupFileExtension))
        assertEquals("one", a.readText())
        // A null list yields an empty list rather than an exception.
        assertTrue(FileUtils.addExtension(null, ".bak").isEmpty())
    }

    @Test
    fun checksumsAreHexAndBase64() {
        val f = FileUtils.writeTextToFile(File(tmp.root, "abc").path, "abc")
        // The hex digest is expected in uppercase.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", FileUtils.computeChecksumForFile(f, "MD5"))
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", FileUtils.computeBase64Sha1ForFile(f))
        // A missing file and an unknown algorithm both give null instead of throwing.
        assertNull(FileUtils.computeChecksumForFile(File(tmp.root, "none"), "MD5"))
        assertNull(FileUtils.computeChecksumForFile(f, "NO-SUCH-ALGO"))
    }
}
