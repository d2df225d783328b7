package lib.base.app.util

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileCompressor {

    /** Writes the files, each under its own name, into a new zip. */
    fun compress(files: List<File>, zip: File) {
        // Missing parent folders are created, and an existing zip is overwritten.
        zip.parentFile?.mkdirs()
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}
