package com.quadevel.mvp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.quadevel.mvp.history.HistoryBlockUi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ImageTest : AppTest() {
    /** Serves the test's image files by content URI, typed by their extension, as a gallery would. */
    class TestImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type comes from the extension: a.png gives image/png, wide.bmp gives image/bmp.
         */
        override fun getType(uri: Uri) = "image/" + uri.path!!.substringAfterLast('.')
        /**
         * The URI path is the file's absolute path, as image() builds it.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The provider offers no columns through query; only the type and the file are served.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun gallery() {
        // Registers the provider under test.images before each test, so the URIs from image()
        // resolve.
        Robolectric.setupContentProvider(TestImages::class.java, "test.images")
    }

    private fun image(name: String, width: Int, height: Int, noise: Boolean = false): Uri {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // With noise, each pixel gets a random colour, so compression cannot shrink the image much
        // and the transfer runs long enough to cancel. Otherwise every pixel is one flat colour.
        for (x in 0 until width) for (y in 0 until height) picture.setRGB(x, y, if (noise) Random.nextInt() else 0x3366cc)
        val file = File(folder.root, name)
        ImageIO.write(picture, name.substringAfterLast('.'), file)
        return Uri.parse("content://test.images${file.path}")
    }

    private fun paid(): MainViewModel {
        paidBeforeStart("pro_monthly", "2027-01-31")
        return connected().also { vm -> assertTrue(vm.uiState.value.isPro) }
    }

    @Test
    fun anUnpaidUserGetsTheUpgradeSheetInsteadOfImages() {
        // This user is not paid, so image sending is refused.
        val vm = connected()
        vm.onImageSelected(image("a.png", 4, 4))
        assertEquals(listOf(true, emptyList<PendingImageItem>(), "图片发送属于 Pro 权益，请先开通订阅或试用。"),
            vm.uiState.value.let { listOf(it.showUpgradeSheet, it.pendingImages, it.errorMessage) })
        vm.consumeUpgradeSheet()
        assertFalse(vm.uiState.value.showUpgradeSheet)
        vm.openUpgradeFromSheet()
        assertEquals(AppPage.SETTINGS, vm.uiState.value.currentPage)
    }

    @Test
    fun imagesJoinTheDraftInOrderWithTheTextUpToTen() {
        val vm = paid()
        vm.onInputChanged("caption")
        // Twelve images are offered and only the first ten are kept. The caption comes first in
        // the order because it was entered before the images.
        val uris = (1..12).map { image("$it.png", 4, 4) }
        vm.setPendingImages(uris)
        val state = vm.uiState.value
        assertEquals(uris.take(10).map { it.toString() }, state.pendingImages.map { it.uri })
        assertEquals(listOf(TEXT_BLOCK_ID) + state.pendingImages.map { it.id }, state.compositionOrder)
        assertEquals("已加入 10 张，超出上限的 2 张未加入。", state.infoMessage)
        assertEquals(listOf("image/png", File(uris[0].path!!).length()), state.pendingImages[0].let { listOf(it.mime, it.sizeBytes) })
        // A full draft refuses another image.
        vm.setPendingImage(uris[11])
        assertEquals("最多可添加 10 张图片。", vm.uiState.value.errorMessage)
        vm.removePendingImage(state.pendingImages[0].id)
        // Removing an image also drops its id from the composition order.
        assertEquals(state.compositionOrder - state.pendingImages[0].id, vm.uiState.value.compositionOrder)
    }

    @Test
    fun aPngIsSentAsItIsBeforeTheTextAfterIt() {
        val vm = paid()
        val uri = image("photo.png", 40, 30)
        vm.onImageSelected(uri)
        vm.onInputChanged("after the photo")
        vm.submitContent()
        vm.idle()
        // The desktop records the image first as "image: <path>", then the text.
        assertEquals("after the photo", desktop.received[1])
        val sent = File(desktop.received[0].removePrefix("image: "))
        // The PNG arrives byte for byte as picked, without re-encoding.
        assertArrayEquals(File(uri.path!!).readBytes(), sent.readBytes())
        assertEquals(listOf("success", emptyList<PendingImageItem>(), ""), vm.uiState.value.let { listOf(it.imageTransferState, it.pendingImages, it.inputText) })
    }

    @Test
    fun anotherImageIsScaledAndSentAsJpeg() {
        val vm = paid()
        // A 2400 px wide BMP arrives as a JPEG 1920 px wide.
        vm.onImageSelected(image("wide.bmp", 2400, 60))
        vm.submitContent()
        vm.idle()
        val sent = File(desktop.received.single().removePrefix("image: "))
        assertTrue(sent.name.endsWith(".jpg"))
        assertEquals(1920, ImageIO.read(sent).width)
        assertEquals("图片已通过文件附件方式发送。", vm.uiState.value.infoMessage)
    }

    @Test
    fun anImageThatCanNoLongerBeReadFailsTheSendInsteadOfTheApp() {
        val vm = paid()
        val uri = image("gone.png", 4, 4)
        vm.onImageSelected(uri)
        // The file is deleted after picking, so reading it at send time fails.
        File(uri.path!!).delete()
        vm.submitContent()
        vm.idle()
        assertEquals(listOf("failed", "图片处理失败或超过 10MB。"), vm.uiState.value.let { listOf(it.imageTransferState, it.imageErrorMessage) })
    }

    @Test
    fun cancelStopsTheTransferAndTheDesktopsRefusalShows() {
        val vm = paid()
        vm.onImageSelected(image("large.png", 1300, 1300, noise = true))
        vm.submitContent()
        // Waits until an image id is in flight, so the cancel lands mid-transfer.
        waitFor { vm.uiState.value.imageInFlightId.isNotBlank() }
        vm.cancelImageTransfer()
        vm.idle()
        assertEquals(listOf("idle", "已取消图片发送"), vm.uiState.value.let { listOf(it.imageTransferState, it.infoMessage) })
        // The desktop recorded nothing, so the cancelled image never completed.
        assertEquals(emptyList<String>(), desktop.received)

        // The same device id paired again elsewhere takes this connection's slot on the desktop.
        otherDevice(vm.uiState.value.stableDeviceId)
        // The draft still holds the image, so this attempts an image send that the standby slot
        // refuses.
        vm.submitContent()
        vm.idle()
        assertEquals(listOf("failed", "当前设备处于待命状态，暂不可发送图片。"), vm.uiState.value.let { listOf(it.imageTransferState, it.imageErrorMessage) })
    }

    @Test
    fun theLastThreeSendsAreKeptAndOneClickRestoresTextImagesAndOrder() {
        val vm = paid()
        val uri = image("kept.png", 4, 4)
        // Four sends; only "three" carries the image, picked before its text.
        listOf("one", "two", "three", "four").forEach { text ->
            if (text == "three") vm.onImageSelected(uri)
            vm.onInputChanged(text)
            vm.submitContent()
            vm.idle()
        }
        val history = vm.uiState.value.sendHistory
        // History holds the newest three, newest first, so "one" is gone.
        assertEquals(listOf("four", "three", "two"), history.map { item -> item.blocks.filterIsInstance<HistoryBlockUi.TextBlockUi>().single().text })
        // In "three" the image block comes first, because the image was picked before the text.
        val kept = history[1].blocks[0] as HistoryBlockUi.ImageBlockUi
        val copy = File(Uri.parse(kept.uri).path!!)
        // The history keeps its own byte-identical copy under filesDir/send_history_images.
        assertTrue(copy.path.startsWith(File(app.filesDir, "send_history_images").path))
        assertArrayEquals(File(uri.path!!).readBytes(), copy.readBytes())

        vm.onHistoryItemClick(history[1].id)
        val state = vm.uiState.value
        assertEquals("three", state.inputText)
        assertEquals(kept.uri, state.pendingImages.single().uri)
        // The restored draft keeps the order it was sent in: image, then text.
        assertEquals(listOf(state.pendingImages.single().id, TEXT_BLOCK_ID), state.compositionOrder)
    }
}
