/*
 * Extension helpers for files and streams. outputStream and inputStream open a stream on the file,
 * pass the file and stream to a block, and close the stream even if the block throws. The write
 * overloads write bytes and report the length to a callback.
 */
package com.teltaren.client.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

inline fun <T> File.outputStream(use: (File, OutputStream) -> T) =
    FileOutputStream(this)
        .use {
            use.invoke(this, it)
        }

inline fun <T> File.inputStream(use: (File, InputStream) -> T) =
    FileInputStream(this)
        .use {
            use.invoke(this, it)
        }


inline fun OutputStream.write(bs: ByteArray, off: Int, len: Int, function: (Int) -> Unit) {
    write(bs, off, len)
    function(len)
}

inline fun OutputStream.write(bs: ByteArray, len: Int, function: (Int) -> Unit) {
    write(bs, len)
    function(len)
}

inline fun OutputStream.write(bs: ByteArray, len: Int) {
    write(bs, 0, len)
}

/**
 * The file always ends up empty. createNewFile throws if the parent directory is missing.
 */
inline fun File.refresh(): File {
    if (exists()) delete()
    createNewFile()
    return this
}
