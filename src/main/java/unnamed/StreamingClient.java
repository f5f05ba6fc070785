/*
 * Keeps an HTTP streaming session with a server and sends client requests over it. Request methods
 * turn arguments into packets, put them on the shared PacketQueue and trigger a send:
 * sendHttpCommand encodes the whole queue into one xcmd query keyed by the current session id.
 * start calls connect, which logs in through buildUrl and handleLogin, reads the status, result
 * code and session id from the stream, then runs a MessageReader poller on the executor that reads
 * the shared reader field. When the stream ends or fails, the poller calls back into
 * restartSession, pollLoop and reconnect, which retry up to three times with growing waits before
 * onFailed disconnects. stateLock surrounds changes to the connected, reconnecting and stopped
 * flags, connLock surrounds sessionId, connection and reader, and waitMillis waits on waitLock so
 * wakePoll and disconnect can end a wait early.
 */
package unnamed;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.core.api.sws.SwsStreamException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

public abstract class StreamingClient implements SessionContext {
    /**
     * Int read first from a login response; -1 makes handleLogin reject the protocol.
     */
    private int status;

    /**
     * Byte read after the status; any value other than 0 is turned into a login error message.
     */
    private byte resultCode;

    /**
     * Replaced by openStream, and set to null by closeStreams and performLogin.
     */
    private volatile HttpConnection connection;

    /**
     * The poller gets this through openInput while holding connLock, so it sees the stream only
     * after a login or poll open has finished.
     */
    private volatile ProtocolInputStream reader;

    /**
     * At most one poller is referenced; startPoller finishes the previous one before replacing it.
     */
    private MessageReader pollTask;

    /**
     * Added to the login query as appurl only when it is not null.
     */
    private String appUrl;

    private OutputListener listener;

    /**
     * Sent as the qup parameter on every login URL; start sets it.
     */
    private int qup = 0;

    /**
     * Monitor used by waitMillis; notifyAll on it from wakePoll or disconnect cuts a pending wait
     * short.
     */
    private final Object waitLock = new Object();
    /**
     * When false, flushPending does nothing, and packets stay queued until flushAsync runs.
     */
    private volatile boolean asyncEnabled = true;

    /**
     * Delay before a send that flushPending schedules; 0 sends at once and a negative value sends
     * nothing.
     */
    private long sendDelayMillis = 200L;
    private final Object stateLock = new Object();
    private final Object connLock = new Object();

    private final Executor executor;
    private String userGroup;
    private String baseUrl;
    private String appId;
    private String user;
    private String password;
    private int seriesLength;
    private int bufferCapacity;
    /**
     * 1 opens chunked streams, 2 adds protocol=polling to the login and lets sendHttpCommand retry
     * without limit, and 3 tries chunked first and may switch itself to 2 during login.
     */
    private volatile int protocol;
    private boolean connected;
    private volatile boolean reconnecting;
    private volatile boolean stopped;
    /**
     * Null until a login reads it. disconnect and performLogin clear it, and sendHttpCommand sends
     * nothing while it is null.
     */
    private volatile String sessionId;
    /**
     * Consecutive failed attempts. The connect and poll loops stop once it reaches 3, a success
     * resets it to 0, and retryCount + 1 is passed to openStream.
     */
    private int retryCount;
    private final PacketQueue queue;
    private final Counter idGenerator;

    /**
     * Counted up by handleRetry. Reaching 3 publishes a reconnecting notice, and being above 3
     * makes establishPoll publish a reconnected notice and reset it.
     */
    private int reconnectCount;
    /**
     * pollLoop waits 300 ms while this is below 5 and backoffMillis after that. wakePoll and
     * startPoller reset it to 0; resetAndReconnect sets it to 2.
     */
    private int pollCount;

    /**
     * Wait before reopening a poll once five quick attempts have passed; 5000 ms until start
     * replaces it.
     */
    private long backoffMillis;
    /**
     * Alias that splitAlias uses when a string has no '|'; start sets it to "test", and before
     * that an empty alias is used.
     */
    private String defaultAlias;

    private final PacketHandler eventDispatcher;

