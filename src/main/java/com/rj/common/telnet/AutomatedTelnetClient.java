/*
 * Drives a telnet session over Apache Commons Net: the constructor connects and wraps the
 * session's streams, waitForPrompt polls incoming bytes until a literal or regex prompt appears or
 * the line stays quiet too long, and sendLine writes one line and flushes it. processCommand pairs
 * the two, waiting first and then sending, so a caller scripts a conversation as a sequence of
 * processCommand calls. Every byte read is echoed to standard output and appended to receivedText,
 * which keeps growing across waits until clearReceivedText replaces it.
 */
package com.rj.common.telnet;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

public class AutomatedTelnetClient {
    private TelnetClient telnetClient = new TelnetClient();
    private InputStream inputStream;
    private PrintStream outputStream;
    /**
     * Collects the text read by every waitForPrompt call; it is never trimmed, only replaced by
     * clearReceivedText.
     */
    private StringBuffer receivedText = new StringBuffer();
    String host;
    Integer port;

    public AutomatedTelnetClient(String server, Integer port) throws IOException {
        this.host = server;
        this.port = port;
        telnetClient.connect(server, port);
        // Get input and output stream references
        inputStream = telnetClient.getInputStream();
        outputStream = new PrintStream(telnetClient.getOutputStream());
    }

    /**
     * Either prompt may be null or empty to turn that check off; with both off, the loop ends only
     * by timeout or by the connection closing. The timeout counts seconds since the last byte
     * arrived, not since the call began.
     */
    public void waitForPrompt(String strPrompt, String strRegexPrompt, Integer nTimeOutSeconds, Boolean blnFailOnTimeout) {
        try {
            // Holds only the text read during this call, so a prompt seen in an earlier wait
            // cannot satisfy this one.
            StringBuffer sb = new StringBuffer();
            Integer lastTime = (int) (System.currentTimeMillis() / 1000);
            Boolean timedOut = false;
            Boolean found = false;
            while ((timedOut == false) && (found == false) && telnetClient.isConnected()) {
                // Drains only the bytes already buffered, so the loop never blocks on read; each
                // byte becomes one char, so the text is handled as single-byte characters.
                while (inputStream.available() > 0) {
                    // Resetting here makes the limit an idle timeout: with nTimeOutSeconds 5,
                    // output arriving every 3 seconds never times out.
                    lastTime = (int) (System.currentTimeMillis() / 1000);
                    char ch = (char) inputStream.read();
                    System.out.print(ch);
                    receivedText.append(ch);
                    sb.append(ch);

                }

                if (strPrompt != null) {
                    if (strPrompt.length() > 0) {
                        if (sb.toString().indexOf(strPrompt) > -1) {
                            found = true;
                        }
                    }
                }
                if (found == false) {
                    if (strRegexPrompt != null) {
                        if (strRegexPrompt.length() > 0) {
                            // Any regex match in this call's text counts; -1 means no match.
                            if (StringUtils.indexOfNthMatch(sb.toString(), strRegexPrompt, 1, true, true) > -1) {
                                found = true;
                            }

                        }
                    }
                }
                if (!found) {
                    // Uses whole seconds and a strict greater-than, so with a 5 second limit the
                    // wait ends once the truncated clock is 6 seconds past the last byte, polling
                    // every 100 ms until then.
                    if ((Integer) (int) (System.currentTimeMillis() / 1000) - lastTime > nTimeOutSeconds) {
                        timedOut = true;
                    } else {
                        Thread.sleep(100);
                    }
                }

            }
            // If the connection closes before any prompt is seen, found stays false and this also
            // throws when blnFailOnTimeout is set, even though no timeout occurred.
            if (!found && blnFailOnTimeout) {

                throw new ApplicationException("Timeout occured while waiting for String prompt:" + strPrompt + " and Regex prompt:" + strRegexPrompt);
            }

        } catch (Throwable e) {
            // Passes checked exceptions such as IOException and InterruptedException up unchanged,
            // without declaring them.
            throw sneakyThrow(e);

        }
    }

    /**
     * Failures are only printed; PrintStream itself records write errors rather than throwing
     * them.
     */
    public void sendLine(String value) {
        try {
            outputStream.println(value);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        try {
            telnetClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits before sending, so a script's first call waits for the initial prompt; a null command
     * makes the call a pure wait.
     */
    public void processCommand(String strCommand, String strPrompt, String strPromptRegex, Integer nTimeOutSeconds, Boolean blnFailOnTimeout) {
        System.out.println("Telnet::ProcessCommand:Wait for prompt:" + strPrompt + ".");
        waitForPrompt(strPrompt, strPromptRegex, nTimeOutSeconds, blnFailOnTimeout);
        if (strCommand != null) {
            System.out.println("Telnet::ProcessCommand:Send Command:" + strCommand + ".");
            sendLine(strCommand);
        }
    }

    public String getReceivedText() {
        return receivedText.toString();
    }

    public void clearReceivedText() {
        receivedText = new StringBuffer();
    }

    /**
     * Sends one command to the local telnet port and disconnects without waiting for any reply.
     */
    public static void main(String[] args) {
        try {
            AutomatedTelnetClient telnet = new AutomatedTelnetClient("127.0.0.1", 23);
            telnet.sendLine("ps -ef ");
            telnet.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
