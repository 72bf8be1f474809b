/*
 * Drives the file storage screen against TestBackend: listing per folder, deleting, downloading
 * into the public Downloads folder and uploading a camera photo. open() registers a listing route
 * that answers from the mutable files map, saves a login, starts the app and enters the storage
 * page, which first shows the photos folder.
 */
package com.seltetix.agent

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class StorageTest : AppTest() {
    /**
     * Mutable, so a route handler can empty a folder and the next listing reflects it. The second
     * photos entry has a name that climbs out of its folder.
     */
    private val files = mutableMapOf(
        "photos" to """{"name":"a.txt","path":"/jdoe/users-by-name/photos/a.txt","size":5,"content_type":"text/plain","modified":"m"},
            {"name":"../evil.txt","path":"photos/evil.txt"}""",
        "documents" to """{"name":"b.pdf","path":"documents/b.pdf"}""",
    )

    private fun open(): Activity {
        TestBackend.on("GET api/storage/files") {
            // The folder query parameter picks which JSON entries are spliced into the files
            // array; total is always 1, whatever the entries.
            TestBackend.json("""{"success":true,"files":[${files[it.requestUrl!!.queryParameter("folder")]}],"total":1}""")
        }
        saveLogin()
        lateinit var activity: Activity
        start().onActivity { activity = it }
        waitForText("文件存储")
        compose.onNodeWithText("文件存储").performClick()
        waitForText("a.txt")
        return activity
    }

    @Test
    fun listsFolderChosenAndDeleteRefreshes() {
        open()
        compose.onNodeWithText("documents").performClick()
        waitForText("b.pdf")
        val url = TestBackend.requestsTo("GET api/storage/files").last().requestUrl!!
        // Switching folders must request page 1 with 50 items per page.
        assertEquals(listOf("documents", "1", "50"), listOf("folder", "page", "page_size").map { url.queryParameter(it) })
        // The file path travels as one encoded segment, so the route key holds %2F rather than a
        // slash.
        TestBackend.on("DELETE api/storage/files/documents%2Fb.pdf") { files["documents"] = ""; TestBackend.json("{}") }
        compose.onNodeWithContentDescription("删除 b.pdf").performClick()
        waitForText("文件夹为空")
        assertEquals(1, TestBackend.requestsTo("DELETE api/storage/files/documents%2Fb.pdf").size)
    }

    @Test
    fun downloadSavesIntoDownloadsAndRefusesEscapingName() {
        TestBackend.on("GET api/storage/files/photos%2Fa.txt") { okhttp3.mockwebserver.MockResponse().setBody("hello") }
        open()
        compose.onNodeWithContentDescription("下载 a.txt").performClick()
        waitForText("已保存到 ", substring = true)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt")
        assertEquals("hello", saved.readText())
        compose.onNodeWithContentDescription("下载 ../evil.txt").performClick()
        // The escaping name is refused before any request is made, which the next line checks.
        waitForText("下载失败: 无效的文件名 ../evil.txt")
        assertTrue(TestBackend.requestsTo("GET api/storage/files/photos%2Fevil.txt").isEmpty())
    }

    @Test
    fun cameraPhotoIsUploadedToFolderAndLocalCopyRemoved() {
        TestBackend.on("POST api/storage/upload") { TestBackend.json("""{"success":true,"url":"u"}""") }
        val activity = open()
        compose.onNodeWithContentDescription("拍照上传").performClick()
        compose.waitForIdle()
        // The app creates a photo_ file in the cache before launching the camera. The newest such
        // file is that one, and the test fills it as a camera would.
        val photo = context.cacheDir.listFiles { f -> f.name.startsWith("photo_") }!!.maxBy { it.lastModified() }
        photo.writeText("JPEGBYTES")
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("content://com.seltetix.agent.fileprovider/cache/${photo.name}", "${camera.extras!!.get(MediaStore.EXTRA_OUTPUT)}")
        // Returning RESULT_OK from the camera starts the upload.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        waitForText("上传成功: ${photo.name}")
        assertFalse(photo.exists())
        val body = TestBackend.requestsTo("POST api/storage/upload").single().body.readUtf8()
        // The multipart form must carry a folder field whose value is photos.
        assertTrue(body, body.contains("name=\"folder\"") && body.contains("\r\n\r\nphotos\r\n"))
        assertTrue(body.contains("filename=\"${photo.name}\"") && body.contains("JPEGBYTES"))
    }
}
