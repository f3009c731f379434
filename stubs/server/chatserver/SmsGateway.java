/*
 * Keeps only each number's latest text and appends outbox lines; all methods lock the same
 * instance.
 */
package chatserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMS gateway the chat server sends its verification codes through: no SMS is
 * sent. Each text is kept as the last one to its number, printed, and, when an outbox file is
 * set, added to it as "number: text", where a run of the app reads it in place of the phone.
 */
public class SmsGateway {
    private final Map<String, String> lastTexts = new HashMap<>();
    private File outbox;

    public synchronized void setOutbox(File outbox) {
        this.outbox = outbox;
    }

    synchronized void send(String number, String text) throws IOException {
        lastTexts.put(number, text);
        System.out.println("SMS to " + number + ": " + text);
        if (outbox != null) {
            try (Writer out = new FileWriter(outbox, true)) {
                out.write(number + ": " + text + "\n");
            }
        }
    }

    /** The last text sent to the number, or null. */
    public synchronized String lastTextTo(String number) {
        return lastTexts.get(number);
    }
}
