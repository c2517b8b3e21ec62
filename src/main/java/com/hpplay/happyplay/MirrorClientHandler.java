/*
 * The mirror port's handler, one for each connection that mainServer's mirror listener accepts.
 * It answers GET /stream.xml with the screen info and takes the POST /stream plist; the stream
 * follows on the same connection as packets of a 128-byte header and a payload: codec data (an
 * avcC record) sets up the AVC decoder on the Mirror screen's surface, video packets are AES-CTR
 * decrypted and decoded, heartbeats are only counted. It starts the Mirror screen and ends the
 * mirroring when the sender closes, another sender starts a stream or the screen's back key
 * clears SessionState.playing.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.hpplay.player.Mirror;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

final class MirrorClientHandler implements Runnable {
    private final mainServer server;
    private final SessionState state;
    private final Socket socket;

    MirrorClientHandler(mainServer mirrorServer, Socket socket, byte ignored) {
        this.server = mirrorServer;
        this.state = mirrorServer.sessionState;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            DataInputStream input = new DataInputStream(this.socket.getInputStream());
            if (readRequests(input)) {
                startMirroring();
                readStream(input);
            }
        } catch (IOException | IllegalStateException ex) {
            Logger.info("Server", "Mirror Read Error! port=" + this.socket.getPort() + " " + ex);
        } finally {
            stopMirroring();
        }
    }

    // Answers the sender's requests until POST /stream, after which the stream's packets come
    private boolean readRequests(DataInputStream input) throws IOException {
        while (true) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int last = 0;
            while (last != 0x0d0a0d0a) {
                int b = input.read();
                if (b == -1) {
                    return false;
                }
                head.write(b);
                last = last << 8 | b;
            }
            HttpRequest request = new HttpRequest(head.toByteArray(), head.size());
            byte[] body = new byte[(int) request.getContentLength()];
            input.readFully(body);
            if (request.getFirstLine().startsWith("GET /stream.xml ")) {
                mainServer.sendScreenInfo(this.server, this.socket, this.server.decoderWidth, this.server.decoderHeight);
            } else if (request.getFirstLine().startsWith("POST /stream ")) {
                RequestParser stream = new RequestParser("stream", body);
                // param1 is the stream key, encrypted for the maker's native library, which sets
                // server.aesKey from it; that library is not in this tree. param2 is the IV, in the clear.
                this.server.aesIv = stream.param2Data;
                this.server.initCipher();
                return true;
            } else {
                mainServer.sendBadRequest(this.server, this.socket);
            }
        }
    }

    private void startMirroring() {
        Logger.info("Server", "Mirror started from " + this.socket.getInetAddress().getHostAddress());
        // A new stream takes the screen over from the one before it
        this.state.dataSocket = this.socket;
        synchronized (this.server.mirrorSessions) {
            for (Object older : this.server.mirrorSessions) {
                try {
                    ((Socket) older).close();
                } catch (IOException ex) {
                }
            }
            this.server.mirrorSessions.add(this.socket);
        }
        this.state.renderedFrames = 0;
        this.state.playing = true;
        this.server.streaming = true;
        if (!this.state.active) {
            Intent intent = new Intent(this.server.appContext, Mirror.class);
            intent.setFlags(268435456);
            this.server.appContext.startActivity(intent);
        }
    }

    private void readStream(DataInputStream input) throws IOException {
        byte[] header = this.server.headerBuffer;
        while (this.state.playing) {
            input.readFully(header, 0, this.server.headerBufferSize);
            int size = littleEndianInt(header, 0);
            int type = (header[4] & 0xff) | (header[5] & 0xff) << 8;
            if (size > this.server.frameBufferSize) {
                Logger.error("Server", "Mirror packet too large: " + size);
                return;
            }
            input.readFully(this.server.frameBuffer, 0, size);
            // the statistics of the Mirror screen: bytes, packets and (in decode) frames
            this.state.receivedBytes += size;
            this.state.receivedPackets++;
            if (type == 1) {
                if (!setupDecoder(header, this.server.frameBuffer)) {
                    return;
                }
            } else if (type == 0) {
                if (!decode(header, size)) {
                    return;
                }
            }
        }
    }

    // Codec data: the frame size in the header, SPS and PPS in the avcC payload
    private boolean setupDecoder(byte[] header, byte[] avcC) throws IOException {
        int width = (int) Float.intBitsToFloat(littleEndianInt(header, 56));
        int height = (int) Float.intBitsToFloat(littleEndianInt(header, 60));
        int spsLength = (avcC[6] & 0xff) << 8 | (avcC[7] & 0xff);
        int ppsLength = (avcC[9 + spsLength] & 0xff) << 8 | (avcC[10 + spsLength] & 0xff);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setByteBuffer("csd-0", startCoded(avcC, 8, spsLength));
        format.setByteBuffer("csd-1", startCoded(avcC, 11 + spsLength, ppsLength));

        // The decoder draws on the Mirror screen's surface: wait until the screen has made it
        for (int wait = 0; !this.state.keepAlive; wait++) {
            if (wait == 50) {
                this.server.mirrorStatusHandler.sendEmptyMessage(1);
                return false;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        releaseDecoder();
        this.server.codecName = this.server.findAvcDecoder();
        if (this.server.codecName.equals("")) {
            Logger.error("Server", "No AVC decoder for mirroring");
            return false;
        }
        MediaCodec decoder = MediaCodec.createByCodecName(this.server.codecName);
        decoder.configure(format, this.state.surface, null, 0);
        decoder.start();
        this.state.decoder = decoder;

        this.state.outWidth = width;
        this.state.outHeight = height;
        Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
        Bundle bundle = new Bundle();
        bundle.putInt("WIDTH", width);
        bundle.putInt("HEIGHT", height);
        bundle.putInt("ROTATION", this.state.rotation);
        intent.putExtras(bundle);
        this.server.appContext.sendBroadcast(intent);
        return true;
    }

    // A video packet: NAL units behind 4-byte lengths, AES-CTR encrypted as one stream across packets
    private boolean decode(byte[] header, int size) {
        byte[] frame = this.server.frameBuffer;
        if (mainServer.decryptData(this.server, frame, 0, size, frame, 0) != size) {
            return false;
        }
        MediaCodec decoder = this.state.decoder;
        if (decoder == null) {
            return true;
        }
        // the decoder takes the NAL units behind start codes
        for (int i = 0; i + 4 <= size; ) {
            int nalLength = (frame[i] & 0xff) << 24 | (frame[i + 1] & 0xff) << 16 | (frame[i + 2] & 0xff) << 8 | (frame[i + 3] & 0xff);
            frame[i] = 0;
            frame[i + 1] = 0;
            frame[i + 2] = 0;
            frame[i + 3] = 1;
            i += 4 + nalLength;
        }
        // the header's NTP time (seconds and a 32-bit fraction) as microseconds
        long ntpTime = (littleEndianInt(header, 8) & 0xffffffffL) | (long) littleEndianInt(header, 12) << 32;
        long presentationTime = (ntpTime >>> 32) * 1000000L + ((ntpTime & 0xffffffffL) * 1000000L >>> 32);

        int index = decoder.dequeueInputBuffer(100000L);
        if (index >= 0) {
            ByteBuffer buffer = decoder.getInputBuffers()[index];
            buffer.clear();
            buffer.put(frame, 0, size);
            decoder.queueInputBuffer(index, 0, size, presentationTime, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        while ((output = decoder.dequeueOutputBuffer(info, 0L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (output >= 0) {
                decoder.releaseOutputBuffer(output, true);
                this.state.renderedFrames++;
            }
        }
        return true;
    }

    private void stopMirroring() {
        synchronized (this.server.mirrorSessions) {
            this.server.mirrorSessions.remove(this.socket);
        }
        try {
            this.socket.close();
        } catch (IOException ex) {
        }
        // Only the stream that holds the screen ends the mirroring
        if (this.state.dataSocket != this.socket) {
            return;
        }
        Logger.info("Server", "Mirror ended, port=" + this.socket.getPort());
        this.state.playing = false;
        this.state.looping = false;
        this.state.dataSocket = null;
        this.server.streaming = false;
        releaseDecoder();
        this.server.mirrorStatusHandler.sendEmptyMessage(2);
    }

    private void releaseDecoder() {
        MediaCodec decoder = this.state.decoder;
        this.state.decoder = null;
        if (decoder != null) {
            try {
                decoder.stop();
                decoder.release();
            } catch (IllegalStateException ex) {
            }
        }
    }

    private static ByteBuffer startCoded(byte[] data, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + length);
        buffer.putInt(1).put(data, offset, length);
        buffer.flip();
        return buffer;
    }

    private static int littleEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }
}
