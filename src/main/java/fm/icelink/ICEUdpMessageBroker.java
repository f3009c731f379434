/*
 * Carries ICE connectivity traffic over one UDP socket, either a real UdpSocket or a
 * VirtualUdpSocket, and uses the real one whenever it was supplied. Outbound STUN requests from
 * sendRequest are kept in a map keyed by the Base64 transaction ID. A background thread started by
 * start() sends them, retransmits them with doubling delays and times them out. Inbound packets
 * flow from startListening through doListen and listen into listenReceiveSuccess, which unwraps
 * TURN data indications in postProcess and then matches responses to stored requests; a match is
 * removed under the map lock, so only one path finishes a request. Responses and raw data go out
 * directly through sendResponse and sendData, wrapped by preProcess when a TURN relay is given,
 * and results reach callers through the handler fields and per-request callbacks.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeSpan;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Both sockets are held, but each send and receive path tests getSocket() first and falls back to
 * the virtual socket only when it is null. The static retransmission timeout of 100 ms is the base
 * that stunRequestTransactionLoop doubles per attempt. The volatile active flag is written under
 * _threadLock in start and stop, but the loop and sendRequest read it without a lock.
 */
class ICEUdpMessageBroker extends ICEMessageBroker
{
    /// <summary>
    /// The current value of the retransmission timeout, in milliseconds.
    /// </summary>
    private static int _retransmissionTimeout = 100;

    /// <summary>
    /// Whether this message broker has been started, but not stopped.
    /// </summary>
    private volatile boolean __active;

    /**
     * Receives packets that did not parse as STUN: the buffer (already unwrapped if it was
     * relayed), the sender or TURN peer address, whether it came through a relay, and the socket's
     * discarded-packet count. It is invoked without a null check, so it must be set before
     * listening starts.
     */
    private Action4<byte[], TransportAddress, Boolean, Integer> _onData;
    /**
     * Receives STUN binding requests that match no pending transaction, with the same address,
     * relay flag and discarded-count arguments as the data handler.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNRequest;
    /**
     * Receives binding responses that matched a pending request, before that request's own success
     * or failure callback runs.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNResponse;
    /**
     * Invoked after each sendData with the buffer and address actually sent, which are the Send
     * indication and the relay address when a relay was used, plus the relay itself.
     */
    private Action3<byte[], TransportAddress, TransportAddress> _onSendData;
    /**
     * Invoked each time the socket reports a request send succeeded, so retransmissions trigger it
     * again.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    /**
     * Invoked when a response send succeeds, before the response's own success and complete
     * callbacks.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    private StreamProtocol _protocol;
    private UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    /**
     * Pending STUN requests keyed by the Base64 text of the transaction ID. Removal marks the
     * point where a request is finished: whichever path removes it (matching response, timeout,
     * send failure or socket close) raises its callbacks, and the other paths find it gone and
     * stay silent.
     */
    private HashMap<String, ICESendRequestArgs> _activeTransactions = new HashMap<String, ICESendRequestArgs>();
    /**
     * Guards every read and write of _activeTransactions; request callbacks are raised only after
     * this lock is released.
     */
    private Object _activeTransactionsLock = new Object();
    /**
     * Condition the transaction thread halts on. sendRequest and stop pulse it while holding its
     * monitor, so a waiting loop wakes either for new work or to exit.
     */
    private ManagedCondition _threadLock = new ManagedCondition();
    /**
     * Set once by startListening and never cleared here, so later calls cannot start a second
     * receive chain.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Built on the first call to listen and reused for every later receive, so the same three
     * handlers serve all packets.
     */
    private UdpReceiveArgs _listenArgs = null;
    /**
     * These wrappers are built in the constructor and discard exceptions from their handlers. An
     * exception thrown while handling a packet therefore never reaches the catch in listen, which
     * would close the socket.
     */
    private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
    private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    /// <summary>
    /// Listen for incoming data.
    /// </summary>
    private void doListen()
    {
        // A true return from listen means a receive finished at once and was already handled, so
        // the loop asks for the next one. A false return means the receive is still pending, the
        // virtual socket's receive was started, or an error closed the socket.
        do
        {
            // Checked before each receive, so a socket closed by a handler or by a failed send
            // ends the chain.
            if (getIsClosed())
            {
                break;
            }
        }
        while (listen());

        // Once the socket is closed, no responses can arrive, so pending transactions are removed.
        // Each one is then failed and completed.
        if (getIsClosed())
        {
            ArrayList<ICESendRequestArgs> pending;
            synchronized (_activeTransactionsLock)
            {
                // The entries are copied and cleared under the lock, and the callbacks run
                // afterwards outside it. Only requests still in the map are failed here, so one
                // already finished by a response or timeout is not reported twice.
                pending = new ArrayList<ICESendRequestArgs>(_activeTransactions.values());
                _activeTransactions.clear();
            }
            for (ICESendRequestArgs pendingArgs : pending)
            {
                raiseSendRequestFailure(pendingArgs, new Exception("Socket closed."));
                raiseSendRequestComplete(pendingArgs);
            }
        }
    }

