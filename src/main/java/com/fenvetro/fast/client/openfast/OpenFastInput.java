/*
 * Wraps a raw byte stream in an OpenFAST MessageInputStream that decodes with the template
 * registry of one static MessageDecomposer, so every instance shares the same templates.
 * readMessage reports the end of the stream as null, and getRemainingBytes exposes how much of the
 * raw stream is still unread, which callers use to work out their position.
 */
package com.fenvetro.fast.client.openfast;

import java.io.IOException;
import java.io.InputStream;

import org.openfast.Context;
import org.openfast.Message;
import org.openfast.MessageHandler;
import org.openfast.MessageInputStream;
import org.openfast.codec.Coder;
import org.openfast.error.FastConstants;
import org.openfast.error.FastException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFastInput {

	private static final Logger LOG = LoggerFactory.getLogger(OpenFastInput.class);

	private static final MessageDecomposer messageDecomposer = new MessageDecomposer();

	private final MessageInputStream messageIn;
	private final String name;

	public OpenFastInput(String name, InputStream inputStream) {
		this.name = name;

	    this.messageIn = new MessageInputStream(inputStream);
	    messageIn.setTemplateRegistry(messageDecomposer.getTemplateRegistry());
	    // When a Reset message is decoded, RESET_HANDLER clears the coder's state; the static
	    // field is initialised when the class loads, so it is set before any constructor runs.
	    messageIn.addMessageHandler(messageDecomposer.getTemplateRegistry().get("Reset"), RESET_HANDLER);
	    messageIn.reset();
	}

    private static final MessageHandler RESET_HANDLER = new MessageHandler() {
        public void handleMessage(Message readMessage, Context context, Coder coder) {
            coder.reset();
        }
    };

    public Message readMessage() {
        try {
            return messageIn.readMessage();
        } catch (FastException e) {
            // OpenFAST throws at the end of the stream; callers take null as the end. No caller
            // reads on after either, so the stream is closed.
            messageIn.close();
            // Other FAST error codes are rethrown, though the stream has already been closed.
            if (e.getCode() == FastConstants.END_OF_STREAM)
                return null;
            throw e;
        }
    }

    public int getRemainingBytes() {
        try {
            // For a file stream, file length minus this value gives the read position; -1 signals
            // that the count could not be read.
            return messageIn.getUnderlyingStream().available();
        } catch (IOException e) {
            return -1;
        }
    }


    @Override
    public String toString() {
    	return name;
    }

}
