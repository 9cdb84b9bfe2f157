/*
 * Reads and writes Markdown notes in a user-chosen Storage Access Framework directory. Instances
 * come only from open, which first checks for a persisted read-and-write grant and a writable
 * directory. A case-insensitive name cache sits in front of the directory. list rebuilds it, and
 * lookups and create fill it lazily. Content passes through ContentResolver streams as UTF-8, and
 * overwrite tries truncating mode "wt" before falling back to "w".
 */
package com.tortator.scrapbox.obsidian

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.IOException

class SafObsidianSink private constructor(
    private val context: Context,
    private val dir: DocumentFile,
) : ObsidianSink {

    private val cr: ContentResolver get() = context.contentResolver

    // 按文件名（大写无关）索引的缓存，避免每次操作都 findFile 全量扫描
    private val byName = mutableMapOf<String, DocumentFile>()

    /**
     * Clears the cache first so deleted files drop out, and skips unnamed entries and directories.
     * Names differing only in case share one key, so the last one listed wins and only that name
     * is returned.
     */
    override fun list(): Set<String> {
        byName.clear()
        dir.listFiles().forEach { f ->
            val n = f.name ?: return@forEach
            if (f.isFile) byName[n.lowercase()] = f
        }
        return byName.values.mapNotNull { it.name }.toSet()
    }

    /**
     * Checks the cache first, then falls back to a findFile scan and caches any hit under the
     * lowercased key. A name found nowhere throws FileNotFoundException.
     */
    private fun file(name: String): DocumentFile =
        byName[name.lowercase()] ?: dir.findFile(name)?.also {
            byName[name.lowercase()] = it
        } ?: throw FileNotFoundException(name)

    /**
     * A null stream from the resolver becomes an IOException rather than an empty string.
     */
    override fun read(name: String): String =
        cr.openInputStream(file(name).uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: throw IOException("无法读取 $name")

    override fun create(name: String, content: String) {
        val f = dir.createFile("text/markdown", name) ?: throw IOException("无法创建 $name")
        // The provider may return a different display name than requested, so the file is compared
        // by exact name before anything is written.
        if (f.name != name) {
            // 文件名被系统改动：删掉新建的文件并报错，不写入
            runCatching { f.delete() }
            throw IOException("文件名被系统改为 ${f.name}，未写入")
        }
        // The file is cached only once its name is confirmed, so later append or overwrite calls
        // skip the scan.
        byName[name.lowercase()] = f
        write(f.uri, "wt", content)
    }

    /**
     * Mode "wa" writes at the end of the file, exactly as given, with no separator added.
     */
    override fun appendRaw(name: String, content: String) = write(file(name).uri, "wa", content)

    override fun overwrite(name: String, content: String) {
        val uri = file(name).uri
        // 优先截断写入；部分 Provider 不支持 'wt'
        try {
            write(uri, "wt", content)
        } catch (e: FileNotFoundException) {
            write(uri, "w", content)
        }
    }

    private fun write(uri: Uri, mode: String, content: String) {
        // A null stream is turned into FileNotFoundException so that overwrite's fallback catches
        // it.
        val out = cr.openOutputStream(uri, mode)
            ?: throw FileNotFoundException("模式 $mode 不可用")
        out.use {
            // 直接写字节并显式 flush
            it.write(content.toByteArray(Charsets.UTF_8))
            it.flush()
        }
    }

    companion object {
        /**
         * Combined read and write URI grant flags.
         */
        const val RW =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        /** 运行时校验当前是否完成授权 */
        fun open(context: Context, uriString: String?): SafObsidianSink? {
            if (uriString.isNullOrBlank()) return null
            // runCatching is inline, so each return null exits open directly, and any thrown
            // exception also ends as null.
            return runCatching {
                val uri = Uri.parse(uriString)
                // Uri equality compares the whole string, so the stored string must match the
                // persisted tree URI exactly.
                val granted = context.contentResolver.persistedUriPermissions.any {
                    it.uri == uri && it.isReadPermission && it.isWritePermission
                }
                if (!granted) return null
                val dir = DocumentFile.fromTreeUri(context, uri) ?: return null
                if (!dir.isDirectory || !dir.canWrite()) return null
                SafObsidianSink(context, dir)
            }.getOrNull()
        }

        /** 初始目录建议 */
        val INITIAL_URI: Uri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:Obsidian/00 Inbox",
        )

        /**
         * 把授权 URI 渲染成人能看懂的路径，如
         * content://…/tree/primary%3AObsidian%2F00%20Inbox -> "内部存储/Obsidian/00 Inbox"
         */
        fun displayPath(uriString: String?): String? {
            if (uriString.isNullOrBlank()) return null
            // getTreeDocumentId fails for non-tree URIs, in which case the raw string is shown.
            val docId = runCatching {
                DocumentsContract.getTreeDocumentId(Uri.parse(uriString))
            }.getOrNull() ?: return uriString
            // For example, "SDCARD:Notes" gives "SDCARD/Notes", and an id without a colon, such as
            // "abc", gives "abc/".
            val vol = docId.substringBefore(':')
            val path = docId.substringAfter(':', "")
            val volName = if (vol == "primary") "内部存储" else vol
            return "$volName/$path"
        }
    }
}
