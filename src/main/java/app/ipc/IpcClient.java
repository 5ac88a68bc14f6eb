/*
 * An immutable holder that only stores references, so closing the socket or its streams is left to
 * whoever holds the IpcClient.
 */
package app.ipc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The channel of one authenticated session: the streams of its socket and the socket itself.
 */
public final class IpcClient {
    public final InputStream in;
    public final OutputStream out;
    public final Socket socket;

    public IpcClient(InputStream in, OutputStream out, Socket socket) {
        this.in = in;
        this.out = out;
        this.socket = socket;
    }
}