    /**
     * Milliseconds from 1970-01-01 00:00:00 to the current UTC time, taken from the tick
     * difference of the two dates. Both sendRequest and the transaction loop schedule with this
     * value, so due times and nowMs are compared on the same scale.
     */
    private long getCurrentTimestampInMilliSeconds()
    {
        Date localUnixStart = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);
        return (long)(new TimeSpan(
            DateExtensions.getTicks(DateExtensions.getUtcNow()) -
            DateExtensions.getTicks(localUnixStart)
        )).getTotalMilliseconds();
    }

    /// <summary>
    /// Whether the socket is closed.
    /// </summary>
    public boolean getIsClosed()
    {
        // True when a present socket reports closed. The constructor rejects the case where both
        // sockets are null, so at least one is always tested.
        return (getSocket() != null && getSocket().getIsClosed()) ||
               (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    /// <summary>
    /// On data.
    /// buffer, remoteAddress, isRelayed, discardedPacketCount.
    /// </summary>
    Action4<byte[], TransportAddress, Boolean, Integer> getOnData()
    {
        return _onData;
    }

    /// <summary>
    /// On send data.
    /// buffer, address, turnRelay.
    /// </summary>
    Action3<byte[], TransportAddress, TransportAddress> getOnSendData()
    {
        return _onSendData;
    }

    /// <summary>
    /// On send request.
    /// </summary>
    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }

    /// <summary>
    /// On send response.
    /// </summary>
    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }

    /// <summary>
    /// On STUN request.
    /// </summary>
    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }

    /// <summary>
    /// On STUN response.
    /// </summary>
    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }

    StreamProtocol getProtocol()
    {
        return _protocol;
    }

    /// <summary>
    /// The socket.
    /// </summary>
    public UdpSocket getSocket()
    {
        return _socket;
    }

    /// <summary>
    /// The virtual socket.
    /// </summary>
    public VirtualUdpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="ICEUdpMessageBroker"/> class.
    /// </summary>
    /// <param name="socket">The socket.</param>
    public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
        // Either socket may be null, but not both; the check runs before any field is set.
        if (socket == null && virtualSocket == null)
        {
            throw new Exception("socket cannot be null.");
        }

        this.setProtocol(protocol);
        this.setSocket(socket);
        this.setVirtualSocket(virtualSocket);
        // The three receive handlers are created once here and attached to the shared receive args
        // in listen. Each one discards exceptions thrown by the method it calls.
        this._listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>(){

            public void invoke(UdpReceiveSuccessArgs args)
            {
                try 
                {
                    listenReceiveSuccess(args);
                } 
                catch (Exception ex) 
                {
                }
            }
        };
        this._listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>(){

            public void invoke(UdpReceiveFailureArgs args)
            {
                try 
                {
                    listenReceiveFailure(args);
                } 
                catch (Exception ex) 
                {
                }
            }
        };
        this._listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>(){

            public void invoke(UdpReceiveCompleteArgs args)
            {
                try 
                {
                    listenReceiveComplete(args);
                } 
                catch (Exception ex) 
                {
                }
            }
        };
    }

    private boolean listen()
    {
        boolean result;

        try
        {
            // Created lazily and then kept, so every receive on either socket reports to the same
            // three handlers.
            if (_listenArgs == null)
            {
                UdpReceiveArgs args = new UdpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }

            if (getSocket() != null)
            {
                Holder<UdpReceiveSuccessArgs> successArgsHolder = new Holder<UdpReceiveSuccessArgs>(null);
                Holder<UdpReceiveFailureArgs> failureArgsHolder = new Holder<UdpReceiveFailureArgs>(null);
                Holder<UdpReceiveCompleteArgs> completeArgsHolder = new Holder<UdpReceiveCompleteArgs>(null);

                // A true return means the receive already finished and the holders carry its
                // result. The result is dispatched here, and listen returns true so that doListen
                // loops rather than re-entering through the complete handler.
                boolean pending = getSocket().receiveAsync(_listenArgs, successArgsHolder, failureArgsHolder, completeArgsHolder);

                UdpReceiveSuccessArgs successArgs = successArgsHolder.getValue();
                UdpReceiveFailureArgs failureArgs = failureArgsHolder.getValue();
                UdpReceiveCompleteArgs completeArgs = completeArgsHolder.getValue();

                // With a false return nothing is handled here. The receive args' handlers deliver
                // the result later, and the complete handler calls doListen again to keep the
                // chain going.
                if (!pending)
                {
                    return false;
                }

                // Success args and failure args are handled as alternatives. listenReceiveFailure
                // does nothing, so after a failed receive the loop simply asks for the next packet
                // unless the socket is closed.
                if (successArgs != null)
                {
                    _listenReceiveSuccessEvent.invoke(successArgs);
                }
                else
                {
                    _listenReceiveFailureEvent.invoke(failureArgs);
                }

                return true;
            }
            else
            {
                // The virtual socket only gets the shared args; its results come back through the
                // handlers. Returning false ends this doListen pass.
                getVirtualSocket().receiveAsync(_listenArgs);
                return false;
            }
        }
        catch (Exception ex)
        {
            // Any exception while starting a receive closes the socket in use. doListen then sees
            // it closed and fails every pending request.
            if (Log.getIsDebugEnabled())
            {
                Log.debug(StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
            result = false;
        }

        return result;
    }

    /**
     * Re-enters the receive chain after an asynchronous receive completes, which keeps listening
     * going without a thread dedicated to it.
     */
    final void listenReceiveComplete(UdpReceiveCompleteArgs args)
    {
        doListen();
    }

    /**
     * Does nothing; continuation after a failed receive comes from the complete handler or from
     * the loop in doListen.
     */
    final void listenReceiveFailure(UdpReceiveFailureArgs args)
    {
    }

    final void listenReceiveSuccess(UdpReceiveSuccessArgs args)
    {
        byte[] discoverBuffer = args.getBuffer();
        TransportAddress remoteAddress = new TransportAddress(args.getRemoteIPAddress(), args.getRemotePort());

        Holder<byte[]> bufferHolder = new Holder<byte[]>(discoverBuffer);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(remoteAddress);
        BooleanHolder isRelayedHolder = new BooleanHolder(false);

        // postProcess may replace the buffer and address. For a relayed packet they become the
        // inner payload and the TURN peer address, and isRelayed becomes true; otherwise the
        // originals come back unchanged.
        STUNMessage stunMessage = postProcess(discoverBuffer, remoteAddress, bufferHolder, addressHolder, isRelayedHolder);

        discoverBuffer = bufferHolder.getValue();
        remoteAddress = addressHolder.getValue();
        boolean isRelayed = isRelayedHolder.getValue();

        if (stunMessage == null)
        {
            // A packet with no STUN message is passed on as application data together with the
            // socket's discarded-packet count.
            getOnData().invoke(discoverBuffer, remoteAddress, isRelayed, args.getDiscardedPacketCount());
        }
        else
        {
            // Match request (event args) to response (STUN message).
            String stunMessageTransactionId = Convert.toBase64String(stunMessage.getTransactionId());
            ICESendRequestArgs requestArgs = null;
            synchronized (_activeTransactionsLock)
            {
                Holder<ICESendRequestArgs> requestArgsHolder = new Holder<ICESendRequestArgs>(null);
                // The lookup and the removal happen under one lock. A timeout or send failure on
                // the transaction thread therefore cannot also finish this request.
                boolean found = HashMapExtensions.tryGetValue(_activeTransactions, stunMessageTransactionId, requestArgsHolder);
                requestArgs = requestArgsHolder.getValue();
                if (!found)
                {
                    requestArgs = null;
                }
                else
                {
                    HashMapExtensions.remove(_activeTransactions, stunMessageTransactionId);
                }
            }

            // No match means an incoming request; a match means a response to our request.
            if (requestArgs == null)
            {
                // Unmatched STUN messages other than binding requests, such as a late response to
                // a request that already timed out, are dropped.
                if (stunMessage instanceof STUNBindingRequest)
                {
                    getOnSTUNRequest().invoke(stunMessage, remoteAddress, isRelayed, args.getDiscardedPacketCount());
                }
            }
            else
            {
                // The response handler only hears binding responses. Every matched message, of any
                // type, still goes on to raiseSendRequestSuccess, whose validation reports a wrong
                // type or an error response as a failure.
                if (stunMessage instanceof STUNBindingResponse)
                {
                    getOnSTUNResponse().invoke(stunMessage, remoteAddress, isRelayed, args.getDiscardedPacketCount());
                }

                raiseSendRequestSuccess(requestArgs, stunMessage, remoteAddress, isRelayed, args.getDiscardedPacketCount());
                // Complete follows success or failure in every matched case.
                raiseSendRequestComplete(requestArgs);
            }
        }
    }

    /**
     * Parses the buffer as STUN and unwraps TURN data indications. For example, a data indication
     * from the relay that carries a binding request from peer P returns the inner binding request,
     * sets the buffer to the inner bytes and the address to P, and sets isRelayed to true.
     */
    private STUNMessage postProcess(
        byte[] buffer,
        TransportAddress remoteAddress,
        Holder<byte[]> processedBuffer,
        Holder<TransportAddress> processedRemoteAddress,
        BooleanHolder isRelayed
    )
    {
        STUNMessage result = null;
        // If parsing throws, the result stays null and the caller treats the packet as data.
        try
        {
            result = STUNMessage.parseBytes(buffer);
            if (result instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttribute = result.getData();
                STUNXorPeerAddressAttribute peerAddr = result.getXorPeerAddress();

                processedBuffer.setValue(dataAttribute.getData());
                processedRemoteAddress.setValue(new TransportAddress(peerAddr.getIPAddress(), peerAddr.getPort()));
                isRelayed.setValue(true);

                // The inner payload is parsed again, so a relayed STUN message is matched against
                // transactions the same way as a direct one.
                result = STUNMessage.parseBytes(processedBuffer.getValue());
                return result;
            }
        }
        catch (Exception ex)
        {
        }
        // Reached for direct STUN messages and for buffers that did not parse. The holders are
        // reset to the original buffer and address, marked as not relayed.
        processedBuffer.setValue(buffer);
        processedRemoteAddress.setValue(remoteAddress);
        isRelayed.setValue(false);
        return result;
    }

    /**
     * Wraps an outbound buffer for a TURN relay. The payload goes into a Send indication whose
     * XOR-PEER-ADDRESS names the real destination, encoded with the indication's own transaction
     * ID, and the packet is redirected to the relay address. Without a relay the buffer and
     * address pass through unchanged. Exceptions propagate, and each caller turns them into its
     * own failure path.
     */
    private void preProcess(
        byte[] buffer,
        TransportAddress remoteAddress,
        TransportAddress turnRelay,
        Holder<byte[]> processedBuffer,
        Holder<TransportAddress> processedRemoteAddress
    ) throws Exception
    {
        if (turnRelay != null)
        {
            STUNSendIndication dataSendIndication = new STUNSendIndication();
            dataSendIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute
            (
                remoteAddress.getIPAddress(),
                remoteAddress.getPort(),
                dataSendIndication.getTransactionId()
            ));
            dataSendIndication.setData(new STUNDataAttribute(buffer));
            processedBuffer.setValue(dataSendIndication.getBytes());
            processedRemoteAddress.setValue(turnRelay);
        }
        else
        {
            processedBuffer.setValue(buffer);
            processedRemoteAddress.setValue(remoteAddress);
        }
    }

    /**
     * Returns false only when an OnBeforeSend handler exists and sets Cancel; without a handler,
     * sending goes ahead. The handler sees the attempt number after the transaction loop has
     * already incremented it.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs args)
    {
        boolean result = true;

        if (args.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs e2 = new ICESendRequestBeforeSendArgs();
            e2.setMessageBroker(this);
            e2.setRequest(args.getRequest());
            e2.setAddress(args.getAddress());
            e2.setAttempt(args.getAttempt());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());
            e2.setCancel(false);

            args.getOnBeforeSend().invoke(e2);

            if (e2.getCancel())
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds a fresh completion args object from the request's fields. Every finishing path calls
     * this right after failure or success.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs args)
    {
        // Execute callback.
        if (args.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs e2 = new ICESendRequestCompleteArgs();
            e2.setMessageBroker(this);
            e2.setRequest(args.getRequest());
            e2.setAddress(args.getAddress());
            e2.setAttempt(args.getAttempt());
            e2.setMaxAttempts(args.getMaxAttempts());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());

            args.getOnComplete().invoke(e2);
        }
    }

    /**
     * Used for timeouts, send errors, a closed socket, a stopped broker and failed response
     * validation; it does nothing when no OnFailure handler is set.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs args, Exception ex)
    {
        // Execute callback.
        if (args.getOnFailure() != null)
        {
            ICESendRequestFailureArgs e2 = new ICESendRequestFailureArgs();
            e2.setMessageBroker(this);
            e2.setRequest(args.getRequest());
            e2.setAddress(args.getAddress());
            e2.setAttempt(args.getAttempt());
            e2.setMaxAttempts(args.getMaxAttempts());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());
            e2.setException(ex);
            e2.setStopped(false);

            args.getOnFailure().invoke(e2);
        }
    }

    /**
     * Validation runs even when no success handler is set. An invalid response is reported as a
     * failure instead, so a caller gets at most one of success or failure before complete.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs args, STUNMessage response, TransportAddress remoteAddress, boolean isRelayed, int discardedPacketCount)
    {
        Exception error = validateResponse(args, response, remoteAddress);

        if (error == null)
        {
            // Execute callback.
            if (args.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs e2 = new ICESendRequestSuccessArgs();
                e2.setMessageBroker(this);
                e2.setRequest(args.getRequest());
                e2.setAddress(args.getAddress());
                e2.setAttempt(args.getAttempt());
                e2.setMaxAttempts(args.getMaxAttempts());
                e2.setTurnRelay(args.getTurnRelay());
                e2.setDynamicProperties(args.getDynamicProperties());
                e2.setResponse(response);
                e2.setRemoteAddress(remoteAddress);
                e2.setRelayed(isRelayed);
                e2.setDiscardedPacketCount(discardedPacketCount);

                args.getOnSuccess().invoke(e2);
            }
        }
        else
        {
            raiseSendRequestFailure(args, error);
        }
    }

    /**
     * These response callback args are built from the response args alone and carry no broker
     * reference, unlike the request versions above.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs args)
    {
        // Execute callback.
        if (args.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs e2 = new ICESendResponseCompleteArgs();
            e2.setResponse(args.getResponse());
            e2.setAddress(args.getAddress());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());

            args.getOnComplete().invoke(e2);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs args, Exception ex)
    {
        // Execute callback.
        if (args.getOnFailure() != null)
        {
            ICESendResponseFailureArgs e2 = new ICESendResponseFailureArgs();
            e2.setResponse(args.getResponse());
            e2.setAddress(args.getAddress());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());
            e2.setException(ex);

            args.getOnFailure().invoke(e2);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs args)
    {
        // Execute callback.
        if (args.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs e2 = new ICESendResponseSuccessArgs();
            e2.setResponse(args.getResponse());
            e2.setAddress(args.getAddress());
            e2.setTurnRelay(args.getTurnRelay());
            e2.setDynamicProperties(args.getDynamicProperties());

            args.getOnSuccess().invoke(e2);
        }
    }

    /**
     * Sends raw data at once, with no retransmission or tracking. Returns -1 when the socket is
     * closed or the send throws; otherwise it returns the socket send's result. A null buffer or
     * address throws before anything is sent.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress turnRelay) throws Exception
    {
        int result;

        if (buffer == null)
        {
            throw new Exception("buffer cannot be null.");
        }

        if (address == null)
        {
            throw new Exception("address cannot be null.");
        }

        if (getIsClosed())
        {
            result = -1;
        }
        else
        {
            try
            {
                Holder holderBuffer = new Holder<byte[]>(buffer);
                Holder holderAddress = new Holder<TransportAddress>(address);

                // With a relay, the buffer and address become the Send indication and the relay
                // address, so the returned count is for the wrapped packet.
                preProcess(buffer, address, turnRelay, holderBuffer, holderAddress);

                buffer = (byte[])holderBuffer.getValue();
                address = (TransportAddress)holderAddress.getValue();

                if (getSocket() != null)
                {
                    result = getSocket().send(buffer, address.getIPAddress(), address.getPort());
                }
                else
                {
                    result = getVirtualSocket().send(buffer, address.getIPAddress(), address.getPort());
                }

                // Requires a non-null OnSendData handler; an exception thrown here is handled like
                // a send error.
                getOnSendData().invoke(buffer, address, turnRelay);
            }
            catch (Exception ex)
            {
                // Any send error closes the socket in use. After that, getIsClosed makes sendData
                // return -1 and tryDispatchStunRequest fail requests with "Socket closed."
                if (Log.getIsDebugEnabled())
                {
                    Log.debug("Could not send on socket.", ex);
                }
                if (getSocket() != null)
                {
                    getSocket().close();
                }
                else
                {
                    getVirtualSocket().close();
                }
                result = -1;
            }
        }

        return result;
    }

    /**
     * Queues the request rather than sending it; the transaction thread sends it on its next pass.
     * A request submitted while the broker is stopped gets failure and complete at once on the
     * calling thread. Reusing a transaction ID that is still pending replaces the earlier entry in
     * the map.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }

        if (!__active)
        {
            raiseSendRequestFailure(sendRequestArgs, new Exception("Message broker has stopped."));
            raiseSendRequestComplete(sendRequestArgs);
        }
        else
        {
            // Add to queue.
            String stunMessageTransactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
            // Due at the current time, so the loop's next pass sends it without waiting.
            sendRequestArgs.setEarliestTimeToSend(getCurrentTimestampInMilliSeconds());
            synchronized (_activeTransactionsLock)
            {
                HashMapExtensions.getItem(_activeTransactions).put(stunMessageTransactionId, sendRequestArgs);
            }

            // Wake up the thread.
            synchronized(_threadLock)
            {
                // Wakes the loop from an indefinite or timed halt, so the new request goes out
                // without waiting for the previous wait to end.
                _threadLock.pulse();
            }
        }
    }

    /**
     * Runs from the socket's send-failure callback; the state is the request args given to
     * UdpSendArgs. If the socket has closed, the reported error becomes "Socket closed." instead
     * of the socket's exception.
     */
    final void sendRequestFailure(UdpSendFailureArgs args)
    {
        ICESendRequestArgs requestArgs = (ICESendRequestArgs)args.getState();
        Exception ex = args.getException();

        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }

        String stunMessageTransactionId = Convert.toBase64String(requestArgs.getRequest().getTransactionId());
        boolean remove = false;
        synchronized (_activeTransactionsLock)
        {
            // Only the path that removes the entry reports. If a response or timeout already
            // finished the request, this failure is ignored.
            remove = HashMapExtensions.remove(_activeTransactions, stunMessageTransactionId);
        }

        if (remove)
        {
            raiseSendRequestFailure(requestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex));
            raiseSendRequestComplete(requestArgs);
        }
    }

    /**
     * A successful send only notifies the send-request handler. The request stays in the map until
     * a response, a timeout or a failure removes it, and the loop may retransmit it meanwhile.
     */
    final void sendRequestSuccess(UdpSendSuccessArgs args)
    {
        ICESendRequestArgs requestArgs = (ICESendRequestArgs)args.getState();
        getOnSendRequest().invoke(requestArgs);
    }

    /**
     * Sends a STUN response once, asynchronously, with no retransmission or transaction tracking.
     * When the socket is closed or assembly throws, failure and complete are raised on the calling
     * thread; otherwise the socket's callbacks report later.
     */
    public void sendResponse(final ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if (sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }

        try
        {
            if (getIsClosed())
            {
                Exception ex = new Exception("Socket closed.");
                raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
                raiseSendResponseComplete(sendResponseArgs);
            }
            else
            {
                // Assemble the buffer.
                byte[] responseBuffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress address = sendResponseArgs.getAddress();

                Holder<byte[]> bufferHolder = new Holder<byte[]>(responseBuffer);
                Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);

                preProcess(responseBuffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);

                responseBuffer = bufferHolder.getValue();
                address = addressHolder.getValue();

                if (getSocket() != null)
                {
                    // The response args travel as send state, so sendResponseSuccess and
                    // sendResponseFailure can recover them.
                    UdpSendArgs sendArgs = new UdpSendArgs(responseBuffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>(){
                        public void invoke(UdpSendSuccessArgs args)
                        {
                            try 
                            {
                                sendResponseSuccess(args);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>(){
                        public void invoke(UdpSendFailureArgs args)
                        {
                            try 
                            {
                                sendResponseFailure(args);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    getSocket().sendAsync(sendArgs);
                }
                else
                {
                    UdpSendArgs sendArgs = new UdpSendArgs(responseBuffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>(){
                        public void invoke(UdpSendSuccessArgs args)
                        {
                            try 
                            {
                                sendResponseSuccess(args);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>(){
                        public void invoke(UdpSendFailureArgs args)
                        {
                            try 
                            {
                                sendResponseFailure(args);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    getVirtualSocket().sendAsync(sendArgs);
                }
            }
        }
        catch (Exception ex)
        {
            // Covers exceptions from getBytes, preProcess or starting the send. Apart from a null
            // argument, sendResponse reports problems through callbacks rather than throwing.
            raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            raiseSendResponseComplete(sendResponseArgs);
        }
    }

    /**
     * Mirrors sendRequestFailure but has no map to check, so every send failure is reported, with
     * "Socket closed." substituted when the socket has closed.
     */
    final void sendResponseFailure(UdpSendFailureArgs args)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)args.getState();
        Exception ex = args.getException();

        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }

        raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Order is the broker-level send-response handler, then the response's own success callback,
     * then complete.
     */
    final void sendResponseSuccess(UdpSendSuccessArgs args)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)args.getState();

        getOnSendResponse().invoke(sendResponseArgs);
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    void setOnData(Action4<byte[], TransportAddress, Boolean, Integer> value)
    {
        this._onData = value;
    }

    void setOnSendData(Action3<byte[], TransportAddress, TransportAddress> value)
    {
        this._onSendData = value;
    }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        this._onSendRequest = value;
    }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        this._onSendResponse = value;
    }

    void setOnSTUNRequest(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        this._onSTUNRequest = value;
    }

    void setOnSTUNResponse(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        this._onSTUNResponse = value;
    }

    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    /// <summary>
    /// The socket.
    /// </summary>
    private void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    /// <summary>
    /// The virtual socket.
    /// </summary>
    private void setVirtualSocket(VirtualUdpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Returns false when already active. Otherwise it sets the flag under _threadLock, so two
     * concurrent calls cannot both pass, and starts one background thread running the transaction
     * loop. Exceptions escaping the loop are discarded, which ends that thread.
     */
    public boolean start()
    {
        boolean result = true;

        synchronized (_threadLock)
        {
            if (__active)
            {
                return false;
            }

            __active = true;
        }

        ManagedThread transactionThread = new ManagedThread(new SingleAction<ManagedThread>(){

            public void invoke(ManagedThread parentThread)
            {
                try 
                {
                    stunRequestTransactionLoop(parentThread);
                } 
                catch (Exception ex) 
                {
                }
            }
        });
        transactionThread.setIsBackground(true);
        transactionThread.start();

        return result;
    }

    /**
     * Only the first call starts receiving. The receive chain then runs on this caller's thread
     * until a receive is left pending.
     */
    public void startListening()
    {
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }

            _listening = true;
        }

        doListen();
    }

    /**
     * Clears the active flag and pulses the condition, so a halted loop wakes, finishes its pass
     * and exits; returns false if it was not active. Requests still in the map are not failed
     * here, and later sendRequest calls fail immediately.
     */
    public boolean stop()
    {
        boolean result = false;

        synchronized (_threadLock)
        {
            if (__active)
            {
                __active = false;
                _threadLock.pulse();

                result = true;
            }
        }

        return result;
    }

    /**
     * Each pass takes a snapshot of the map and sorts entries into timed out, due, or waiting. It
     * then raises timeouts and sends the due requests outside the lock, and finally halts until
     * the earliest due time or a pulse.
     */
    final void stunRequestTransactionLoop(ManagedThread thread)
    {
        ArrayList<ICESendRequestArgs> resendSendRequestArgs = new ArrayList<ICESendRequestArgs>();
        ArrayList<ICESendRequestArgs> timedOutSendRequestArgs = new ArrayList<ICESendRequestArgs>();

        while (__active)
        {            
            thread.loopBegin();
            
            // Main logic.

            long nowMs = getCurrentTimestampInMilliSeconds();
            long earliestTransactionTime = -1;
            resendSendRequestArgs.clear();
            timedOutSendRequestArgs.clear();

            // Enumerate all requests.
            synchronized (_activeTransactionsLock)
            {
                // The keys are copied first, so entries can be removed from the map during the
                // walk.
                ArrayList<String> transactionIds = new ArrayList<String>();
                for (String key : HashMapExtensions.getKeys(_activeTransactions))
                {
                    String id = key;
                    transactionIds.add(id);
                }

                for (int tIndex = 0; tIndex < ArrayListExtensions.getCount(transactionIds); tIndex++)
                {
                    String transactionId = ArrayListExtensions.getItem(transactionIds).get(tIndex);

                    ICESendRequestArgs transactionSendRequest = HashMapExtensions.getItem(_activeTransactions).get(transactionId);

                    // If this request has timed out, add it to timedOutSendRequestArgs and remove
                    // it from _activeTransactions.
                    if (transactionSendRequest.getAttempt() > transactionSendRequest.getMaxAttempts() && transactionSendRequest.getMaxAttempts() > 0)
                    {
                        HashMapExtensions.remove(_activeTransactions, transactionId);
                        timedOutSendRequestArgs.add(transactionSendRequest);
                    }
                    // If this request is ready to be sent again, add it to resendSendRequestArgs and
                    // calculate when we can next send it.
                    else if (transactionSendRequest.getEarliestTimeToSend() <= nowMs)
                    {
                        resendSendRequestArgs.add(transactionSendRequest);

                        // Increment the attempt.
                        transactionSendRequest.setAttempt(transactionSendRequest.getAttempt() + 1);

                        // Calculate the retransmission timeout.
                        int exponent = MathAssistant.min(transactionSendRequest.getAttempt(), 16);
                        // The delay is 100 ms times 2 raised to the incremented attempt, with the
                        // exponent capped at 16: attempt 1 waits 200 ms, attempt 3 waits 800 ms,
                        // and from attempt 16 on the wait stays at 100 × 65536 = 6,553,600 ms,
                        // which fits an int. For example, with maxAttempts 3 and a starting
                        // attempt of 1, sends happen at attempts 2, 3 and 4 with waits of 400, 800
                        // and 1600 ms, and the next pass times the request out.
                        int rto = _retransmissionTimeout;
                        double power = MathAssistant.pow(2.0, exponent);
                        int multiplier = (int)power;
                        transactionSendRequest.setEarliestTimeToSend(nowMs + (rto * multiplier));

                        // Update the earliest time to send if this request is earlier.
                        if (earliestTransactionTime == -1 || transactionSendRequest.getEarliestTimeToSend() < earliestTransactionTime)
                        {
                            earliestTransactionTime = transactionSendRequest.getEarliestTimeToSend();
                        }
                    }
                    // Otherwise, if earliestTransactionTime is unset or this request is due
                    // earlier, update it.
                    else if (earliestTransactionTime == -1 || transactionSendRequest.getEarliestTimeToSend() < earliestTransactionTime)
                    {
                        earliestTransactionTime = transactionSendRequest.getEarliestTimeToSend();
                    }
                }
            }

            // Fail all timed out requests.
            for (final ICESendRequestArgs timedOut : timedOutSendRequestArgs)
            {
                raiseSendRequestFailure(timedOut, new Exception("Request timed out."));
                raiseSendRequestComplete(timedOut);
            }

            // Send all ready to send requests.
            for (final ICESendRequestArgs sendRequestArgs : resendSendRequestArgs)
            {
                Holder<Exception> sendExceptionHolder = new Holder<Exception>(null);
                Exception sendException = null;

                // A cancelled send also returns true, so it is neither removed nor failed here.
                boolean sent = tryDispatchStunRequest(sendRequestArgs, sendExceptionHolder);
                sendException = sendExceptionHolder.getValue();

                // If we failed to send the request then fail it.
                if (!sent)
                {
                    // Remove request from active transactions.
                    String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
                    boolean remove = false;
                    synchronized (_activeTransactionsLock)
                    {
                        // A failed dispatch is reported only if the entry is still present, since
                        // a response may have removed it while the send was being attempted.
                        remove = HashMapExtensions.remove(_activeTransactions, transactionId);
                    }

                    // Fail.
                    if (remove)
                    {
                        raiseSendRequestFailure(sendRequestArgs, sendException);
                        raiseSendRequestComplete(sendRequestArgs);
                    }
                }
            }

            // A value of -1 means no pending request had a future due time on this pass.
            if (earliestTransactionTime < 0)
            {
                // Lock.
                synchronized(_threadLock)
                {
                    // If earliestTransactionTime is less-than 0; then block the thread until we get a notification
                    // that there is a new request to be sent.
                    boolean noTransactions;
                    // sendRequest adds its entry before taking _threadLock to pulse. A request
                    // added after the scan is therefore either seen by this emptiness check or
                    // pulses only once this block has begun.
                    synchronized (_activeTransactionsLock)
                    {
                        noTransactions = _activeTransactions.isEmpty();
                    }
                    // The active flag is checked again so that a stop during the pass does not
                    // leave the thread halted with no one to wake it.
                    if (__active && noTransactions)
                    {
                        _threadLock.halt();
                    }
                }
            }
            else
            {
                // Waits until the earliest due time, clamped to zero for overdue entries; for
                // example, a request due 200 ms after nowMs gives a 200 ms halt. A pulse from
                // sendRequest or stop ends the wait early.
                long sleepTimeMs = earliestTransactionTime - nowMs;
                if (sleepTimeMs < 0)
                {
                    sleepTimeMs = 0;
                }

                // Lock.
                synchronized(_threadLock)
                {
                    // Halt the thread for sleepTimeMs, or until there is a new request to be sent.
                    _threadLock.halt((int)sleepTimeMs);
                }
            }
            
            thread.loopEnd();
        }
    }

    /// <summary>
    /// Attempts to send a STUN request.
    /// </summary>
    /// <param name="sendRequestArgs">The request to send.</param>
    /// <param name="exceptionHolder">Receives the exception, if any.</param>
    /// <returns>True if in progress or cancelled, False otherwise.</returns>
    private boolean tryDispatchStunRequest(ICESendRequestArgs sendRequestArgs, Holder<Exception> exceptionHolder)
    {
        try
        {
            // Raise event so that the sending can be cancelled.
            boolean cancel = !raiseSendRequestBeforeSend(sendRequestArgs);
            // A cancelled send returns true with no exception. The request stays in the map with
            // its attempt already counted, is offered again when next due, and times out as usual.
            if (cancel)
            {
                exceptionHolder.setValue(null);
                return true;
            }

            // A closed socket is reported as a failed dispatch, which the loop turns into failure
            // and complete for the request.
            if (getIsClosed())
            {
                exceptionHolder.setValue(new Exception("Socket closed."));
                return false;
            }

            // Assemble the buffer.
            byte[] dispatchBuffer = sendRequestArgs.getRequest().getBytes();
            TransportAddress address = sendRequestArgs.getAddress();

            Holder<byte[]> bufferHolder = new Holder<byte[]>(dispatchBuffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);

            // Each attempt serializes the request again and wraps it for the relay again, so a
            // relayed retransmission carries a newly built Send indication.
            preProcess(dispatchBuffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);

            dispatchBuffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            if (getSocket() != null)
            {
                // The request args travel as send state for sendRequestSuccess and
                // sendRequestFailure. A true return only means the send was started, not that it
                // arrived.
                UdpSendArgs sendArgs = new UdpSendArgs(dispatchBuffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>(){
                    public void invoke(UdpSendSuccessArgs args)
                    {
                        try 
                        {
                            sendRequestSuccess(args);
                        } catch (Exception ex) {
                        }
                    }
                });
                sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>(){
                    public void invoke(UdpSendFailureArgs args)
                    {
                        try 
                        {
                            sendRequestFailure(args);
                        } catch (Exception ex) {
                        }
                    }
                });
                getSocket().sendAsync(sendArgs);
            }
            else
            {
                UdpSendArgs sendArgs = new UdpSendArgs(dispatchBuffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>(){
                    public void invoke(UdpSendSuccessArgs args)
                    {
                        try 
                        {
                            sendRequestSuccess(args);
                        } catch (Exception ex) {
                        }
                    }
                });
                sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>(){
                    public void invoke(UdpSendFailureArgs args)
                    {
                        try 
                        {
                            sendRequestFailure(args);
                        } catch (Exception ex) {
                        }
                    }
                });
                getVirtualSocket().sendAsync(sendArgs);
            }

            exceptionHolder.setValue(null);
            return true;
        }
        catch (Exception ex)
        {
            // Synchronous exceptions from serializing, wrapping or starting the send become the
            // failure reason the loop reports.
            exceptionHolder.setValue(ex);
            return false;
        }
    }

    /**
     * Returns null when the response is acceptable, otherwise the exception to report through the
     * failure callback. Binding requests must get a binding response; other request types skip the
     * type check.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage stunMessage, TransportAddress remoteAddress)
    {
        // If the response is of the wrong type.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && !(stunMessage instanceof STUNBindingResponse))
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // If the transaction IDs do not match.
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            // Compares the IDs byte by byte over the request ID's length.
            if (sendRequestArgs.getRequest().getTransactionId()[i] != stunMessage.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        // Handle STUN errors.
        STUNException stunException = null;
        // An error response always yields an exception. With no error code attribute it is an
        // invalid-error-code exception; with a code that createException does not map, it is an
        // unknown-error-code exception that carries the code. Example: code 487 with no mapping
        // gives "Server responded with an unknown error code (487)."
        if (Global.equals(stunMessage.getMessageType(), STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errorAttribute = stunMessage.getErrorCode();
            if (errorAttribute == null)
            {
                stunException = new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
            else
            {
                stunException = STUNException.createException(errorAttribute.getCode(), stunMessage);
                if (stunException == null)
                {
                    String codeText = IntegerExtensions.toString(errorAttribute.getCode());
                    stunException = new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", codeText), errorAttribute.getCode());
                }
            }
            return stunException;
        }
        
        // Any other message that passed the type and ID checks counts as a success.
        return null;
    }
}
