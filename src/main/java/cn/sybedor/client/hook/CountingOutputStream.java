/*
 * An output stream whose write ignores every byte, discarding all output.
 */
package cn.sybedor.client.hook;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    @Override
    public void write(int oneByte) throws IOException {
    }

}