    protected StreamingClient(final PacketQueue queue,
                              final Executor executor,
                              final String userGroup,
                              final String baseUrl,
                              final String appId,
                              final String user,
                              final String password) {
        this.executor = executor;
        this.userGroup = userGroup;
        this.baseUrl = baseUrl;
        // Null user and password become ".", so buildUrl always sends both; appId is lowercased.
        this.appId = appId == null ? null : appId.toLowerCase();
        this.user = user == null ? "." : user;
        this.password = password == null ? "." : password;
        this.seriesLength = 1000;
        this.bufferCapacity = 200;
        this.protocol = 1;
        this.connected = false;
        this.reconnecting = false;
        this.stopped = true;
        this.sessionId = null;
        this.retryCount = 0;
        this.queue = queue;
        this.queue.requeueAcknowledged();
        this.idGenerator = new Counter(0);
        this.reconnectCount = 0;
        this.pollCount = 0;
        this.backoffMillis = 5000L;
        this.defaultAlias = null;
        // createStateFactory runs here, inside the superclass constructor, before any subclass
        // field initializers, so an override must not depend on them.
        this.eventDispatcher = new PacketHandler(this, this.createStateFactory(), this.queue);
    }

    public PacketQueue getQueue() {
        return queue;
    }

    /**
     * Its result is handed to the PacketHandler built in the constructor.
     */
    protected abstract MessageSink createStateFactory();

    /**
     * Runs disconnect when the object is collected, which stops the poller and closes the streams.
     */
    @Override
    protected void finalize() {
        disconnect();
    }

    @Override
    public int getSeriesLength() {
        return seriesLength;
    }

    @Override
    public int getBufferCapacity() {
        return bufferCapacity;
    }

    /**
     * The id is taken before enqueueing, so the caller gets the same id the packet carries.
     */
    public int submitRequest(final RequestHandler handler) {
        final int id = nextRequestId();
        this.queue.enqueue(new CallbackPacket(id, handler));
        flushPending();
        return id;
    }

    /**
     * A null string returns -1 without using an id. Otherwise "name|alias" is split and passed on
     * with requestId, where -1 asks for a new id.
     */
    public int sendRequest(final String str, final int requestId, final SymbolTableHandler handler) {
        if (null != str) {
            final String[] splitString = this.splitAlias(str);
            return this.sendRequestTo(splitString[0], splitString[1], requestId, handler);
        }
        return -1;
    }

    /**
     * A null name returns -1 and enqueues nothing; a requestId of -1 is replaced by a fresh id,
     * and any other value is reused as given.
     */
    public int sendRequestTo(final String name, final String alias, int requestId, final SymbolTableHandler handler) {
        if (null != name) {
            if (-1 == requestId) {
                requestId = this.nextRequestId();
            }
            queue.enqueue(new SymbolRequest(name, alias, requestId, handler));
            flushPending();
            return requestId;
        } else {
            return -1;
        }
    }

    /**
     * Builds the request with a new id but neither enqueues nor sends it; submitting it is left to
     * the caller.
     */
    public PriceListenerRequest subscribe(final String str, final SymbolTableListener listener) {
        final String[] splitString = this.splitAlias(str);
        final int requestId = this.nextRequestId();
        return new PriceListenerRequest(splitString[0], splitString[1], requestId, listener);
    }

    /**
     * Does not call flushPending, so the packet goes out with whatever send comes next.
     */
    public void enqueueCommand(final Packet packet) {
        this.queue.enqueue(packet);
    }

    /**
     * Unlike sendRequest, str is not checked here, so null makes splitAlias throw a
     * NullPointerException.
     */
    public int sendQuery(final String str, final int first, final int second, int requestId) {
        final String[] splitString = this.splitAlias(str);
        if (-1 == requestId) {
            requestId = this.nextRequestId();
        }

        final DescribedPacket covSearchRequest = new DescribedPacket(splitString[0], splitString[1], first, second, requestId);
        this.queue.enqueue(covSearchRequest);
        flushPending();
        return requestId;
    }

