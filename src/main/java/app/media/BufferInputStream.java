/*
 * Adapts a ReadBuffer to the InputStream contract: reads consume bytes from the buffer, available
 * reports how many remain, and close closes the buffer itself.
 */
package app.media;

import checks.Params;
import rpc.LengthAware;

import java.io.IOException;
import java.io.InputStream;

public final class BufferInputStream extends InputStream implements LengthAware {
    public final ReadBuffer buffer;

    public BufferInputStream(ReadBuffer buffer) {
        Params.checkNotNull(buffer, "buffer");
        this.buffer = buffer;
    }

    @Override
    public final int available() {
        return this.buffer.readableBytes();
    }

    @Override
    public final void close() throws IOException {
        this.buffer.close();
    }

    @Override
    public final int read() {
        if (this.buffer.readableBytes() == 0) {
            return -1;
        }
        return this.buffer.readUnsignedByte();
    }

    @Override
    public final int read(byte[] dest, int offset, int length) {
        if (this.buffer.readableBytes() == 0) {
            return -1;
        }
        // A request larger than what remains is cut down, so 10 readable bytes with length 64
        // reads 10; length 0 returns 0 while bytes remain.
        int count = Math.min(this.buffer.readableBytes(), length);
        this.buffer.readBytes(dest, offset, count);
        return count;
    }
}
