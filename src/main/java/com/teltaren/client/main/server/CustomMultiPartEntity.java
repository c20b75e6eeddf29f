package com.teltaren.client.main.server;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {
    private final ProgressListener m_listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        m_listener = listener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // The count starts at 0 on every writeTo call, so a repeated write reports from the start
        // again.
        super.writeTo(new FilterOutputStream(outStream) {
            private long m_transferred = 0;

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                // The bytes are written before they are counted, so a write that throws is never
                // reported.
                out.write(buffer, offset, length);
                m_transferred += length;
                // The listener gets the running total, not the chunk size. For example, chunks of
                // 4096 and 1024 bytes report 4096, then 5120.
                m_listener.transferred(m_transferred);
            }

            @Override
            public void write(int oneByte) throws IOException {
                out.write(oneByte);
                m_listener.transferred(++m_transferred);
            }
        });
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
