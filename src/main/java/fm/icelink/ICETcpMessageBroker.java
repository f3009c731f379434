/*
 * Carries ICE traffic (STUN requests, STUN responses and raw data) over one TCP stream, using a
 * real TcpSocket when one is given and otherwise a VirtualTcpSocket. Outgoing bytes pass through
 * preProcess, which wraps them in a STUN Send indication when a TURN relay is given. Incoming
 * bytes from the receive loop pass through postProcess, which unwraps Data indications before the
 * result is routed to the data, request or response callbacks. Outgoing requests are kept in a
 * lock-guarded map keyed by Base64 transaction ID until a matching response, a send failure or a
 * validation error removes them. startListening must be called to start receiving, and the On...
 * callbacks must be set before traffic flows because they are invoked directly.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;
import fm.TcpSocket;

import java.util.HashMap;

/**
 * The socket setters are private and only the constructor calls them, so an instance stays bound
 * to one stream for its whole life.
 */
class ICETcpMessageBroker extends ICEMessageBroker
{
    /**
     * Send paths and doListen read this, and doListen uses it to end the receive loop; the
     * constructor rejects the case where both sockets are null, so one branch always has a socket
     * to ask.
     */
    public boolean getIsClosed()
    {
        // Closed if the backing socket in use reports closed. With both sockets set, only the
        // real socket is used, so only its state counts.
        return (this.getSocket() != null) ? this.getSocket().getIsClosed() : this.getVirtualSocket().getIsClosed();
    }

    /**
     * Receives the payload, its source address and whether it came through a TURN Data indication;
     * it is called for every received buffer that, after unwrapping, is not recognised as STUN.
     */
    private Action3<byte[], TransportAddress, Boolean> _onData;
    Action3<byte[], TransportAddress, Boolean> getOnData()
    {
        return _onData;
    }
    void setOnData(final Action3<byte[], TransportAddress, Boolean> value)
    {
        _onData = value;
    }

    /**
     * Called after sendData writes, with the bytes actually written (the Send indication when
     * relayed), the address they were aimed at (the relay when relayed) and the relay itself.
     */
    private Action3<byte[], TransportAddress, TransportAddress> _onSendData;
    Action3<byte[], TransportAddress, TransportAddress> getOnSendData()
    {
        return _onSendData;
    }
    void setOnSendData(final Action3<byte[], TransportAddress, TransportAddress> value)
    {
        _onSendData = value;
    }

