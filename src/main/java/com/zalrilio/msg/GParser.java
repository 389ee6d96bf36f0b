package com.zalrilio.msg;

import java.io.IOException;
import java.io.InputStream;

public class GParser {

    private QuickByteBuffer readBuff;
    private int defaultSize;
    private int incrementSize;
    private int keepSize;
    private GParserListener listener;
    private boolean shareBuffOnEvent;

    /**
     *
     * @param defaultSize byte buffer default size
     * @param incrementSize byte buffer increment size
     * @param keepSize byte buffer keep size
     * @param listener Msg Parser Event Listener
     * @param shareBuffOnEvent if true, it re-use the buffer being use, and you won't be able to cache event because the buffer used might
     * be reused later. If share is set to false, it will create buffer which will be cached in GMessage, but there is a additional
     * buffer to be used which might reduce performance.
     */
    public GParser(int defaultSize, int incrementSize, int keepSize, GParserListener listener, boolean shareBuffOnEvent) {
        readBuff = new QuickByteBuffer(defaultSize);
        this.defaultSize = defaultSize;
        this.incrementSize = incrementSize;
        this.keepSize = keepSize;
        this.listener = listener;
        this.shareBuffOnEvent = shareBuffOnEvent;
    }

    /**
     *
     * @param bytes input message for parsing
     * @param offset offset on the byte array
     * @param len number of bytes in the byte array to be pull out for processing
     */
    public void transferToBuffer(byte[] bytes, int offset, int len) {
        if (len != 0) {
            if ((readBuff.capacity() - readBuff.size()) <= len) {
                readBuff.ensureCapacity(readBuff.capacity() + len);
            }
            System.arraycopy(bytes, offset, readBuff.toByteArrayShare(), readBuff.size(), len);
            readBuff.setSize(readBuff.size() + len);
            processNewBytes();
        }
    }

    /**
     *
     * @param instream to transfer the data from
     * @return number of bytes read
     * @throws IOException
     */
    public int transferToBuffer(InputStream instream) throws IOException {
        if ((readBuff.capacity() - readBuff.size()) <= incrementSize) {
            readBuff.ensureCapacity(readBuff.capacity() + incrementSize);
        }
        int len = instream.read(readBuff.toByteArrayShare(), readBuff.size(), (readBuff.capacity() - readBuff.size()));
        if (len >= 0) {
            readBuff.setSize(readBuff.size() + len);
            processNewBytes();
        }
        return len;
    }

    private void processNewBytes() {
        GMessage genMsg = new GMessage(defaultSize, incrementSize, keepSize);
        try {
            if (!genMsg.parse(readBuff.toByteArrayShare(), readBuff.size())) {
                return;
            }
        } catch (MessageException pe) {
            listener.onParseError(pe);
            // message framing is lost, drop all buffered bytes
            readBuff.reset();
            return;
        }
        while (readBuff.size() >= genMsg.getMessageSize()) {
            if (!shareBuffOnEvent) {
                // Clone a new byte array from the read buffer for event
                byte[] newBuff = readBuff.cloneByteArray(0, genMsg.getMessageSize());
                genMsg = new GMessage(defaultSize, incrementSize, keepSize);
                try {
                    if (!genMsg.parse(newBuff, newBuff.length)) { // must return true here!
                        break;
                    }
                } catch (MessageException pe) {
                    listener.onParseError(pe);
                    // message framing is lost, drop all buffered bytes
                    readBuff.reset();
                    break;
                }
            }

            //call event handler
            if (!listener.onMessage(genMsg)) {
                // listener refused the message, drop all buffered bytes
                readBuff.reset();
                break;
            }

            // Remove the byte array from the read buffer
            readBuff.shiftLeft(genMsg.getMessageSize());
            if (readBuff.size() == 0) {
                break;
            }

            genMsg = new GMessage(defaultSize, incrementSize, keepSize);
            try {
                if (!genMsg.parse(readBuff.toByteArrayShare(), readBuff.size())) {
                    break;
                }
            } catch (MessageException pe) {
                listener.onParseError(pe);
                // message framing is lost, drop all buffered bytes
                readBuff.reset();
                break;
            }
        }
    }

    public void reset() {
        readBuff.reset();
    }
}
