/*
 * Background thread that reads a length-prefixed stream of encoded images from a remote agent and
 * passes decoded frames to its RemoteMinicapClientProxy. The constructor opens the connection
 * synchronously, either over a raw socket with a serial-number handshake or over an HTTP stream,
 * and throws InternalException if that fails. run reads frame after frame until the owner is
 * stopped or terminate is called. Read timeouts are counted, and the sixth in a row, or any other
 * failure, reopens the connection through init. The owner's host, ports, services, quality and
 * rate are read directly.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

class MinicapRemoteListener extends Thread {

    /**
     * Consecutive read timeouts; reset after each good frame and after each successful init.
     */
    private AtomicInteger failureCount = new AtomicInteger(0);
    /**
     * Cleared by terminate; the run loop also ends when the owner's stopped flag is set.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private Socket socket;
    private BufferedInputStream input;
    final RemoteMinicapClientProxy owner;

    public MinicapRemoteListener(RemoteMinicapClientProxy owner) {
        this.owner = owner;

        init();
    }

    private void init() {
        try {
            // Closes any earlier socket and stream first, so a recovery attempt replaces the old
            // connection instead of leaving it open.
            closeConnection();
            openStream(owner.quality, owner.rate);
            resetFailures();
            RemoteMinicapClientProxy.log.info("created images stream for " + owner.serialNumber + " with " + owner.quality + "% quality and rate of " + owner.rate);
        } catch (Exception e) {
            String errorMessage = "Failed to init remote Minicap connection";
            RemoteMinicapClientProxy.log.error(errorMessage, e);
            closeConnection();
            // Thrown from the constructor, this aborts start; thrown from recover, it ends run
            // through the outer catch.
            throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void run() {
        try {
            while (!owner.stopped.get() && running.get()) {
                try {
                    readData();
                    resetFailures();
                } catch (SocketTimeoutException e) {
                    logReadFailure(e, "Minicap screen reader exception ");
                } catch (Exception e) {
                    // Timeouts reported as other exception types are recognised by their message
                    // text.
                    if (isReadTimeout(e)) {
                        logReadFailure(e, "Minicap screen reader exception ");
                    } else {
                        // Any other failure, including the InternalException for a bad size,
                        // reconnects at once without counting.
                        recover("Minicap screen reader failed unexpectedly.", e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached when a reconnect through init fails; the thread then terminates instead of
            // retrying.
            RemoteMinicapClientProxy.log.error("get Minicap image exception ", e);
        } finally {
            // terminate closes the connection however the loop ends.
            terminate();
        }
        RemoteMinicapClientProxy.log.debug("Minicap remote listener " + owner.serialNumber + " has stopped.");
    }

    private void readData() throws IOException {
        byte[] sizeBytes = new byte[4];
        // get images size
        int count = input.read(sizeBytes, 0, 4);
        // read returns -1 when the stream has ended; a short positive count is completed by the
        // loop below, which turns a later end of stream into EOFException.
        if (count < 0) {
            String errorMessage = "failed to read minicap remote image size, get stream input size " + count;
            RemoteMinicapClientProxy.log.error(errorMessage);
            throw new InternalException(null, errorMessage,
                    InternalException.OPERATION_FAILURE);
        }
        while (count < 4) {
            int nextCount = input.read(sizeBytes, count, 4 - count);
            if (nextCount < 0) {
                throw new EOFException("minicap remote stream ended while reading image size");
            }
            count += nextCount;
        }

        // ByteBuffer reads big-endian, so the bytes 00 00 10 00 give a size of 4096.
        int size = ByteBuffer.wrap(sizeBytes).getInt();
        if (size < 0) {
            String errorMessage = "get minicap image size " + size;
            RemoteMinicapClientProxy.log.error(errorMessage);
            throw new InternalException(null, errorMessage,
                    InternalException.OPERATION_FAILURE);
        }

        // get image bytes
        byte[] buf = readImageBytes(size);
        try (InputStream inputStream = new ByteArrayInputStream(buf)) {
            BufferedImage image = ImageIO.read(inputStream);
            // ImageIO returns null for bytes it cannot decode; such a frame is dropped after a 50
            // ms pause.
            if (image == null) {
                Waiter.sleep(50);
            } else {
                // Waits up to 1000 ms for the single queue slot before replacing the unread frame.
                owner.offerImage(image, 1000);
            }
        }
    }

    private byte[] readImageBytes(int size) throws IOException {
        // Reads in slices of at most 64 KiB; 150000 bytes take at least three reads (65536, 65536
        // and 18928 when each read is full). The chunk holds at least one byte, and a size of 0
        // skips the loop and returns an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
        byte[] chunk = new byte[Math.max(1, Math.min(size, 64 * 1024))];
        int remaining = size;
        while (remaining > 0) {
            int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
            // An end of stream mid-image raises EOFException, which run treats as a failure and
            // answers by reconnecting.
            if (read < 0) {
                throw new EOFException("minicap remote stream ended while reading image data");
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    protected void resetFailures() {
        failureCount.set(0);
    }

    private boolean isReadTimeout(Exception e) {
        // Case-insensitive match on the READ_TIMEOUT text.
        return e.getMessage() != null && e.getMessage().toLowerCase().contains(RemoteMinicapClientProxy.READ_TIMEOUT);
    }

    private void logReadFailure(Exception e, String prefix) {
        RemoteMinicapClientProxy.log.warn(prefix + e.getMessage() + " . #" + failureCount.incrementAndGet());
        // With a limit of 5, the sixth consecutive timeout triggers a reconnect.
        if (failureCount.get() > 5) {
            recover("Remote minicap listener received too many read timeout failures.", e);
        }
    }

    private void recover(String errorMessage, Exception e) {
        // No reconnect once the owner has been stopped; the loop then exits on its next check.
        if (owner.stopped.get()) {
            RemoteMinicapClientProxy.log.warn("Minicap screen reader stopped.");
            return;
        }
        RemoteMinicapClientProxy.log.warn(errorMessage + " Recovering.. ", e);
        init();
    }

    private void openStream(int quality, int rate) throws IOException {
        // Takes the raw-socket path when the configured remote API is "http" or the agent fails
        // the "10.9" version check; otherwise the stream service supplies the input.
        boolean remoteStreamSupported =
                RemoteAgentManager.getInstance().isAgentVersion(owner.host + ":" + owner.port + owner.suffix, "10.9");
        String remoteApi = ImageStudioConfiguration.getInstance().getProperty(ProjectProperty.CLOUD_REMOTE_API_TYPE);
        if (remoteApi.equals("http") || (!remoteStreamSupported)) {
            try {
                socket = owner.socketFactory.createSocket(owner.host, owner.devicePort);
            } catch (IOException e) {
                RemoteMinicapClientProxy.log.error("Could not create minicap agent socket", e);
                throw e;
            }
            BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
            // in images mode the first message sent should be serial number
            byte[] b = owner.serialNumber.getBytes();
            // Handshake frame: a 4-byte big-endian length followed by the serial bytes in the
            // platform default charset, so a 10-character serial sends 00 00 00 0A and then 10
            // bytes.
            os.write(ByteBuffer.allocate(4).putInt(b.length).array());
            os.write(b);
            os.flush();

            byte[] received = new byte[1];
            input = new BufferedInputStream(socket.getInputStream());
            // wait for the agent's one-byte reply unless the client was stopped; end of stream throws
            int read;
            // Blocks until one reply byte arrives or the owner is stopped; an end of stream fails
            // the handshake.
            while ((read = input.read(received, 0, 1)) < 1 && !owner.stopped.get()) {
                if (read < 0) {
                    throw new EOFException("minicap agent closed the connection during handshake");
                }
            }
            // A 'v' reply is only logged; any other byte carries on the same way.
            if (received[0] == 'v') {
                RemoteMinicapClientProxy.log.debug(owner.serialNumber + " minicap agent socket already created");
            }

            // start minicap screen image connection
            owner.minicapService.startScreenConnection(owner.serialNumber, quality, rate, 1);
        } else {
            // No socket or handshake is used on this path; quality and rate go with the stream
            // request.
            InputStream inputStream = owner.streamService.createScreenStream(owner.serialNumber, quality, rate, 1);
            input = new BufferedInputStream(inputStream);
        }
    }

    private void closeConnection() {
        // Quiet closes accept null fields and swallow errors, so this also works before the first
        // open.
        IOUtils.closeQuietly(input);
        IOUtils.closeQuietly(socket);
    }

    protected void terminate() {
        RemoteMinicapClientProxy.log.info("Stopping Minicap screen connection.");
        // Clearing running ends the run loop at its next check; closing the connection releases
        // the socket and stream.
        running.set(false);
        closeConnection();
    }
}
