package com.evronia.clone.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Organizes clones into folders. A clone (package#userId) belongs to at most
 * one folder; a missing assignment means it is unfiled. Deleting a folder does
 * not delete its clones — their assignments are simply dropped.
 */
class FolderStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("clone_folders", Context.MODE_PRIVATE)

    fun folders(): List<Folder> {
        val raw = prefs.getString(KEY_FOLDERS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // One malformed entry makes the whole folder list read as empty.
                Folder(o.getLong("id"), o.getString("name"))
            }
        }.getOrDefault(emptyList())
    }

    fun createFolder(name: String, nowMillis: Long): Folder {
        // The id is the creation time in milliseconds; a blank name becomes "Folder".
        val folder = Folder(nowMillis, name.trim().ifBlank { "Folder" })
        save(folders() + folder)
        return folder
    }

    fun renameFolder(id: Long, name: String) {
        // A blank new name keeps the old one; an unknown id leaves the list unchanged.
        save(folders().map { f -> if (f.id == id) f.copy(name = name.trim().ifBlank { f.name }) else f })
    }

    /**
     * The folder leaves the list first, then every cf_ entry pointing at it is removed; other
     * folders' clones are untouched.
     */
    fun deleteFolder(id: Long) {
        save(folders().filterNot { it.id == id })
        // Unassign any clones that were in it.
        prefs.all.keys.filter { it.startsWith(PREFIX_CF) }.forEach { k ->
            if (prefs.getLong(k, -1L) == id) prefs.edit().remove(k).apply()
        }
    }

    /** Folder id the clone is filed under, or null if it is unassigned. */
    fun folderOf(pkg: String, userId: Int): Long? {
        // -1 marks "unassigned", so a folder id of -1 would read as null.
        val v = prefs.getLong(PREFIX_CF + "${pkg}#${userId}", -1L)
        return if (v == -1L) null else v
    }

    fun setFolder(pkg: String, userId: Int, folderId: Long?) {
        prefs.edit().apply {
            if (folderId == null) remove(PREFIX_CF + "${pkg}#${userId}")
            else putLong(PREFIX_CF + "${pkg}#${userId}", folderId)
        }.apply()
    }

    private fun save(list: List<Folder>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        prefs.edit().putString(KEY_FOLDERS, arr.toString()).apply()
    }

    private companion object {
        const val KEY_FOLDERS = "folders"
        const val PREFIX_CF = "cf_" // cf_<pkg>#<userId> -> folderId
    }
}
