/*
 * Keeps a short history of sent drafts in shared preferences as one JSON array, newest first and
 * capped at three items. appendSnapshot turns a draft snapshot into a history item, copies each
 * image into a per-item folder under app storage, and puts the new item at the front. It then
 * saves the trimmed list and deletes the image folders of items that fell off. loadHistory parses
 * the stored JSON back, dropping malformed entries, blank text and image blocks whose local file
 * is gone. Each item's image folder is named by the item's id, which is what ties cleanup to the
 * saved list.
 */
package com.quadevel.mvp.history

import android.content.Context
import android.net.Uri
import com.quadevel.mvp.TEXT_BLOCK_ID
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(private val appContext: Context) {

    private val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Each history item gets a subfolder here named by its id, and cleanupImageDirs depends on
     * that naming.
     */
    private val imagesRoot = File(appContext.filesDir, "send_history_images")

    fun loadHistory(): List<HistoryItemUi> {
        // A missing stored value gives an empty history, and so does stored text that fails to
        // parse as JSON.
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            parseItems(JSONArray(raw))
        }.getOrElse { emptyList() }
    }

    fun appendSnapshot(snapshot: SendDraftSnapshot): List<HistoryItemUi> {
        val current = loadHistory()
        // A snapshot with blank text and no images builds no item, so nothing is saved and the
        // existing list comes back unchanged.
        val newItem = buildHistoryItem(snapshot) ?: return current
        // The new item goes first, so when three items are already stored the oldest one is
        // dropped.
        val merged = (listOf(newItem) + current).take(MAX_ITEMS)
        saveHistory(merged)
        // This runs after saving so that the kept ids match what was persisted; any folder not
        // named by a kept id is deleted along with its copied images.
        cleanupImageDirs(merged.map { it.id }.toSet())
        return merged
    }

    private fun saveHistory(items: List<HistoryItemUi>) {
        val arr = JSONArray()
        items.forEach { item ->
            val blocksArr = JSONArray()
            item.blocks.forEach { block ->
                when (block) {
                    is HistoryBlockUi.TextBlockUi -> {
                        blocksArr.put(
                            JSONObject()
                                .put("type", "text")
                                .put("text", block.text)
                        )
                    }

                    is HistoryBlockUi.ImageBlockUi -> {
                        blocksArr.put(
                            JSONObject()
                                .put("type", "image")
                                .put("uri", block.uri)
                                .put("name", block.name)
                                .put("mime", block.mime)
                                .put("sizeBytes", block.sizeBytes)
                        )
                    }
                }
            }
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("createdAtMs", item.createdAtMs)
                    .put("blocks", blocksArr)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    private fun parseItems(arr: JSONArray): List<HistoryItemUi> {
        val items = mutableListOf<HistoryItemUi>()
        for (i in 0 until arr.length()) {
            val rawItem = arr.optJSONObject(i) ?: continue
            val id = rawItem.optString("id")
            // Entries without an id are skipped.
            if (id.isBlank()) continue
            val createdAtMs = rawItem.optLong("createdAtMs", 0L)
            val blocksRaw = rawItem.optJSONArray("blocks") ?: JSONArray()
            val blocks = mutableListOf<HistoryBlockUi>()
            for (j in 0 until blocksRaw.length()) {
                val rawBlock = blocksRaw.optJSONObject(j) ?: continue
                when (rawBlock.optString("type")) {
                    "text" -> {
                        val txt = rawBlock.optString("text")
                        if (txt.isNotBlank()) {
                            blocks += HistoryBlockUi.TextBlockUi(text = txt)
                        }
                    }

                    "image" -> {
                        val uri = rawBlock.optString("uri")
                        // Skip images whose persisted local file has been removed
                        if (uri.isBlank() || isMissingFileUri(uri)) continue
                        blocks += HistoryBlockUi.ImageBlockUi(
                            uri = uri,
                            name = rawBlock.optString("name"),
                            mime = rawBlock.optString("mime"),
                            sizeBytes = rawBlock.optLong("sizeBytes", 0L)
                        )
                    }
                }
            }
            // An item whose blocks were all dropped, for example because every image file was
            // deleted, is left out entirely.
            if (blocks.isNotEmpty()) {
                items += HistoryItemUi(
                    id = id,
                    createdAtMs = createdAtMs,
                    blocks = blocks
                )
            }
        }
        return items.take(MAX_ITEMS)
    }

    private fun buildHistoryItem(snapshot: SendDraftSnapshot): HistoryItemUi? {
        val itemId = UUID.randomUUID().toString()
        val imageMap = snapshot.images.associateBy { it.localId }
        val blocks = mutableListOf<HistoryBlockUi>()
        var textAdded = false
        // Because the order is normalized first, each image appears exactly once, even if the
        // composition order never mentioned it.
        val order = normalizeOrder(snapshot.compositionOrder, imageMap.keys.toList())

        order.forEach { blockId ->
            if (blockId == TEXT_BLOCK_ID) {
                // textAdded keeps the text from being added twice, here or in the fallback after
                // the loop.
                if (!textAdded && snapshot.text.isNotBlank()) {
                    blocks += HistoryBlockUi.TextBlockUi(text = snapshot.text)
                    textAdded = true
                }
                return@forEach
            }
            val image = imageMap[blockId] ?: return@forEach
            // If copying fails, the block keeps the source uri instead of a local file.
            val persistedUri = persistImage(itemId, image) ?: image.uri
            blocks += HistoryBlockUi.ImageBlockUi(
                uri = persistedUri,
                name = image.name,
                mime = image.mime,
                sizeBytes = image.sizeBytes
            )
        }

        // When the order had no text marker, nonblank text is appended after all images.
        if (!textAdded && snapshot.text.isNotBlank()) {
            blocks += HistoryBlockUi.TextBlockUi(text = snapshot.text)
        }
        if (blocks.isEmpty()) return null

        return HistoryItemUi(
            id = itemId,
            createdAtMs = System.currentTimeMillis(),
            blocks = blocks
        )
    }

    private fun persistImage(historyId: String, image: DraftSnapshotImage): String? {
        val source = runCatching { Uri.parse(image.uri) }.getOrNull() ?: return null
        val ext = extensionFor(image.mime, image.name)
        // There is one directory per history item, and mkdirs leaves an existing directory as it
        // is.
        val dir = File(imagesRoot, historyId).apply { mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.$ext")
        return runCatching {
            appContext.contentResolver.openInputStream(source).use { input ->
                if (input == null) return null
                file.outputStream().use { output -> input.copyTo(output) }
            }
            Uri.fromFile(file).toString()
        }.getOrNull()
    }

    private fun cleanupImageDirs(keepIds: Set<String>) {
        if (!imagesRoot.exists()) return
        imagesRoot.listFiles()
            ?.filter { it.isDirectory && it.name !in keepIds }
            ?.forEach { it.deleteRecursively() }
    }

    private fun isMissingFileUri(uri: String): Boolean {
        val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return false
        // Only file uris are checked, so content and other schemes are always kept.
        if (parsed.scheme != "file") return false
        // A file uri without a path counts as missing.
        val path = parsed.path ?: return true
        return !File(path).exists()
    }

    private fun extensionFor(mime: String, name: String): String {
        val m = mime.lowercase()
        return when {
            m.contains("png") -> "png"
            m.contains("jpeg") || m.contains("jpg") -> "jpg"
            m.contains("webp") -> "webp"
            // For example, an empty mime with name "photo.HEIC" gives "heic", and a name ending in
            // a dot gives "jpg".
            name.contains('.') -> name.substringAfterLast('.').lowercase().ifBlank { "jpg" }
            else -> "jpg"
        }
    }

    /**
     * Keeps the given order but drops unknown ids and duplicates, then appends any images the
     * order left out. For example, order [img2, text, img2, gone] with images [img1, img2] gives
     * [img2, text, img1].
     */
    private fun normalizeOrder(order: List<String>, imageIds: List<String>): List<String> {
        val existing = imageIds.toSet()
        val normalized = mutableListOf<String>()
        order.forEach { id ->
            if ((id == TEXT_BLOCK_ID || existing.contains(id)) && !normalized.contains(id)) {
                normalized += id
            }
        }
        imageIds.forEach { id ->
            if (!normalized.contains(id)) normalized += id
        }
        return normalized
    }

    companion object {
        private const val PREF_NAME = "remoteinput_history"
        private const val KEY_ITEMS = "items"
        private const val MAX_ITEMS = 3
    }
}
