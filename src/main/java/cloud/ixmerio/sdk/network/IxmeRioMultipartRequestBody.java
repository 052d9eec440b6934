/*
 * Wraps an OkHttp RequestBody so an upload reports progress. Content type and length come straight
 * from the wrapped body. writeTo places a CountingSink between the wrapped body and the real sink.
 * Each write then passes through, adds to a running total and calls the listener with that total
 * and the wrapped body's length.
 */
package cloud.ixmerio.sdk.network;

import androidx.annotation.Keep;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

@Keep
public final class IxmeRioMultipartRequestBody extends RequestBody {

    @Keep
    public interface Listener {
        public void onRequestProgress(long writtenBytes, long totalBytes);
    }
    
    private final Listener listener;
    private final RequestBody requestBody;
    
    public IxmeRioMultipartRequestBody(final RequestBody requestBody, final Listener progressListener) {
        super();
        this.requestBody = requestBody;
        this.listener = progressListener;
    }
    
    @Override
    public long contentLength() throws IOException {
        return this.requestBody.contentLength();
    }
    
    @Override
    public MediaType contentType() {
        return this.requestBody.contentType();
    }
    
    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        // A new CountingSink is made on each writeTo call, so a retried write counts again from
        // zero.
        final BufferedSink buffer = Okio.buffer(new CountingSink(sink));
        this.requestBody.writeTo(buffer);
        // Without this flush, bytes still in the buffer would reach neither the sink nor the
        // listener before writeTo returns.
        buffer.flush();
    }
    
    // Reports the running byte count to the listener on every write
    public final class CountingSink extends ForwardingSink
    {
        private long bytesWritten;
        
        public CountingSink(final Sink delegate) {
            super(delegate);
        }
        
        @Override
        public void write(final Buffer source, final long byteCount) throws IOException {
            super.write(source, byteCount);
            // The count is added only after the delegate write succeeds, so a failed write is not
            // reported.
            this.bytesWritten += byteCount;
            // For example, a 10000-byte body written as 8192 and then 1808 bytes reports (8192,
            // 10000) and then (10000, 10000).
            IxmeRioMultipartRequestBody.this.listener.onRequestProgress(this.bytesWritten, IxmeRioMultipartRequestBody.this.contentLength());
        }
    }
}
