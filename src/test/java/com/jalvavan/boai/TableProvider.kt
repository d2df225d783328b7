/*
 * Robolectric registers it under an authority with setupContentProvider. Selection, sort order,
 * delete and update are ignored, so every query sees every row stored under its path.
 */
package com.jalvavan.boai

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Plays a phone provider (calendar, contacts, media): keeps the inserted rows by path, and a file for each row. */
class TableProvider : ContentProvider() {
    val rows = HashMap<String, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = rows.getOrPut(uri.path!!) { ArrayList() }
        table.add(ContentValues(values))
        // Ids are 1-based positions in the path's list: the first row inserted under /events gets
        // id 1, which the calendar test reads back as the reminder's event_id.
        return ContentUris.withAppendedId(uri, table.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val table = rows[uri.path!!].orEmpty()
        // With no projection, the columns are the union of all keys seen in the rows; a row
        // lacking a column gives null in it.
        val columns = projection ?: table.flatMap { it.keySet() }.distinct().toTypedArray()
        val cursor = MatrixCursor(columns)
        table.forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    /**
     * Slashes become underscores, so /data/phones/7 maps to provider_data_phones_7 in the cache
     * dir.
     */
    fun file(uri: Uri) = File(context!!.cacheDir, "provider" + uri.path!!.replace('/', '_'))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