    public int sendSubscription(final String str, final int first, final int second, final int third, final int fourth) {
        final String[] splitString = this.splitAlias(str);
        final int requestId = this.nextRequestId();
        final PositionedMessage covSnapRequest = new PositionedMessage(splitString[0], splitString[1], first, second, requestId, third, fourth);
        this.queue.enqueue(covSnapRequest);
        flushPending();
        return requestId;
    }

    /**
     * Shared by sendBatch; each call takes its own id and triggers its own flush.
     */
    private int sendCommand(final String str, final int kind) {
        final String[] params = this.splitAlias(str);
        final int requestId = this.nextRequestId();
        final LabelPacket req = new LabelPacket(params[0], params[1], kind, requestId);
        this.queue.enqueue(req);
        this.flushPending();
        return requestId;
    }

    /**
     * For symbols {"A","B"} with batch id 5, the commands get ids 6 and 7; ids 5, 6 and 7 all map
     * to the same BatchRequest through putResponse, and 5 is returned. An empty array registers
     * only the batch id.
     */
    public int sendBatch(final String[] symbols, final int kind) {
        final int requestId = this.nextRequestId();
        final BatchRequest listBasedCallbackHandler = new BatchRequest(requestId, kind);
        this.queue.putResponse(requestId, listBasedCallbackHandler);
        for (int i = 0; i < symbols.length; ++i) {
            final int requestId2 = this.sendCommand(symbols[i], kind);
            this.queue.putResponse(requestId2, listBasedCallbackHandler);
            listBasedCallbackHandler.add(requestId2);
        }
        return requestId;
    }

    public int sendWithCallback(final String str, final KeyValueHandler handler) {
        final String[] splitString = this.splitAlias(str);
        final int requestId = this.nextRequestId();
        final KeyValuePacket ordinaryKeyValueRequest = new KeyValuePacket(splitString[0], splitString[1], requestId, handler);
        this.queue.enqueue(ordinaryKeyValueRequest);
        this.flushPending();
        return requestId;
    }

    /**
     * The two times are divided by 1000 and cast to int, so 90 500 becomes 90; kind is cast to
     * short.
     */
    public int sendTimed(final String str, final String alertCod, final int kind, final long startDay, final long endDay, final byte mode, final AlertsHandler alertsSetHandler) {
        final String[] splitString = this.splitAlias(str);
        final int startDayi = (int) (startDay / 1000L);
        final int endDayi = (int) (endDay / 1000L);
        final int id = this.nextRequestId();
        final AlertSetPacket request = new AlertSetPacket(splitString[0], splitString[1], alertCod, (short) kind, startDayi, endDayi, mode, id, alertsSetHandler);
        this.queue.enqueue(request);
        this.flushPending();
        return id;
    }

    /**
     * With localOnly the dispatcher record is removed first. An id with a response mapping, such
     * as a batch id, releases every drained id and stops. If removeFirstMatching finds the id
     * (result not -1), nothing goes to the server. Otherwise a flagged message gets an IdPacket
     * queued and flushed before it is removed.
     */
    public void releaseRequest(final int requestId, final boolean localOnly) {
        if (localOnly) {
            this.eventDispatcher.removeRecord(requestId);
        }

        if (this.queue.hasResponse(requestId)) {
            this.releaseAll(this.queue.drainResponseIds(requestId));
            return;
        } else if (this.queue.removeFirstMatching(requestId) != -1) {
            return;
        }

        final Packet msg = this.queue.peekMessage(requestId);
        if (null != msg && msg.isFlag()) {
            final IdPacket rm = new IdPacket(requestId);
            this.queue.enqueue(rm);
            this.flushPending();
        }

        this.queue.removeMessage(requestId);
    }

    /**
     * Always removes the local dispatcher record as well.
     */
    public void release(final int id) {
        this.releaseRequest(id, true);
    }

