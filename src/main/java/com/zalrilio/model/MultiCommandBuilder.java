/*
 * Collects several GMessage commands into one NRecord, each compressed under its own tag, and
 * wraps them in a single header-1 request message.
 */
package com.zalrilio.model;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NRecord;

import java.io.IOException;

public class MultiCommandBuilder {
    private NRecord multiCmd;
    public MultiCommandBuilder() {
        multiCmd = new NRecord();
    }
    public void add(String tag, CommandBuilder cmd) throws IOException, MessageException {
        add(tag, cmd.getCommand());
    }
    public void add(String tag, GMessage msg) throws IOException {
        // Sets the compressed flag on the caller's own message before serialising it, so the
        // message passed in is changed.
        msg.setCompressed(true);
        QuickByteBuffer qbBuff = new QuickByteBuffer(msg.toByteArray(true), msg.getMessageSize(), true);
        multiCmd.add(tag, qbBuff.compress().toByteArray());
    }
    public GMessage getCommand() throws MessageException {
        // Builds a new message from the current record on each call.
        GMessage reqMsg = new GMessage(true, false, true, true, 1024, 1024, 1024);
        reqMsg.setHeader((byte)1);
        multiCmd.writeTo(reqMsg, new NEncoding());
        reqMsg.pack();
        return reqMsg;
    }
}
