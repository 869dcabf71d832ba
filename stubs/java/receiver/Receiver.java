/*
 * Stand-in for a meeting-room presentation receiver: a small WebSocket server on this machine that
 * speaks the message protocol of the native session library stand-in
 * (stubs/native/NativeSenderManager.c). Usable in-process by tests and from its main.
 */
package receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A message is fields joined by TAB, the first field being its name. Inside a field '\' is written
 * "\\", TAB "\t" and newline "\n". Every message received is logged as its unescaped fields joined
 * by single spaces (a closed sender logs "leave").
 */
public class Receiver extends WebSocketServer {
    public static final int DEFAULT_PORT = 8650;
    public static final String DEFAULT_CONFIG = "{\"201\":\"101\",\"205\":\"1\",\"207\":\"1\",\"224\":\"1\","
            + "\"225\":\"1\",\"226\":\"1\",\"229\":\"1\",\"230\":\"1\",\"231\":\"1\"}";

    private static final int STREAM_TYPE_BINARY = 7;
    private static final int CONTROL_STREAM_STOP_ALL = 7;
    private static final int STREAM_STATE_STOP = 6;
    private static final int STREAM_REASON_NONE = 2;
    private static final int FILE_CHUNK_SIZE = 64 * 1024;

    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Receiver flush");
        thread.setDaemon(true);
        return thread;
    });

    private final int mPort;
    private volatile String mLoginCode;
    private volatile boolean mReject;
    private volatile boolean mSyncFailure;
    private volatile String mConfig = DEFAULT_CONFIG;
    private volatile int mMaxStreams = 1;
    private volatile boolean mBusy;
    private volatile int mScreenWidth = 1920;
    private volatile int mScreenHeight = 1080;
    private volatile boolean[] mControlPermissions = { true, true, true, true, true, true, true, true, true };

    /** Guards the senders' ids and streaming flags. */
    private final Object mLock = new Object();
    private final List<String> mEvents = new ArrayList<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private volatile Exception mStartError;
    private int mNextId = 1;

    /** What the receiver knows of one connected sender. */
    private static class Sender {
        final int id;
        boolean streaming;

        Sender(int id) {
            this.id = id;
        }
    }

    public Receiver(int port) {
        super(new InetSocketAddress(port));
        mPort = port;
        setReuseAddr(true);
    }

    /** The code senders must enter, null for none. */
    public void setLoginCode(String code) {
        mLoginCode = code;
    }

    /** Answers every hello with "connect 0". */
    public void setReject(boolean reject) {
        mReject = reject;
    }

    /** A correct login code is answered "auth 2". */
    public void setSyncFailure(boolean syncFailure) {
        mSyncFailure = syncFailure;
    }

    /** The feature config JSON sent on syncConfig. */
    public void setConfig(String json) {
        mConfig = json;
    }

    public void setMaxStreams(int maxStreams) {
        mMaxStreams = maxStreams;
    }

    /** Someone else is sharing: a binary stream (type 7) is answered "streamStart id 0". */
    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    /** The nine remote-control permission booleans of controlSetup, in order. */
    public void setControlPermissions(boolean... nine) {
        mControlPermissions = nine.clone();
    }

    /** Returns once the server is bound; throws IllegalStateException if it could not bind. */
    @Override
    public void start() {
        super.start();
        try {
            mStarted.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mStartError != null) {
            throw new IllegalStateException("Receiver could not start on port " + mPort, mStartError);
        }
    }

    // ---- event log ----

    public List<String> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    /** The first logged event starting with prefix, waiting up to timeoutMs; null on timeout. */
    public String awaitEvent(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (mEvents) {
            while (true) {
                for (String event : mEvents) {
                    if (event.startsWith(prefix)) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mEvents.wait(left);
            }
        }
    }

    public void clearEvents() {
        synchronized (mEvents) {
            mEvents.clear();
        }
    }

    private void log(String event) {
        System.out.println(event);
        synchronized (mEvents) {
            mEvents.add(event);
            mEvents.notifyAll();
        }
    }

    // ---- commands to senders ----

    /** Sends "moderation control" to every sender (4 mirror, 5 stop, 6 kick, 9 lock, 10 unlock). */
    public void moderate(int control) {
        deliverAll(join("moderation", String.valueOf(control)));
    }

    /** Sends "remoteCommand command" to every sender (0 show keyboard, 1 hide). */
    public void remoteCommand(int command) {
        deliverAll(join("remoteCommand", String.valueOf(command)));
    }

    /** Sends "streamState id state reason" to every sender. */
    public void streamState(int state, int reason) {
        for (WebSocket conn : getConnections()) {
            Sender sender = conn.getAttachment();
            send(conn, "streamState", sender.id, state, reason);
        }
    }

    /** Closes every sender's socket. */
    public void dropSenders() {
        for (WebSocket conn : getConnections()) {
            conn.close();
        }
    }

    // ---- WebSocketServer ----

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (mLock) {
            conn.setAttachment(new Sender(mNextId++));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Sender sender = conn.getAttachment();
        if (sender != null) {
            synchronized (mLock) {
                sender.streaming = false;
            }
            log("leave");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Receiver error: " + ex);
        if (conn == null && mStarted.getCount() > 0) {
            mStartError = ex;
            mStarted.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String[] fields = message.split("\t", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = unescape(fields[i]);
        }
        log(String.join(" ", fields));
        Sender sender = conn.getAttachment();
        switch (fields[0]) {
            case "hello":
                if (mReject) {
                    send(conn, "connect", 0);
                } else if (mLoginCode != null) {
                    send(conn, "password", mLoginCode.length());
                } else {
                    accept(conn, sender);
                }
                break;

            case "login":
                if (!fields[1].equals(mLoginCode)) {
                    send(conn, "auth", 1);
                } else if (mSyncFailure) {
                    send(conn, "auth", 2);
                } else {
                    send(conn, "auth", 0);
                    accept(conn, sender);
                }
                break;

            case "syncConfig":
                deliver(conn, join("config", mConfig));
                break;

            case "startStream":
                startStream(conn, sender, Integer.parseInt(fields[1]));
                break;

            case "stopStream":
                synchronized (mLock) {
                    sender.streaming = false;
                }
                send(conn, "streamStop", sender.id, 1);
                break;

            case "controlStream":
                controlStream(conn, sender, Integer.parseInt(fields[1]));
                break;

            case "filePaths":
            case "installFile":
                receiveFiles(conn, Arrays.copyOfRange(fields, 1, fields.length));
                break;

            case "startRemoteView":
                InetAddress local = conn.getLocalSocketAddress().getAddress();
                String host = local.getHostAddress().contains(":")
                        ? "[" + local.getHostAddress() + "]" : local.getHostAddress();
                deliver(conn, join("remoteStart", String.valueOf(sender.id),
                        "http://" + host + ":" + mPort + "/remote", "1"));
                break;

            case "stopRemoteView":
                send(conn, "remoteStop", sender.id, 1);
                break;

            case "startRemoteControl":
                List<String> setup = new ArrayList<>();
                setup.add("controlSetup");
                setup.add(String.valueOf(sender.id));
                setup.add("1");
                for (boolean permission : mControlPermissions) {
                    setup.add(permission ? "1" : "0");
                }
                setup.add(String.valueOf(mScreenHeight));
                setup.add(String.valueOf(mScreenWidth));
                deliver(conn, join(setup.toArray(new String[0])));
                break;

            default:
                // stopRemoteControl, key, mouse, touch, text, command, senderInfo: logged only
                break;
        }
    }

    private void accept(WebSocket conn, Sender sender) {
        send(conn, "connect", 1);
        deliver(conn, join("open", String.valueOf(sender.id), "1", "video", "file", "camera", "binary"));
    }

    private void startStream(WebSocket conn, Sender sender, int type) {
        String answer;
        synchronized (mLock) {
            int othersStreaming = 0;
            for (WebSocket other : getConnections()) {
                Sender s = other.getAttachment();
                if (s != null && s != sender && s.streaming) {
                    othersStreaming++;
                }
            }
            if (type == STREAM_TYPE_BINARY && (mBusy || othersStreaming > 0)) {
                answer = join("streamStart", String.valueOf(sender.id), "0");
            } else if (othersStreaming >= mMaxStreams) {
                answer = join("openFailure", String.valueOf(sender.id));
            } else {
                sender.streaming = true;
                answer = join("streamStart", String.valueOf(sender.id), "1");
            }
        }
        deliver(conn, answer);
    }

    private void controlStream(WebSocket conn, Sender sender, int control) {
        if (control >= 0 && control <= 5) {
            // The new state equals the control: pause, play, mute, unmute, full screen, split.
            send(conn, "streamState", sender.id, control, STREAM_REASON_NONE);
        } else if (control == CONTROL_STREAM_STOP_ALL) {
            mBusy = false;
            for (WebSocket other : getConnections()) {
                Sender s = other.getAttachment();
                boolean stop;
                synchronized (mLock) {
                    stop = s != null && s != sender && s.streaming;
                    if (stop) {
                        s.streaming = false;
                    }
                }
                if (stop) {
                    send(other, "streamState", s.id, STREAM_STATE_STOP, STREAM_REASON_NONE);
                }
            }
        }
        // -1 carries a page index: logged only.
    }

    /** Reads the files in chunks, reporting the percentage of their total size, then filesDone. */
    private void receiveFiles(WebSocket conn, String[] paths) {
        long total = 0;
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.isFile()) {
                files.add(file);
                total += file.length();
            } else {
                System.out.println("Receiver: missing file " + path);
            }
        }
        long read = 0;
        int lastPercent = -1;
        byte[] chunk = new byte[FILE_CHUNK_SIZE];
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(chunk)) > 0) {
                    read += n;
                    int percent = (int) (read * 100 / total);
                    if (percent != lastPercent) {
                        send(conn, "filesProgress", percent);
                        lastPercent = percent;
                    }
                }
            } catch (IOException e) {
                System.out.println("Receiver: cannot read " + file + ": " + e);
            }
        }
        if (lastPercent != 100) {
            send(conn, "filesProgress", 100);
        }
        deliver(conn, "filesDone");
    }

    // ---- messages ----

    /**
     * Java-WebSocket's server can lose the write request of a send made while its selector thread
     * runs a write for the same sender (that write sets the key back to read only); the message then
     * waits for the next send. While a sent message is still queued, a ping asks for the write again.
     */
    private static void deliver(WebSocket conn, String message) {
        conn.send(message);
        flushLater(conn);
    }

    private void deliverAll(String message) {
        for (WebSocket conn : getConnections()) {
            deliver(conn, message);
        }
    }

    private static void flushLater(WebSocket conn) {
        FLUSHER.schedule(() -> {
            if (conn.isOpen() && conn.hasBufferedData()) {
                conn.sendPing();
                flushLater(conn);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void send(WebSocket conn, String name, int... values) {
        String[] fields = new String[values.length + 1];
        fields[0] = name;
        for (int i = 0; i < values.length; i++) {
            fields[i + 1] = String.valueOf(values[i]);
        }
        deliver(conn, join(fields));
    }

    /** Escapes the fields and joins them with TAB. */
    public static String join(String... fields) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                message.append('\t');
            }
            message.append(fields[i].replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
        }
        return message.toString();
    }

    public static String unescape(String field) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                char next = field.charAt(++i);
                out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- command line ----

    /**
     * Options: --port N (default 8650), --code C. Then reads commands from stdin: lock, unlock,
     * stop, kick, mirror, "keyboard show", "keyboard hide", "state S R", drop, quit.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String code = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--code")) {
                code = args[i + 1];
            }
        }
        Receiver receiver = new Receiver(port);
        receiver.setLoginCode(code);
        receiver.start();
        System.out.println("Receiver listening on port " + port);

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "lock": receiver.moderate(9); break;
                case "unlock": receiver.moderate(10); break;
                case "stop": receiver.moderate(5); break;
                case "kick": receiver.moderate(6); break;
                case "mirror": receiver.moderate(4); break;
                case "keyboard":
                    receiver.remoteCommand(words.length > 1 && words[1].equals("hide") ? 1 : 0);
                    break;
                case "state":
                    receiver.streamState(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "drop": receiver.dropSenders(); break;
                case "quit":
                    receiver.stop();
                    System.exit(0);
                    break;
                default:
                    if (!words[0].isEmpty()) {
                        System.out.println("Unknown command: " + line);
                    }
                    break;
            }
        }
        // stdin closed: keep serving until killed.
    }
}
