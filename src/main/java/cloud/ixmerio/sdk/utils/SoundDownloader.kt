/*
 * Downloads a list of sounds into a per-day folder under the app cache and reports each saved path
 * to the callback with the sound's alias. start, or download with a new sound, launches the
 * synchronized download pass on the IO dispatcher in the context's lifecycle scope; when the
 * context is not a LifecycleOwner nothing runs. Each pass first removes other days' folders, then
 * walks a snapshot of the list, reusing files already on disk and streaming new ones. A failure
 * for one sound is logged and the loop moves on to the next.
 */
package cloud.ixmerio.sdk.utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * callback runs on the IO dispatcher thread, and it can fire again for the same alias on every
 * later pass.
 */
internal class SoundDownloader(val context: Context, sounds: ArrayList<IxmeRioSound>, val callback:(alias:String, url:String)->Unit) {
    private var ixmeRioSounds: ArrayList<IxmeRioSound> = sounds
    private var rootDirectory:String = ""

    init{
        rootDirectory = "${context.cacheDir.absolutePath}/ixmerio/sound/"
    }

    /**
     * Deletes only the entries directly inside path; a non-empty nested directory fails to delete,
     * and then path itself stays as well.
     */
    private fun deleteDir(path: File) {
        val files = path.listFiles()
        if (files != null) {
            for (f in files) {
                f.delete()
            }
        }
        path.delete()
    }



    @Synchronized
    internal fun download(){
        val dirName = makeDownloadDirectory()
        val snapshot = synchronized(ixmeRioSounds) { ArrayList(ixmeRioSounds) }
        for (i in 0 until snapshot.size){
            val sound = snapshot[i]
            debugIxmeRioLog("sound=$sound")
            val requestUrl = sound.url
            var input:InputStream? = null
            var output:FileOutputStream? = null
            var httpConn:HttpURLConnection? = null
            try{
                val url = URL(requestUrl)
                httpConn = url.openConnection() as HttpURLConnection

                // Reading the code sends the request; a code other than 200 skips the sound with
                // no callback.
                val responseCode: Int = httpConn.getResponseCode()
                debugIxmeRioLog("responseCode=$responseCode")
                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    var disposition = httpConn.getHeaderField("Content-Disposition")

                    // parse the file name from the  header
                    val fileName = makeFileName(disposition, requestUrl)
                    // The canonical-path check rejects header names such as ../x that would land
                    // outside the day folder.
                    if (!isInDirectory(File(dirName), File(dirName, fileName))) {
                        throw IOException("Invalid file name: $fileName")
                    }
                    val forExistCheck = File("${dirName}/${fileName}")
                    // An existing file is reported again and the loop continues; the finally block
                    // still disconnects.
                    if(forExistCheck.exists()) {
                        debugIxmeRioLog("$fileName exist")
                        callback(sound.alias, "${dirName}/${fileName}")
                        continue
                    }
                    debugIxmeRioLog("fileName=${fileName}")

                    // opens input stream from the HTTP connection
                    input = httpConn.getInputStream()

                    // opens an output stream to save into file
                    output = FileOutputStream(File(dirName, fileName))
                    val bufferSize = 4096
                    val buffer = ByteArray(bufferSize)
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while(true){
                        val bytesRead = input.read(buffer)
                        if(bytesRead == -1){
                            break
                        }
                        output.write(buffer, 0, bytesRead)
                    }
                    output.close()
                    input.close()
                    debugIxmeRioLog("Download complete >> $fileName")
                    callback(sound.alias, "${dirName}/${fileName}")
                }
                httpConn.disconnect()
            }catch (e:MalformedURLException){
                errorIxmeRioLog(e)
            }catch (e:IOException){
                input?.close()
                output?.close()
                errorIxmeRioLog(e)
            }catch (e:Exception){
                input?.close()
                output?.close()
                errorIxmeRioLog(e)
            }finally{
                httpConn?.disconnect()
            }
        }
    }

    private fun makeDownloadDirectory():String{
        val today = Calendar.getInstance()
        // Calendar months start at 0, so 1 is added; the name has the zero-padded form YYYY-MM-DD.
        val dirName = "${String.format("%04d",today.get(Calendar.YEAR))}-${String.format("%02d", today.get(Calendar.MONTH)+1)}-${String.format("%02d",today.get(Calendar.DAY_OF_MONTH))}"
        // Every other folder under the root is removed before today's is made, so only the current
        // day's downloads stay cached.
        removeCacheHistory(dirName)
        val forSave = "${rootDirectory}$dirName"
        val saveDir = File(forSave)
        if(!saveDir.exists()){
            debugIxmeRioLog("make sound directory >> ${saveDir.absolutePath}")
            saveDir.mkdirs()
        }
        return forSave
    }

    /**
     * With the header, the text after "filename=" is taken minus its first character. With no
     * "filename=" in the header, or without the header, the last URL
     * segment is used: ".../ding.mp3" gives "ding.mp3".
     */
    private fun makeFileName(disposition:String?, requestUrl:String):String{
        val fileName = if(disposition != null) {
            val index = disposition.indexOf("filename=")
            if (index == -1) return requestUrl.substring(requestUrl.lastIndexOf("/")+1)
            // 9 is the length of "filename=", and the extra 1 drops the next character; everything
            // up to the end of the header is kept.
            disposition.substring(index + 9 + 1)
        }
        else requestUrl.substring(requestUrl.lastIndexOf("/")+1)
        return fileName
    }

    private fun isInDirectory(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Adding the separator keeps a sibling such as sound2 from matching a base of sound.
        return target == base || target.path.startsWith(base.path + File.separator)
    }

    /**
     * The folder named dirName is skipped, and every other entry, file or folder, goes through
     * deleteDir.
     */
    private fun removeCacheHistory(dirName:String){
        val dirs = File(rootDirectory)
        dirs.list()?.forEach {
            if(dirName == it) return@forEach
            deleteDir(File("$rootDirectory$it"))
        }
    }

    /**
     * The sound is appended and a full pass runs, so earlier sounds are checked and reported
     * again.
     */
    fun download(sound: IxmeRioSound){
        synchronized(ixmeRioSounds) { ixmeRioSounds.add(sound) }
        if (context is LifecycleOwner) {
            context.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    download()
                }
            }
        }
    }

    fun start(){
        if (context is LifecycleOwner) {
            context.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    download()
                }
            }
        }

    }
}
