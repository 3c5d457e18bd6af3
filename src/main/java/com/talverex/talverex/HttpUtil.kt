/*
 * Sends HTTP requests on a newly started thread and reports the outcome through an
 * HttpCallbackListener. A GET fetches a body as text, and a multipart POST uploads several text
 * fields plus any number of files. Both read the response line by line into one string and pass it
 * to onFinish. Any exception goes to onError, and finally closes the reader and disconnects. The
 * functions return before the request completes, and the callbacks run on the spawned thread.
 */
package com.talverex.talverex

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class HttpUtil

/**
 * Returns at once, because the request runs on its own thread and the caller learns the result
 * only through listener.
 */
fun sendHttpRequestGet(address:String,listener: HttpCallbackListener){
    thread {
        var conn:HttpURLConnection?=null
        var reader: BufferedReader?=null
        try {
            val url=URL(address)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod="GET"
            conn.connectTimeout=5000
            // Both limits are 5000 ms, and exceeding either throws, which the catch hands to
            // onError.
            conn.readTimeout=5000

            val inputstream = conn.inputStream
            val response = StringBuilder()
            reader= BufferedReader(InputStreamReader(inputstream))
            // readLine strips line terminators and append adds none, so a body with the lines "a"
            // and "b" arrives as "ab".
            var line: String?=reader.readLine()
            while(line!=null){
                response.append(line)
                line=reader.readLine()
            }
            inputstream.close()
            listener.onFinish(response.toString())
        }catch (e:Exception){
            listener.onError(e)
        }finally {
            try {
                // reader is still null if the failure came before it was built, hence the safe
                // call; a close error is only printed so that disconnect still runs.
                reader?.close()
            }catch (e:IOException){
                e.printStackTrace()
            }
            conn?.disconnect()
        }
    }
}

/**
 * listPath may be null or empty, and then only the action, fromuser, touser and content fields are
 * sent.
 */
fun upLYwithImages(address:String,from:String,to:String,content:String,listPath: List<String>?,listener: HttpCallbackListener){
    thread {
        var conn:HttpURLConnection?=null
        var reader: BufferedReader?=null
        try {
            val url=URL(address)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod="POST"
            conn.connectTimeout=5000
            conn.readTimeout=5000
            conn.doInput = true// 允许输入流
            conn.doOutput = true// 允许输出流
            conn.setRequestProperty("Charset", "UTF-8") // 设置编码
            // Every part opens with "--" plus this boundary, and the body ends with "--", the
            // boundary and "--", so this value must not occur inside any field or file.
            val boundary = "----WebKitFormBoundaryK24ekUAphJasDdRd"
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
            val os = DataOutputStream(conn.outputStream)
            var strContent: String
            val end = "\r\n"
            val twoHyphens = "--"
            strContent=twoHyphens + boundary + "\r\n"
            strContent += "Content-Disposition:form-data;name=\"action\"\r\n"
            os.writeBytes(strContent)
            // This extra CRLF ends the part's headers with a blank line, and the field value
            // follows it.
            os.writeBytes(end)
            val action="tijiao"
            os.writeBytes(action)
            os.writeBytes(end)
            strContent=twoHyphens + boundary + "\r\n"
            strContent += "Content-Disposition:form-data;name=\"fromuser\"\r\n"
            os.writeBytes(strContent)
            os.writeBytes(end)
            // writeBytes keeps only the low byte of each char, so from, to and content go through
            // toByteArray as UTF-8.
            os.write(from.toByteArray())
            os.writeBytes(end)
            strContent=twoHyphens + boundary + "\r\n"
            strContent += "Content-Disposition:form-data;name=\"touser\"\r\n"
            os.writeBytes(strContent)
            os.writeBytes(end)
            os.write(to.toByteArray())
            os.writeBytes(end)
            strContent=twoHyphens + boundary + "\r\n"
            strContent += "Content-Disposition:form-data;name=\"content\"\r\n"
            os.writeBytes(strContent)
            os.writeBytes(end)
            os.write(content.toByteArray())
            os.writeBytes(end)
            if(listPath!=null) {
                listPath.forEach {
                    val file = File(it)
                    val filename = file.name
                    strContent = twoHyphens + boundary + "\r\n"
                    os.writeBytes(strContent)
                    // Each file becomes a separate part under the same name myFile[], carrying
                    // only the file's name and not its directory.
                    val strContent2 = "Content-Disposition:form-data;name=\"myFile[]\";filename=\"$filename\"\r\n"
                    os.writeBytes(strContent2)
                    os.writeBytes(end)
                    // A missing or unreadable path throws here, which aborts the whole upload into
                    // onError.
                    val input = FileInputStream(file)
                    val bytes = ByteArray(4096)
                    // The file is written in chunks of up to 4096 bytes until read returns -1.
                    var len = input.read(bytes)
                    while (len != -1) {
                        os.write(bytes, 0, len)
                        len = input.read(bytes)
                    }
                    os.writeBytes(end)
                }
            }
            // The closing delimiter carries two trailing hyphens, marking the last part.
            val endTags = twoHyphens + boundary + twoHyphens + "\r\n"
            os.writeBytes(endTags)
            os.flush()
            // The body must be complete before responseCode, which sends the request and waits for
            // the reply status.
            os.close()
            val response = StringBuilder()

            val optCode = conn.responseCode
            if (optCode == HttpURLConnection.HTTP_OK) {
                val inputstream = conn.inputStream
                reader= BufferedReader(InputStreamReader(inputstream))
                var line: String?=reader.readLine()
                while(line!=null){
                    response.append(line)
                    line=reader.readLine()
                }
                inputstream.close()
                listener.onFinish(response.toString())
            }

        }catch (e:Exception){
            listener.onError(e)
        }finally {
            try {
                reader?.close()
            }catch (e:IOException){
                e.printStackTrace()
            }
            conn?.disconnect()
        }
    }
}