    /**
     * Fires once the socket reports that a request was written; the request itself only succeeds
     * later, when a matching response arrives and passes validation.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }
    void setOnSendRequest(final SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    /**
     * Fires after a response is written, ahead of that response's own success and complete
     * callbacks.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }
    void setOnSendResponse(final SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    /**
     * Gets only binding requests whose transaction ID matches no pending request; other unmatched
     * STUN messages are dropped without notice.
     */
    private Action3<STUNMessage, TransportAddress, Boolean> _onSTUNRequest;
    Action3<STUNMessage, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }
    void setOnSTUNRequest(final Action3<STUNMessage, TransportAddress, Boolean> value)
    {
        _onSTUNRequest = value;
    }

    /**
     * Gets binding responses that match a pending request, before validation, so it can fire even
     * when the request then reports failure.
     */
    private Action3<STUNMessage, TransportAddress, Boolean> _onSTUNResponse;
    Action3<STUNMessage, TransportAddress, Boolean> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }
    void setOnSTUNResponse(final Action3<STUNMessage, TransportAddress, Boolean> value)
    {
        _onSTUNResponse = value;
    }

    private StreamProtocol _protocol;
    StreamProtocol getProtocol()
    {
        return _protocol;
    }
    private void setProtocol(final StreamProtocol value)
    {
        _protocol = value;
    }

    /**
     * When non-null this socket takes precedence over the virtual socket in every send, receive,
     * close and address lookup.
     */
    private TcpSocket _socket;
    public TcpSocket getSocket()
    {
        return _socket;
    }
    private void setSocket(final TcpSocket value)
    {
        _socket = value;
    }

    /**
     * Used only while _socket is null.
     */
    private VirtualTcpSocket _virtualSocket;
    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    private void setVirtualSocket(final VirtualTcpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Keys are the Base64 text of the transaction ID bytes, because byte arrays used directly as
     * HashMap keys would compare by reference; sendRequest adds entries and cleanup removes them.
     */
    private HashMap<String, ICESendRequestArgs> _pendingTransactions = new HashMap<String, ICESendRequestArgs>();
    /**
     * Guards every read and write of _pendingTransactions, since senders and receive callbacks can
     * run on different threads.
     */
    private Object _transactionsLock = new Object();

    /**
     * Set once under _listeningLock so only one receive loop is ever started; nothing resets it.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * One receive args object is reused for every receive; listen creates it on first use and
     * wires it to the three handlers below.
     */
    private TcpReceiveArgs _listenArgs = null;
    /**
     * Created once in the constructor so each receive reuses the same delegate objects instead of
     * allocating new ones.
     */
    private SingleAction<TcpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private SingleAction<TcpReceiveFailureArgs> _listenReceiveFailureEvent;
    private SingleAction<TcpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    /**
     * Removes the transaction that carries msg's ID; if it is absent nothing happens, so a second
     * call for the same message does no harm.
     */
    private void cleanup(STUNMessage msg)
    {
        // Build transaction identifier.
        String transactionId = Convert.toBase64String(msg.getTransactionId());

        // Remove pending transaction.
        synchronized (_transactionsLock)
        {
            if (_pendingTransactions.containsKey(transactionId))
            {
                HashMapExtensions.remove(this._pendingTransactions, transactionId);
            }
        }
    }

    /**
     * Re-arms the receive only while the socket is open, which is what ends the loop once the
     * socket closes.
     */
    private void doListen()
    {
        if (getIsClosed() == false) {
            listen();
        }
    }

    /**
     * Creates a new ICE TCP message broker.
     * @param socket The underlying socket.
     * @param virtualSocket The underlying virtual socket, used when no socket is given.
     * @param protocol The stream protocol.
     * @throws Exception
     */
    public ICETcpMessageBroker(TcpSocket socket, VirtualTcpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
        // Either socket is enough; the message names only socket even when both are missing.
        if (socket == null && virtualSocket == null)
        {
            throw new Exception("socket cannot be null.");
        }

        this.setProtocol(protocol);
        this.setSocket(socket);
        this.setVirtualSocket(virtualSocket);

        // These delegates forward socket receive events back to this instance's handlers.
        this._listenReceiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>()
        {
            @Override
            public void invoke(TcpReceiveSuccessArgs value)
            {
                ICETcpMessageBroker.this.listenReceiveSuccess(value);
            }

        };
        this._listenReceiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>()
        {
            @Override
            public void invoke(TcpReceiveFailureArgs value)
            {
                ICETcpMessageBroker.this.listenReceiveFailure(value);
            }

        };
        this._listenReceiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>()
        {
            @Override
            public void invoke(TcpReceiveCompleteArgs value)
            {
                ICETcpMessageBroker.this.listenReceiveComplete(value);
            }

        };
    }

    /**
     * Posts one asynchronous receive; listenReceiveComplete calls doListen, which calls this
     * again, so at most one receive is outstanding at a time.
     */
    private void listen()
    {
        try
        {
            if (this._listenArgs == null)
            {
                this._listenArgs = new TcpReceiveArgs(null);
                this._listenArgs.setOnSuccess(this._listenReceiveSuccessEvent);
                this._listenArgs.setOnFailure(this._listenReceiveFailureEvent);
                this._listenArgs.setOnComplete(this._listenReceiveCompleteEvent);
            }

            // The real socket wins when both are set, matching getIsClosed.
            if (this.getSocket() != null)
            {
                this.getSocket().receiveAsync(this._listenArgs);
            }
            else
            {
                this.getVirtualSocket().receiveAsync(this._listenArgs);
            }
        }
        catch (Exception ex)
        {
            // If posting a receive throws, the socket is closed, which makes getIsClosed true so
            // doListen will not post another receive.
            if (Log.getIsDebugEnabled())
            {
                Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }

            if (this.getSocket() != null)
            {
                this.getSocket().close();
            }
            else
            {
                this.getVirtualSocket().close();
            }
        }
    }

    /**
     * The next receive is posted from this completion handler, not from the success handler.
     */
    final void listenReceiveComplete(TcpReceiveCompleteArgs e)
    {
        this.doListen();
    }

    /**
     * Receive failures are not reported; re-arming or stopping is left to listenReceiveComplete.
     */
    final void listenReceiveFailure(TcpReceiveFailureArgs e)
    {

    }

    /**
     * Starts from the TCP peer as the source, lets postProcess unwrap any TURN Data indication,
     * then sends plain data to onData and matches STUN messages against pending requests by
     * transaction ID.
     */
    final void listenReceiveSuccess(TcpReceiveSuccessArgs e)
    {
        byte[] buffer = e.getBuffer();
        // This is the endpoint of the TCP connection; for relayed traffic it is the relay, and
        // postProcess swaps in the peer address from the indication.
        TransportAddress remoteAddress = new TransportAddress((this.getSocket() != null) ? this.getSocket().getRemoteIPAddress() : this.getVirtualSocket().getRemoteIPAddress(), (this.getSocket() != null) ? this.getSocket().getRemotePort() : this.getVirtualSocket().getRemotePort());
        Holder<byte[]> outBuffer = new Holder<byte[]>(buffer);
        Holder<TransportAddress> outRemoteAddress = new Holder<TransportAddress>(remoteAddress);
        BooleanHolder outIsRelayed = new BooleanHolder(false);

        // Returns the STUN message, or null when the (possibly unwrapped) bytes are not STUN; the
        // holders carry back the payload, source and relayed flag.
        STUNMessage msg = this.postProcess(buffer, remoteAddress, outBuffer, outRemoteAddress, outIsRelayed);

        buffer = outBuffer.getValue();
        remoteAddress = outRemoteAddress.getValue();
        boolean isRelayed = outIsRelayed.getValue();

        // Not STUN.
        if (msg == null)
        {
            // Report incoming data.
            this.getOnData().invoke(buffer, remoteAddress, isRelayed);
        }
        // STUN.
        else
        {
            // Build transaction identifier.
            String transactionId = Convert.toBase64String(msg.getTransactionId());

            // Look up pending transaction.
            ICESendRequestArgs sendRequestArgs;
            // The entry is only read here, not removed; raiseSendRequestSuccess or
            // raiseSendRequestFailure removes it through cleanup.
            synchronized (this._transactionsLock)
            {
                Holder<ICESendRequestArgs> sendRequestArgsH = new Holder<ICESendRequestArgs>(null);
                boolean isFound = HashMapExtensions.tryGetValue(this._pendingTransactions, transactionId, sendRequestArgsH);
                sendRequestArgs = sendRequestArgsH.getValue();
                // A failed lookup is forced to null so the branch below treats it as unmatched.
                if (isFound == false)
                {
                    sendRequestArgs = null;
                }
            }

            // Unmatched STUN: only binding requests are passed on, so a late response to a request
            // that already failed is dropped.
            if (sendRequestArgs == null)
            {
                // Binding Request.
                if (msg instanceof STUNBindingRequest)
                {
                    // Report incoming request.
                    this.getOnSTUNRequest().invoke(msg, remoteAddress, isRelayed);
                }
            }
            else
            {
                // Binding Response.
                if (msg instanceof STUNBindingResponse)
                {
                    // Report incoming response.
                    this.getOnSTUNResponse().invoke(msg, remoteAddress, isRelayed);
                }

                // The success step validates the response first and may report failure instead;
                // complete is raised after either outcome.
                this.raiseSendRequestSuccess(sendRequestArgs, msg, remoteAddress, isRelayed);
                this.raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * Parses the bytes as STUN; for a Data indication it sets the payload, the peer address and
     * relayed = true, then returns the payload parsed as STUN. For anything else, the outputs are
     * reset to the input values and msg is returned.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress remoteAddress, Holder<byte[]> outBuffer, Holder<TransportAddress> outRemoteAddress, BooleanHolder outIsRelayed)
    {
        STUNMessage msg = null;
        try
        {
            // If parsing throws, msg stays null and the catch sends control to the pass-through
            // below, so the bytes are treated as plain data.
            msg = STUNMessage.parseBytes(buffer);

            if (msg instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttr = msg.getData();
                STUNXorPeerAddressAttribute peerAddressAttr = msg.getXorPeerAddress();

                // Process the indication.
                outBuffer.setValue(dataAttr.getData());
                // The XOR-PEER-ADDRESS holds the address of the party that sent through the relay,
                // so callers see that peer and not the relay.
                outRemoteAddress.setValue(new TransportAddress(peerAddressAttr.getIPAddress(), peerAddressAttr.getPort()));
                outIsRelayed.setValue(true);

                // Return the STUN message.
                return STUNMessage.parseBytes(outBuffer.getValue());
            }
        }
        catch (Exception ex)
        {
        }

        // Not a relayed message; pass the data through unchanged.
        outBuffer.setValue(buffer);
        // This also overwrites any outputs set inside the try before an exception, so a failed
        // unwrap leaves the original buffer, address and relayed = false.
        outRemoteAddress.setValue(remoteAddress);
        outIsRelayed.setValue(false);
        return msg;
    }

    /**
     * With a relay, the payload is wrapped in a new Send indication whose XOR-PEER-ADDRESS holds
     * the real destination and whose DATA holds the bytes, and the output address becomes the
     * relay. Without one, both inputs pass through unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay, Holder<byte[]> outBuffer, Holder<TransportAddress> outRemoteAddress) throws Exception
    {
        // TURN relay.
        if (turnRelay != null)
        {
            STUNSendIndication sendInd = (STUNSendIndication)new STUNSendIndication();
            // The indication's own transaction ID is passed in because STUN XOR encoding of IPv6
            // addresses mixes the transaction ID into the address.
            sendInd.setXorPeerAddress(new STUNXorPeerAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), sendInd.getTransactionId()));
            sendInd.setData(new STUNDataAttribute(buffer));

            outBuffer.setValue(sendInd.getBytes());
            outRemoteAddress.setValue(turnRelay);
        }
        else
        {
            outBuffer.setValue(buffer);
            outRemoteAddress.setValue(remoteAddress);
        }
    }

    /**
     * Returns false only when an onBeforeSend callback sets Cancel; with no callback it always
     * returns true. A cancelled request is neither sent nor reported through failure or complete.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        boolean success = true;

        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs beforeSendArgs = new ICESendRequestBeforeSendArgs();
            beforeSendArgs.setMessageBroker(this);
            beforeSendArgs.setRequest(sendRequestArgs.getRequest());
            beforeSendArgs.setAddress(sendRequestArgs.getAddress());
            beforeSendArgs.setAttempt(sendRequestArgs.getAttempt());
            beforeSendArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            beforeSendArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            beforeSendArgs.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(beforeSendArgs);

            if (beforeSendArgs.getCancel())
            {
                success = false;
            }
        }
        return success;
    }

    /**
     * Raised after both success and failure, and after the closed-socket and exception paths in
     * sendRequest.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs myArgs = new ICESendRequestCompleteArgs();
            myArgs.setMessageBroker(this);
            myArgs.setRequest(sendRequestArgs.getRequest());
            myArgs.setAddress(sendRequestArgs.getAddress());
            myArgs.setAttempt(sendRequestArgs.getAttempt());
            myArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            myArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            myArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(myArgs);
        }
    }

    /**
     * cleanup runs first, so a response that arrives after the failure finds no pending entry and
     * is dropped.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception exception, boolean isStopped)
    {
        this.cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs myArgs = new ICESendRequestFailureArgs();
            myArgs.setMessageBroker(this);
            myArgs.setRequest(sendRequestArgs.getRequest());
            myArgs.setAddress(sendRequestArgs.getAddress());
            myArgs.setAttempt(sendRequestArgs.getAttempt());
            myArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            myArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            myArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            myArgs.setException(exception);
            myArgs.setStopped(isStopped);
            sendRequestArgs.getOnFailure().invoke(myArgs);
        }
    }

    /**
     * Validates the response against the request. When valid it removes the pending entry and
     * reports the response, its source and the relayed flag; otherwise it reports failure with the
     * validation exception and isStopped false.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, boolean isRelayed)
    {
        Exception stunEx = this.validateResponse(sendRequestArgs, response, remoteAddress);

        if (stunEx == null)
        {
            this.cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs myArgs = new ICESendRequestSuccessArgs();
                myArgs.setMessageBroker(this);
                myArgs.setRequest(sendRequestArgs.getRequest());
                myArgs.setAddress(sendRequestArgs.getAddress());
                myArgs.setAttempt(sendRequestArgs.getAttempt());
                myArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                myArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
                myArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                myArgs.setResponse(response);
                myArgs.setRelayed(isRelayed);
                myArgs.setRemoteAddress(remoteAddress);
                sendRequestArgs.getOnSuccess().invoke(myArgs);
            }
        }
        else
        {
            this.raiseSendRequestFailure(sendRequestArgs, stunEx, false);
        }
    }

    /**
     * Response callbacks carry no broker, attempt or max-attempt fields, unlike the request
     * callbacks.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs myArgs = new ICESendResponseCompleteArgs();
            myArgs.setResponse(sendResponseArgs.getResponse());
            myArgs.setAddress(sendResponseArgs.getAddress());
            myArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            myArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(myArgs);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception exception)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs myArgs = new ICESendResponseFailureArgs();
            myArgs.setResponse(sendResponseArgs.getResponse());
            myArgs.setAddress(sendResponseArgs.getAddress());
            myArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            myArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            myArgs.setException(exception);
            sendResponseArgs.getOnFailure().invoke(myArgs);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs myArgs = new ICESendResponseSuccessArgs();
            myArgs.setResponse(sendResponseArgs.getResponse());
            myArgs.setAddress(sendResponseArgs.getAddress());
            myArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            myArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(myArgs);
        }
    }

    /**
     * Synchronously sends data to a remote network address.
     * @param buffer The data.
     * @param remoteAddress The remote network address.
     * @param turnRelay The TURN relay, or null to send directly.
     * @throws Exception
     * @return The number of bytes sent.
     */
    public int sendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay) throws Exception
    {
        if (buffer == null)
        {
            throw new Exception("buffer cannot be null.");
        }
        if (remoteAddress == null)
        {
            throw new Exception("address cannot be null.");
        }

        // -1 stays the result whenever the send is skipped or throws.
        int bytesSent = -1;

        // Make sure that we are still open.
        if (this.getIsClosed() == false)
        {
            try
            {
                Holder<byte[]> outBuffer = new Holder<byte[]>(buffer);
                Holder<TransportAddress> outRemoteAddress = new Holder<TransportAddress>(remoteAddress);

                this.preProcess(buffer, remoteAddress, turnRelay, outBuffer, outRemoteAddress);

                buffer = outBuffer.getValue();
                remoteAddress = outRemoteAddress.getValue();

                if (this.getSocket() != null)
                {
                    // The TCP stream already has a fixed peer, so the destination from preProcess
                    // is only passed on to onSendData, not used to route.
                    this.getSocket().send(buffer);
                }
                else
                {
                    this.getVirtualSocket().send(buffer);
                }

                this.getOnSendData().invoke(buffer, remoteAddress, turnRelay);
                bytesSent = ArrayExtensions.getLength(buffer);
            }
            catch (Exception ex)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debug("Could not send on socket.", ex);
                }
                // Any send error closes the socket, which also stops the receive loop and makes
                // later sends return -1 at once.
                if (this.getSocket() != null)
                {
                    this.getSocket().close();
                }
                else
                {
                    this.getVirtualSocket().close();
                }
            }
        }

        return bytesSent;
    }

    /**
     * Sends a request asynchronously and registers it as a pending transaction awaiting the response.
     * @param sendRequestArgs The send request args.
     * @throws Exception
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        boolean success = this.raiseSendRequestBeforeSend(sendRequestArgs);

        try
        {
            if (success)
            {
                // Make sure that we are still open.
                if (this.getIsClosed())
                {
                    // With a closed socket nothing is registered, and failure and complete are
                    // raised at once.
                    Exception ex = new Exception("Socket closed.");
                    this.raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
                    this.raiseSendRequestComplete(sendRequestArgs);
                }
                else
                {
                    // Build transaction identifier.
                    String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

                    // Register pending transaction.
                    synchronized (this._transactionsLock)
                    {
                        // The request is registered before the bytes are sent so that a response
                        // arriving before sendAsync returns still finds its entry.
                        HashMapExtensions.getItem(this._pendingTransactions).put(transactionId, sendRequestArgs);
                    }

                    // Get buffer.
                    byte[] buffer = sendRequestArgs.getRequest().getBytes();
                    TransportAddress remoteAddress = sendRequestArgs.getAddress();
                    Holder<byte[]> outBuffer = new Holder<byte[]>(buffer);
                    Holder<TransportAddress> outRemoteAddress = new Holder<TransportAddress>(remoteAddress);

                    this.preProcess(buffer, remoteAddress, sendRequestArgs.getTurnRelay(), outBuffer, outRemoteAddress);

                    buffer = outBuffer.getValue();
                    remoteAddress = outRemoteAddress.getValue();

                    // Send using the real TCP socket.
                    if (this.getSocket() != null)
                    {
                        // The request args travel as the send state and are cast back in
                        // sendRequestSuccess and sendRequestFailure.
                        TcpSendArgs myArgs = new TcpSendArgs(buffer, sendRequestArgs);

                        myArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                        {
                            @Override
                            public void invoke(TcpSendSuccessArgs e)
                            {
                                ICETcpMessageBroker.this.sendRequestSuccess(e);
                            }

                        });
                        myArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                        {
                            @Override
                            public void invoke(TcpSendFailureArgs e)
                            {
                                ICETcpMessageBroker.this.sendRequestFailure(e);
                            }

                        });

                        this.getSocket().sendAsync(myArgs);
                    }
                    // Send using the virtual TCP socket.
                    else
                    {
                        TcpSendArgs myArgs = new TcpSendArgs(buffer, sendRequestArgs);
                        myArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                        {
                            @Override
                            public void invoke(TcpSendSuccessArgs e)
                            {
                                ICETcpMessageBroker.this.sendRequestSuccess(e);
                            }

                        });
                        myArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                        {
                            @Override
                            public void invoke(TcpSendFailureArgs e)
                            {
                                ICETcpMessageBroker.this.sendRequestFailure(e);
                            }

                        });

                        this.getVirtualSocket().sendAsync(myArgs);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // This also catches errors after registration; raiseSendRequestFailure removes the
            // entry through cleanup, so nothing is left pending.
            this.raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
            this.raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /**
     * Reports a failed asynchronous write. When the socket has closed meanwhile, the cause becomes
     * "Socket closed." instead of the socket's exception, and then failure and complete are
     * raised.
     */
    final void sendRequestFailure(TcpSendFailureArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();

        Exception exception = e.getException();

        // Make sure that we are still open.
        if (this.getIsClosed())
        {
            exception = new Exception("Socket closed.");
        }

        this.raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", exception.getMessage()), exception), false);
        this.raiseSendRequestComplete(sendRequestArgs);
    }

    /**
     * Raises no request success or complete: the request stays pending until a matching response,
     * a failure or a validation error.
     */
    final void sendRequestSuccess(TcpSendSuccessArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();

        this.getOnSendRequest().invoke(sendRequestArgs);
    }

    /**
     * Sends a response asynchronously.
     * @param sendResponseArgs The send response args.
     * @throws Exception
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if (sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        try
        {
            // Make sure that we are still open.
            if (this.getIsClosed())
            {
                // Same closed-socket handling as sendRequest, without any transaction to remove.
                Exception ex = new Exception("Socket closed.");
                this.raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
                this.raiseSendResponseComplete(sendResponseArgs);
            }
            else
            {
                // Get buffer.
                byte[] buffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress remoteAddress = sendResponseArgs.getAddress();
                Holder<byte[]> outBuffer = new Holder<byte[]>(buffer);
                Holder<TransportAddress> outRemoteAddress = new Holder<TransportAddress>(remoteAddress);

                this.preProcess(buffer, remoteAddress, sendResponseArgs.getTurnRelay(), outBuffer, outRemoteAddress);

                buffer = outBuffer.getValue();
                remoteAddress = outRemoteAddress.getValue();

                // Send using the real TCP socket.
                if (this.getSocket() != null)
                {
                    TcpSendArgs myArgs = new TcpSendArgs(buffer, sendResponseArgs);
                    myArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                    {
                        @Override
                        public void invoke(TcpSendSuccessArgs e)
                        {
                            ICETcpMessageBroker.this.sendResponseSuccess(e);
                        }

                    });
                    myArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                    {
                        @Override
                        public void invoke(TcpSendFailureArgs e)
                        {
                            ICETcpMessageBroker.this.sendResponseFailure(e);
                        }

                    });

                    this.getSocket().sendAsync(myArgs);
                }
                // Send using the virtual TCP socket.
                else
                {
                    TcpSendArgs myArgs = new TcpSendArgs(buffer, sendResponseArgs);
                    myArgs.setOnSuccess(new SingleAction<TcpSendSuccessArgs>()
                    {
                        @Override
                        public void invoke(TcpSendSuccessArgs e)
                        {
                            ICETcpMessageBroker.this.sendResponseSuccess(e);
                        }

                    });
                    myArgs.setOnFailure(new SingleAction<TcpSendFailureArgs>()
                    {
                        @Override
                        public void invoke(TcpSendFailureArgs e)
                        {
                            ICETcpMessageBroker.this.sendResponseFailure(e);
                        }

                    });

                    this.getVirtualSocket().sendAsync(myArgs);
                }
            }
        }
        catch (Exception ex)
        {
            this.raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            this.raiseSendResponseComplete(sendResponseArgs);
        }
    }

    /**
     * As in sendRequestFailure, a closed socket replaces the socket's exception with "Socket
     * closed.".
     */
    final void sendResponseFailure(TcpSendFailureArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();

        Exception exception = e.getException();

        // Make sure that we are still open.
        if (this.getIsClosed())
        {
            exception = new Exception("Socket closed.");
        }

        this.raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", exception.getMessage()), exception));
        this.raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * onSendResponse runs before the response's own success and complete callbacks.
     */
    final void sendResponseSuccess(TcpSendSuccessArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();

        this.getOnSendResponse().invoke(sendResponseArgs);

        this.raiseSendResponseSuccess(sendResponseArgs);
        this.raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Starts listening for incoming data.
     */
    public void startListening()
    {
        synchronized (this._listeningLock)
        {
            if (this._listening)
            {
                return;
            }
            this._listening = true;
        }

        this.doListen();
    }

    /**
     * Returns null when the response is acceptable and otherwise returns the exception to report.
     * It checks the response type for binding requests, then the transaction ID byte by byte, then
     * maps error responses to exceptions.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        // Binding Request.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest)
        {
            // Binding Response.
            if ((response instanceof STUNBindingResponse) == false)
            {
                return new STUNInvalidResponseTypeException("Response type is invalid.");
            }
        }

        // Transaction identifier.
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            // The loop runs over the request ID's length and indexes the response ID at the same
            // positions.
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        // Error response.
        if (Global.equals(response.getMessageType(), STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errCodeAttr = response.getErrorCode();

            // Invalid error code.
            if (errCodeAttr == null)
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }

            // Error.
            STUNException stunException = STUNException.createException(errCodeAttr.getCode(), response);
            if (stunException == null)
            {
                return new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(Integer.valueOf(errCodeAttr.getCode()))), errCodeAttr.getCode());
            }
            else
            {
                return stunException;
            }
        }

        // Null tells raiseSendRequestSuccess to treat the response as a success.
        return null;
    }
}