    /**
     * Each id goes through release, so every batch member is also removed from the dispatcher.
     */
    private void releaseAll(final int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            this.release(ids[i]);
        }
    }

    /**
     * login and loginExtended differ only in the number passed to MapObject; the -1 id is
     * overwritten by sendMessage.
     */
    public int login(final String userId) {
        final MapObject message = new MapObject(15);
        message.putString(Fields.USER_ID.ordinal(), userId);
        final MapObjectPacket cmd = new MapObjectPacket(-1, true, message);
        return this.sendMessage(cmd);
    }

    public int loginExtended(final String userId) {
        final MapObject message = new MapObject(26);
        message.putString(Fields.USER_ID.ordinal(), userId);
        final MapObjectPacket msg = new MapObjectPacket(-1, true, message);
        return this.sendMessage(msg);
    }

    /**
     * Any id already in the packet is replaced by a fresh one before it is queued.
     */
    public int sendMessage(final MapObjectPacket cmd) {
        final int id = this.nextRequestId();
        cmd.setId(id);
        this.queue.enqueue(cmd);
        this.flushPending();
        return id;
    }

    /**
     * start sets asyncEnabled to true, so queued packets are sent after each request. performLogin
     * also calls flushAsync after each login. A
     * positive delay waits first, zero sends at once, and a negative delay sends nothing.
     */
    private void flushPending() {
        if (asyncEnabled) {
            if (sendDelayMillis > 0L) {
                // The delayed send runs on the executor, so the caller does not block for
                // sendDelayMillis; each call submits a new task.
                final ExclusiveTask task = new ExclusiveTask() {
                    @Override
                    protected void execute() {
                        try {
                            StreamingClient.this.waitMillis(StreamingClient.this.sendDelayMillis);
                            StreamingClient.this.sendHttpCommand();
                        } catch (final Exception io) {
                            io.printStackTrace();
                        }
                    }
                };
                this.executor.execute(task);
            } else {
                if (sendDelayMillis == 0L) {
                    flushAsync();
                }
            }
        }
    }

    /**
     * Ignores asyncEnabled and sendDelayMillis and submits an immediate send; performLogin uses it
     * to push packets queued before the session existed.
     */
    public void flushAsync() {
        final ExclusiveTask task = new ExclusiveTask() {
            @Override
            protected void execute() {
                try {
                    StreamingClient.this.sendHttpCommand();
                } catch (final Exception io) {
                    io.printStackTrace();
                }
            }
        };
        this.executor.execute(task);
    }

    public boolean isStopped() {
        synchronized (this.stateLock) {
            return this.stopped;
        }
    }

    /**
     * Sends nothing when stopped, when there is no session, or when encodeToString returns null.
     * The encoded request is appended to the query without URL encoding, and the response stream
     * is only opened and closed.
     */
    public void sendHttpCommand() throws IOException {
        if (!isStopped()) {
            // The session id is copied under connLock so that a concurrent disconnect cannot
            // change it while the URL is built.
            String sessionId = null;
            synchronized (this.connLock) {
                sessionId = this.sessionId;
            }

            if (sessionId != null) {
                final String request = this.queue.encodeToString();
                if (request != null) {
                    final String query = "?sessid=" + sessionId + "&xcmd=" + request;
                    final URL url = new URL(this.baseUrl + query);
                    int i = 0;

                    // The same encoded string is resent on every try. A FileNotFoundException
                    // waits 3 s and gives up, and other IOExceptions wait 3 s and count toward
                    // three tries (no limit in protocol 2). Success calls wakePoll.
                    while (i < 3 || 2 == this.protocol) {
                        if (isStopped()) {
                            break;
                        }
                        try {
                            final URLConnection connection = url.openConnection();
                            connection.setUseCaches(false);
                            final InputStream in = connection.getInputStream();
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (final IOException io) {
                                    // ignore
                                }
                            }
                            this.wakePoll();
                            return;
                        } catch (final FileNotFoundException e) {
                            e.printStackTrace();
                            this.waitMillis(3000L);
                            break;
                        } catch (final IOException io) {
                            io.printStackTrace();
                            this.waitMillis(3000L);
                            ++i;
                        }
                    }
                }
            }
        }
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Stores the listener, mode, backoff and qup, sets the default alias, clears stopped and runs
     * a first login with no initial wait. Returns true only if connect logs in.
     */
    public final boolean start(final OutputListener listener,
                               final int mode,
                               final long backoff,
                               final int qupValue) throws InterruptedException {
        this.listener = listener;
        protocol = mode;
        qup = qupValue;
        this.defaultAlias = "test";
        backoffMillis = backoff;
        asyncEnabled = true;
        synchronized (this.stateLock) {
            this.stopped = false;
        }

        return this.connect(false, false);
    }

    /**
     * Does nothing once stopped; because disconnect sets stopped, later failures end here as
     * no-ops. The listener gets the queue even if onStart throws.
     */
    private void onFailed() {
        if (!isStopped()) {
            try {
                this.disconnect();
                this.onStart();
            } finally {
                if (null != this.listener) {
                    this.listener.onPacketsReady(this.queue);
                }
            }
        }
    }

    /**
     * Used for the poller's handleFailure: closes the streams, calls requeueAcknowledged on the
     * queue, then logs in again, waiting first and logging as a reconnect.
     */
    private void reconnect() {
        try {
            synchronized (this.stateLock) {
                this.connected = false;
                this.reconnecting = true;
            }

            closeStreams();
            queue.requeueAcknowledged();
            connect(true, true);
        } catch (final InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * Used for the poller's waitForRetry: the streams and poller are stopped under connLock before
     * a new login, which waits first but logs as a fresh connect.
     */
    private void restartSession() throws InterruptedException {
        synchronized (this.stateLock) {
            this.connected = false;
            this.reconnecting = true;
        }

        synchronized (this.connLock) {
            closeStreams();
            stopPoller();
        }
        connect(true, false);
    }

    /**
     * With restore, incrementRetry waits before the first try. Starting from 0: 1 (wait 1 s), a
     * failure makes 2 (wait 2 s), and another makes 3 with no wait. The loop then ends and
     * onFailed runs. Being stopped also ends the loop.
     */
    private boolean connect(final boolean restore, final boolean isReconnect) throws InterruptedException {
        synchronized (this.stateLock) {
            this.connected = false;
            this.reconnecting = true;
        }

        closeStreams();
        if (restore) {
            incrementRetry();
        }

        while (this.retryCount < 3 || this.isStopped()) {
            if (isStopped()) {
                break;
            }
            try {
                logReconnecting(isReconnect);
                this.performLogin(restore);
                this.retryCount = 0;
                logConnected(isReconnect);
                return true;
            } catch (final IOException ex) {
                this.incrementRetry();
                ex.printStackTrace();
            }
        }

        onFailed();
        return false;
    }

    /**
     * Used for the poller's onReconnectState. The post-increment means pollCount values 0 to 4
     * wait 300 ms and later ones wait backoffMillis. A FileNotFoundException on the poll URL
     * starts a full login again, and other IOExceptions go to retryConnect.
     */
    private void pollLoop(final boolean restore) {
        try {
            closeStreams();
            final int pollAttempts;
            synchronized (this.stateLock) {
                pollAttempts = this.pollCount++;
            }
            if (pollAttempts < 5) {
                this.waitMillis(300L);
            } else {
                this.waitMillis(this.backoffMillis);
            }
            this.establishPoll();
        } catch (final FileNotFoundException e) {
            this.resetAndReconnect();
        } catch (final IOException ioe) {
            retryConnect(restore);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With restore false, the onRetry and onPollStart hooks run around the retries. handleRetry
     * counts and waits before each open, and three failures end in onFailed.
     */
    private void retryConnect(final boolean restore) {
        synchronized (this.stateLock) {
            this.connected = false;
            this.reconnecting = true;
        }

        if (!restore) {
            this.onRetry();
        }

        handleRetry();

        // A FileNotFoundException switches to a full login, while other IOExceptions retry the
        // poll with the same session id.
        while (this.retryCount < 3 || this.isStopped()) {
            if (this.isStopped()) {
                break;
            }
            try {
                this.establishPoll();
                this.retryCount = 0;
                if (!restore) {
                    this.onPollStart();
                }
                return;
            } catch (final FileNotFoundException ex) {
                this.resetAndReconnect();
                return;
            } catch (final IOException e1) {
                this.handleRetry();
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        this.onFailed();
    }

    /**
     * pollCount and connected change only when no reconnect is already marked as running; the
     * queue is then requeued and a full login runs.
     */
    private void resetAndReconnect() {
        synchronized (this.stateLock) {
            if (!this.reconnecting) {
                this.connected = false;
                this.pollCount = 2;
            }
        }

        try {
            this.queue.requeueAcknowledged();
            this.connect(true, true);
        } catch (final InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * reconnectCount is checked before it is incremented, so the notice is published on the fourth
     * call since the last reset.
     */
    private void handleRetry() {
        synchronized (this.stateLock) {
            if (!this.reconnecting) {
                this.connected = false;
                this.pollCount = 0;
            }
        }

        if (this.reconnectCount == 3) {
            this.eventDispatcher.getListener().publish(new CodedStringMessage((byte) 1, "Reconnecting to StreamingServer..."));
        }

        ++this.reconnectCount;
        this.incrementRetry();
    }

    /**
     * Reopens the stream non-chunked on the xpoll URL with the current session, then marks the
     * client connected and wakes threads waiting on either lock.
     */
    private void establishPoll() throws IOException, InterruptedException {
        synchronized (this.connLock) {
            final URL url = new URL(this.baseUrl + "?xpoll&sessid=" + this.sessionId);
            this.openStream(url, this.retryCount + 1, false);
            this.connLock.notifyAll();
        }

        synchronized (this.stateLock) {
            this.connected = true;
            this.reconnecting = false;
            this.stateLock.notifyAll();
        }

        if (this.reconnectCount > 3) {
            this.eventDispatcher.getListener().publish(new CodedStringMessage((byte) 2, "Reconnected successfully."));
            this.reconnectCount = 0;
        }
    }

    /**
     * Waits retryCount seconds only while it is below 3: 1 waits 1000 ms, 2 waits 2000 ms, and 3
     * returns at once so the loop can end.
     */
    private void incrementRetry() {
        ++this.retryCount;
        if (this.retryCount < 3) {
            this.waitMillis((long) (this.retryCount * 1000));
        }
    }

    /**
     * Code 1 marks a reconnect and code 4 a first connect; both report protocol, user group and
     * host.
     */
    protected void logReconnecting(final boolean isReconnect) {
        CodedStringMessage message;
        if (isReconnect) {
            message = new CodedStringMessage((byte) 1, "Reconnecting to server protocol=" + this.protocol + " userGroup='" + this.userGroup + "' host='" + this.baseUrl + "' ...");
        } else {
            message = new CodedStringMessage((byte) 4, "Connecting to server protocol=" + this.protocol + " userGroup='" + this.userGroup + "' host='" + this.baseUrl + "' ...");
        }

        this.eventDispatcher.getListener().publish(message);
    }

    /**
     * Code 2 marks a successful reconnect and code 3 a first connect.
     */
    protected void logConnected(final boolean isReconnect) {
        CodedStringMessage message;
        if (isReconnect) {
            message = new CodedStringMessage((byte) 2, "Reconnected successfully protocol=" + this.protocol + " userGroup='" + this.userGroup + "' host='" + this.baseUrl + "' ...");
        } else {
            message = new CodedStringMessage((byte) 3, "Connected successfully protocol=" + this.protocol + " userGroup='" + this.userGroup + "' host='" + this.baseUrl + "' ...");
        }

        this.eventDispatcher.getListener().publish(message);
    }

    /**
     * The session and connection are cleared and the dispatcher is marked not ready before login.
     * The poller starts while connLock is still held, so its openInput blocks until this block
     * ends. The flag change and flushAsync run only after the session id is set, so queued packets
     * go out under it.
     */
    private void performLogin(final boolean retry) throws IOException, InterruptedException {
        synchronized (this.connLock) {
            this.sessionId = null;
            this.connection = null;
            this.eventDispatcher.setReady(false);
            final URL url = buildUrl(null);
            handleLogin(retry, url);
            startPoller();
            this.connLock.notifyAll();
        }

        synchronized (this.stateLock) {
            this.connected = true;
            this.reconnecting = false;
            this.stateLock.notifyAll();
        }

        this.flushAsync();
    }

    /**
     * Each run of the poller resets the reconnect and poll counters. Its callbacks lead back to
     * restartSession, pollLoop and reconnect, and getState reports the current protocol.
     */
    private void startPoller() {
        if (null != this.pollTask) {
            this.pollTask.finish();
        }

        this.reconnectCount = 0;
        this.pollCount = 0;
        this.pollTask = new MessageReader(this.eventDispatcher) {
            @Override
            protected int getState() {
                return StreamingClient.this.protocol;
            }

            @Override
            protected ProtocolInputStream openInput() {
                synchronized (StreamingClient.this.connLock) {
                    return StreamingClient.this.reader;
                }
            }

            @Override
            protected void waitForRetry() throws InterruptedException {
                StreamingClient.this.restartSession();
            }

            @Override
            protected void onReconnectState(final boolean type) {
                StreamingClient.this.pollLoop(type);
            }

            @Override
            protected void handleFailure() {
                StreamingClient.this.reconnect();
            }

            @Override
            protected boolean isActive() {
                return StreamingClient.this.isStopped();
            }
        };
        this.executor.execute(this.pollTask);
    }

    /**
     * With user and password "." (also the defaults for null), group "g", no appId or appUrl,
     * protocol 2 and qup 0, the query is
     * "?xstream&v=6&group=g&user=.&pass=.&protocol=polling&qup=0". A command would be appended
     * without encoding.
     */
    private URL buildUrl(final String command) throws MalformedURLException {
        String query = "?xstream&v=6&group=" + URLEncoder.encode(this.userGroup);
        if (null != this.user) {
            query = query + "&user=" + URLEncoder.encode(this.user);
        }

        if (null != this.password) {
            query = query + "&pass=" + URLEncoder.encode(this.password);
        }

        if (null != this.appId) {
            query = query + "&appid=" + URLEncoder.encode(this.appId);
        }

        if (null != this.appUrl) {
            query = query + "&appurl=" + URLEncoder.encode(this.appUrl);
        }

        if (2 == this.protocol) {
            query = query + "&protocol=polling";
        }

        query = query + "&qup=" + this.qup;
        if (command != null) {
            query = query + "&xcmd=" + command;
        }

        final URL url = new URL(this.baseUrl + query);
        return url;
    }

    /**
     * Setting the field to null lets a later startPoller skip finishing an old task.
     */
    private void stopPoller() {
        if (this.pollTask != null) {
            this.pollTask.finish();
            this.pollTask = null;
        }
    }

    public boolean isConnected() {
        synchronized (this.stateLock) {
            return this.connected;
        }
    }

    /**
     * Setting stopped makes the send, connect and poll loops and onFailed exit. Clearing the
     * session stops sendHttpCommand, and in protocol 2 waiters on waitLock are woken so waits do
     * not run to their end.
     */
    public final void disconnect() {
        synchronized (this.stateLock) {
            this.connected = false;
            this.reconnecting = false;
            this.stopped = true;
            this.stateLock.notifyAll();
        }

        synchronized (this.connLock) {
            this.sessionId = null;
            this.stopPoller();
            this.closeStreams();
            this.connLock.notifyAll();
        }

        if (2 == this.protocol) {
            synchronized (this.waitLock) {
                this.waitLock.notifyAll();
            }
        }
    }

    /**
     * Close failures are ignored, and the fields are set to null in finally so a failed close
     * still leaves no stale stream.
     */
    private void closeStreams() {
        synchronized (connLock) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception e1) {
                    // ignore
                } finally {
                    reader = null;
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (final Exception e1) {
                    // ignore
                } finally {
                    connection = null;
                }
            }
        }
    }

    /**
     * Opens a chunked stream and checks available every 200 ms; if no byte arrives within 2000 ms,
     * the connection is closed and false is returned. Woken waits check more often, but the 2 s
     * limit still holds.
     */
    private boolean awaitData(final URL url, final int timeout) throws IOException {
        openStream(url, timeout, true);
        final long now = System.currentTimeMillis();

        while (this.reader.available() < 1) {
            if (System.currentTimeMillis() - now >= 2000L) {
                this.connection.close();
                return false;
            }

            this.waitMillis(200L);
        }

        return true;
    }

    /**
     * Chunked opens pass retry + 3 to open, so retry 1 becomes 4; non-chunked opens pass retry
     * unchanged.
     */
    private void openStream(final URL url, final int retry, final boolean chunked) throws IOException {
        connection = new HttpConnection(url, chunked);
        reader = connection.open(chunked ? (retry + 3) : retry);
    }

    /**
     * Protocol 3 tries awaitData first on a fresh login; an IOException or no data there switches
     * protocol to 2 for good and reopens non-chunked. On a retry login there is no fallback, so the exception
     * propagates. Protocol 1 opens chunked, and any other value opens non-chunked.
     */
    private void handleLogin(final boolean retry, final URL url) throws IOException, InterruptedException {
        final int attempt = this.retryCount + 1;
        if (3 == this.protocol) {
            if (retry) {
                this.awaitData(url, attempt);
            } else {
                try {
                    if (!this.awaitData(url, attempt)) {
                        this.protocol = 2;
                        this.openStream(url, attempt, false);
                    }
                } catch (final IOException e) {
                    this.protocol = 2;
                    this.openStream(url, attempt, false);
                }
            }
        } else if (1 == this.protocol) {
            this.openStream(url, attempt, true);
        } else {
            this.openStream(url, attempt, false);
        }

        // The result code and session id are read before the code is checked, so a failed login
        // still leaves the read session id in the field.
        this.status = this.reader.readInt();
        if (-1 != this.status) {
            this.resultCode = reader.readByte();
            this.sessionId = reader.readString();
            if (resultCode != 0) {
                String msg;
                switch (resultCode) {
                    case 1:
                        msg = "Login error!";
                        break;
                    case 2:
                        msg = "Login error - invalid usergroup!";
                        break;
                    case 3:
                        msg = "Login error - service not allowed!";
                        break;
                    default:
                        msg = "Login status error!";
                        break;
                }

                // finally makes sure the error is published even if closing the connection throws.
                try {
                    connection.close();
                } finally {
                    eventDispatcher.getListener().publish(new TypedStringMessage((byte) 1, msg));
                }

                throw new SwsStreamException(msg);
            }
            return;
        } else {
            try {
                this.connection.close();
            } finally {
                this.eventDispatcher.getListener().publish(new TypedStringMessage((byte) -1, "Protocol unsupported!"));
            }

            throw new SwsStreamException("Protocol unsupported!");
        }
    }

    /**
     * Protected so a subclass can change how ids are issued; every request method gets its ids
     * here.
     */
    protected int nextRequestId() {
        return this.idGenerator.add(1);
    }

    /**
     * Can differ from the mode passed to start, because protocol 3 may switch to 2 during login.
     */
    @Override
    public int getMode() {
        return this.protocol;
    }

    /**
     * An interrupt is swallowed, and a wait can end early through notifyAll on waitLock.
     */
    private void waitMillis(final long ms) {
        synchronized (waitLock) {
            try {
                waitLock.wait(ms);
            } catch (final InterruptedException e1) {
                // ignore
            }
        }
    }

    /**
     * Resetting pollCount makes the next pollLoop use the short 300 ms wait, and any current wait
     * is cut short.
     */
    public void wakePoll() {
        synchronized (this.stateLock) {
            this.pollCount = 0;
        }

        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }

    /**
     * Splits at the last '|': "AB|x|y" gives ["AB|x","y"], "AB|" gives ["AB",""], and "AB" gives
     * ["AB", defaultAlias or ""].
     */
    private String[] splitAlias(final String str) {
        final String[] fontInfo = new String[2];
        final int idx = str.lastIndexOf('|');
        if (idx < 0) {
            fontInfo[0] = str;
            fontInfo[1] = this.defaultAlias == null ? "" : this.defaultAlias;
        } else {
            fontInfo[0] = str.substring(0, idx);
            fontInfo[1] = str.substring(idx + 1);
        }

        return fontInfo;
    }

    /**
     * Called by onFailed after disconnect, before the listener is told about the queue.
     */
    protected void onStart() {
    }

    /**
     * Called by retryConnect when restore is false, before the first retry.
     */
    protected void onRetry() {
    }

    /**
     * Called by retryConnect when restore is false, after a poll stream reopens.
     */
    protected void onPollStart() {
    }
}
