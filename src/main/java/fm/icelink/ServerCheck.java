/*
 * Checks whether a STUN/TURN server answers by binding one UDP socket per local IP address and
 * sending each a request: an allocate request when both relay username and password are set,
 * otherwise a binding request. Each socket gets its own TimeoutTimer, and a socket's check ends on
 * whichever comes first: a timeout, or a send failure, receive failure or parsed response that
 * wins timer.stop(). Control runs from check through sendAsync, checkSendSuccess and receiveAsync
 * into checkReceiveSuccess or checkReceiveFailure, and 401 or 437 allocate replies loop back
 * through sendAllocateRequest. shouldRaise counts ended sockets under a lock, so only the first
 * success is reported and failure is reported only once every socket has ended without success.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.Randomizer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;

/**
 * Neither the count nor the success flag is ever reset, so a second call to check on the same
 * instance starts with whatever success flag the first run left.
 */
public class ServerCheck {

    /**
     * Set only by the constructor, which rejects null, so every method dereferences it without
     * checking.
     */
    private CheckServerArgs _checkArgs = null;

    /**
     * Number of sockets whose check has not yet ended; set in check before any send and
     * decremented once per ended socket in shouldRaise.
     */
    private int _checkCount = 0;

    /**
     * Guards _checkCount and _checkSuccess so that the decrement and the test in shouldRaise
     * happen as one step across callbacks from different sockets and timers.
     */
    private Object _checkCountLock = new Object();

    /**
     * Becomes true at the first successful socket and is never cleared, after which shouldRaise
     * returns false for every later socket.
     */
    private boolean _checkSuccess = false;

    /**
     * Returns once the requests have been dispatched; results arrive later through the OnSuccess
     * and OnFailure callbacks of the check args.
     */
    public void check() {
        try {
            // The same IPv6 flag decides which socket family getSocket creates, so addresses and
            // sockets match.
            String[] ipAddresses = LocalNetwork.getIPAddresses(_checkArgs.getIpv6());
            // These setup errors reach raiseFailure directly through the outer catch, without
            // touching the count.
            if (ArrayExtensions.getLength(ipAddresses) == 0) {
                throw new Exception("Could not retrieve local device IP addresses.");
            }

            ArrayList<UdpSocket> sockets = new ArrayList<UdpSocket>();
            for (String ipAddress : ipAddresses) {
                // getSocket returns null when no port can be bound on that address, so the address
                // is skipped rather than failing the whole check.
                UdpSocket socket = getSocket(ipAddress);
                if (socket != null) {
                    sockets.add(socket);
                }
            }
            if (ArrayListExtensions.getCount(sockets) == 0) {
                throw new Exception("Could not bind any local sockets.");
            }

            // The count is set before the first send so that an early failure cannot drop it to
            // zero while other sockets are still pending; with 3 sockets, the first two failures
            // leave 2 and then 1, and only the third raises failure.
            _checkCount = ArrayListExtensions.getCount(sockets);

            for (UdpSocket socket : sockets) {

                // The socket is the timer's state so the timeout callback knows which socket to
                // close; the timer itself is then passed as state to the send so that later
                // callbacks can stop it.
                final TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {
                    @Override
                    public void invoke(Object state) {
                        try {
                            checkTimeoutCallback(state);

                        } catch (Exception ex) {
                            Log.error("An unhandled exception occurred.", ex);
                        }
                    }
                }, socket);
                // Started before sending, so one timeout covers the send, the receive and any
                // allocate retries, which all reuse this timer.
                timer.start(_checkArgs.getTimeout());

                Log.debugFormat("Sending request to {0}:{1} from {2}:{3}...", new String[] {
                    _checkArgs.getServerIPAddress(),
                    IntegerExtensions.toString(_checkArgs.getServerPort()),
                    socket.getLocalIPAddress(),
                    IntegerExtensions.toString(socket.getLocalPort())
                });

                try {
                    // The first allocate carries no nonce and therefore no message integrity; the
                    // server's 401 reply supplies the nonce for the authenticated retry.
                    if (_checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null) {
                        sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), timer);
                    } else {
                        STUNBindingRequest request = new STUNBindingRequest();
                        UdpSendArgs sendArgs = new UdpSendArgs(request.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timer);
                        sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
                            @Override
                            public void invoke(UdpSendFailureArgs sendArgs) {
                                try {
                                    checkSendFailure(sendArgs);

                                } catch (Exception ex) {
                                    Log.error("An unhandled exception occurred.", ex);
                                }
                            }
                        });
                        sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
                            @Override
                            public void invoke(UdpSendSuccessArgs sendArgs) {
                                try {
                                    checkSendSuccess(sendArgs);

                                } catch (Exception ex) {
                                    Log.error("An unhandled exception occurred.", ex);
                                }
                            }
                        });
                        socket.sendAsync(sendArgs);
                    }

                } catch (Exception ex) {

                    // Only the caller that stops the timer counts this socket as finished and closes
                    // it; if the timer already fired, the timeout path has counted and closed it.
                    if (timer.stop()) {
                        socket.close();
                        if (shouldRaise(false)) {
                            raiseFailure(ex);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            raiseFailure(ex);
        }
    }

    /**
     * Ends this socket's check as a failure, but only when this path is the one that stops the
     * timer.
     */
    final void checkReceiveFailure(UdpReceiveFailureArgs receiveArgs) {
        // The state is the timer because checkSendSuccess copies the send's state into the receive
        // args.
        TimeoutTimer timer = (TimeoutTimer)receiveArgs.getState();
        UdpSocket socket = receiveArgs.getSocket();

        Log.debugFormat("Could not receive response from {0}:{1} via {2}:{3}. {4}", new String[] {
            _checkArgs.getServerIPAddress(),
            IntegerExtensions.toString(_checkArgs.getServerPort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort()),
            receiveArgs.getException().getMessage()
        });

        if (timer.stop()) {
            socket.close();
            if (shouldRaise(false)) {
                raiseFailure(receiveArgs.getException());
            }
        }
    }

    /**
     * Parses the reply and picks one of three outcomes: resend with credentials on 401, resend
     * from a new socket on 437, or read the public address.
     */
    final void checkReceiveSuccess(UdpReceiveSuccessArgs receiveArgs) {
        TimeoutTimer timer = (TimeoutTimer)receiveArgs.getState();
        UdpSocket socket = receiveArgs.getSocket();

        Log.debugFormat("Received response from {0}:{1} via {2}:{3}.", new String[] {
            receiveArgs.getRemoteIPAddress(),
            IntegerExtensions.toString(receiveArgs.getRemotePort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort())
        });

        try {
            STUNMessage receivedMessage = STUNMessage.parseBytes(receiveArgs.getBuffer());

            if (receivedMessage == null) {
                throw new Exception("Could not parse server response.");
            }

            STUNErrorCodeAttribute errorCodeAttr = receivedMessage.getErrorCode();
            // When credentials are set, a 401 is the server's challenge. The allocate is resent
            // with the nonce and realm from the reply, which also makes sendAllocateRequest add
            // message integrity. The timer keeps running and the count is untouched, so this
            // socket stays pending.
            if (errorCodeAttr != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCodeAttr.getCode() == 401) {
                STUNNonceAttribute nonceAttr = receivedMessage.getNonce();
                if (nonceAttr == null) {
                    throw new Exception("Server response did not contain nonce.");
                }

                STUNRealmAttribute realmAttr = receivedMessage.getRealm();
                if (realmAttr == null) {
                    throw new Exception("Server response did not contain realm.");
                }

                sendAllocateRequest(socket, nonceAttr.getValue(), realmAttr.getValue(), timer);
            } else if (errorCodeAttr != null && _checkArgs.getRelayUsername() != null && _checkArgs.getRelayPassword() != null && errorCodeAttr.getCode() == 437) {
                // On a 437 error the request is sent again from a newly bound socket on the same
                // local address, and the old one is closed. getSocket may return null when no port
                // can be bound, and the exception that follows is treated as a failed check.
                socket = getSocket(socket.getLocalIPAddress());
                receiveArgs.getSocket().close();
                // The new exchange restarts without a nonce, exactly like the first allocate sent
                // from check.
                sendAllocateRequest(socket, null, _checkArgs.getRelayRealm(), timer);
            } else {
                String publicIPAddress = null;
                int publicPort = 0;

                // XOR-MAPPED-ADDRESS is preferred, and MAPPED-ADDRESS is used only when it is
                // absent.
                STUNXorMappedAddressAttribute xorMappedAddressAttr = receivedMessage.getXorMappedAddress();
                if (xorMappedAddressAttr != null) {
                    publicIPAddress = xorMappedAddressAttr.getIPAddress();
                    publicPort = xorMappedAddressAttr.getPort();

                } else {
                    STUNMappedAddressAttribute mappedAddressAttr = receivedMessage.getMappedAddress();
                    if (mappedAddressAttr != null) {
                        publicIPAddress = mappedAddressAttr.getIPAddress();
                        publicPort = mappedAddressAttr.getPort();
                    } else {
                        throw new Exception("Server response did not contain public IP address.");
                    }
                }

                // If the timer has already fired, the timeout path has already counted this
                // socket, so the result is dropped.
                if (timer.stop()) {
                    socket.close();
                    // Only the first socket to succeed gets true here, so at most one success
                    // callback is raised.
                    if (shouldRaise(true)) {
                        raiseSuccess(publicIPAddress, publicPort);
                    }
                }
            }

        } catch (Exception ex) {

            // Parsing errors and missing attributes end this socket's check as a failure, under
            // the same timer and count rules; socket is null when a 437 retry could bind none.
            if (timer.stop()) {
                if (socket != null) {
                    socket.close();
                }
                if (shouldRaise(false)) {
                    raiseFailure(ex);
                }
            }
        }
    }

    /**
     * Same end-of-check rules as a receive failure: only the path that stops the timer closes the
     * socket and counts it.
     */
    final void checkSendFailure(UdpSendFailureArgs sendArgs) {
        TimeoutTimer timer = (TimeoutTimer)sendArgs.getState();
        UdpSocket socket = sendArgs.getSocket();

        Log.debugFormat("Could not send request to {0}:{1} from {2}:{3}. {4}", new String[] {
            _checkArgs.getServerIPAddress(),
            IntegerExtensions.toString(_checkArgs.getServerPort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort()),
            sendArgs.getException().getMessage()
        });

        if (timer.stop()) {
            socket.close();
            if (shouldRaise(false)) {
                raiseFailure(sendArgs.getException());
            }
        }
    }

    /**
     * The request is out, so a receive is started on the same socket with the same timer as state.
     */
    final void checkSendSuccess(UdpSendSuccessArgs sendArgs) {
        UdpSocket socket = sendArgs.getSocket();

        Log.debugFormat("Sent request to {0}:{1} from {2}:{3}.", new String[] {
            _checkArgs.getServerIPAddress(),
            IntegerExtensions.toString(_checkArgs.getServerPort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort())
        });

        Log.debugFormat("Receiving response from {0}:{1} via {2}:{3}...", new String[] {
            _checkArgs.getServerIPAddress(),
            IntegerExtensions.toString(_checkArgs.getServerPort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort())
        });
        // Carrying the send's state forward lets the receive handlers cast it back to the timer.
        UdpReceiveArgs receiveArgs = new UdpReceiveArgs(sendArgs.getState());
        receiveArgs.setOnFailure(new SingleAction<UdpReceiveFailureArgs>() {
            @Override
            public void invoke(UdpReceiveFailureArgs receiveArgs) {
                try {
                    checkReceiveFailure(receiveArgs);

                } catch (Exception ex) {
                    Log.error("An unhandled exception occurred.", ex);
                }
            }
        });
        receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() {
            @Override
            public void invoke(UdpReceiveSuccessArgs receiveArgs) {
                try {
                    checkReceiveSuccess(receiveArgs);

                } catch (Exception ex) {
                    Log.error("An unhandled exception occurred.", ex);
                }
            }
        });

        Holder<UdpReceiveSuccessArgs> receiveSuccessArgsHolder = new Holder<UdpReceiveSuccessArgs>(null);
        Holder<UdpReceiveFailureArgs> receiveFailureArgsHolder = new Holder<UdpReceiveFailureArgs>(null);
        Holder<UdpReceiveCompleteArgs> receiveCompleteArgsHolder = new Holder<UdpReceiveCompleteArgs>(null);
        // When this returns true, the result is taken from the holders and dispatched here
        // directly; otherwise nothing more is done here, which leaves the result to the callbacks
        // set above.
        boolean succeeded = sendArgs.getSocket().receiveAsync(receiveArgs, receiveSuccessArgsHolder, receiveFailureArgsHolder, receiveCompleteArgsHolder);

        UdpReceiveSuccessArgs receiveSuccessArgs = receiveSuccessArgsHolder.getValue();
        UdpReceiveFailureArgs receiveFailureArgs = receiveFailureArgsHolder.getValue();
        UdpReceiveCompleteArgs receiveCompleteArgs = receiveCompleteArgsHolder.getValue();

        if (succeeded) {
            // A filled failure holder selects the failure path; otherwise the success holder is
            // read as the result.
            if (receiveFailureArgs != null) {
                checkReceiveFailure(receiveFailureArgs);
            } else {
                checkReceiveSuccess(receiveSuccessArgs);
            }
        }
    }

    /**
     * Runs when a socket's timer expires, so no other path has stopped that timer; the socket is
     * closed, which ends its pending receive, and counted here as a failed check.
     */
    final void checkTimeoutCallback(Object state) {
        // The state is the socket that check handed to the TimeoutTimer constructor.
        UdpSocket socket = (UdpSocket)state;

        Log.debugFormat("Check to {0}:{1} from {2}:{3} timed out.", new String[] {
            _checkArgs.getServerIPAddress(),
            IntegerExtensions.toString(_checkArgs.getServerPort()),
            socket.getLocalIPAddress(),
            IntegerExtensions.toString(socket.getLocalPort())
        });

        socket.close();
        if (shouldRaise(false)) {
            raiseFailure(new Exception("Check timed out."));
        }
    }

    /**
     * Starts at a random port drawn from the range set by startPort and endPort, scans upward to
     * 65535, then wraps to 1024 and scans up to just below the start. Each port from 1024 to 65535
     * is therefore tried at most once; with a start of 60000, ports 60000 to 65535 are tried first
     * and then 1024 to 59999. The same socket object is reused for every bind attempt.
     */
    private UdpSocket getSocket(final String ipAddress) {
        int startPort = 1024;
        int endPort = 65536;
        Randomizer randomizer = new Randomizer();
        int midPort = randomizer.next(startPort, endPort);
        int port;
        UdpSocket socket = new UdpSocket(_checkArgs.getIpv6());
        // A bind exception and a port reported as in use both move on to the next port.
        for (port = midPort; port < endPort; port++) {
            try {
                BooleanHolder portInUse = new BooleanHolder(false);
                socket.bind(ipAddress, port, portInUse);
                if (!portInUse.getValue()) {
                    return socket;
                }
            } catch (Exception ex) {
            }
        }

        for (port = startPort; port < midPort; port++) {
            try {
                BooleanHolder portInUse = new BooleanHolder(false);
                socket.bind(ipAddress, port, portInUse);
                if (!portInUse.getValue()) {
                    return socket;
                }
            } catch (Exception ex) {
            }
        }

        // Every port failed on this address; check skips it, while the 437 retry path ends in a
        // failure.
        return null;
    }

    /**
     * Copies each setting of the check args plus the exception into the failure args; does nothing
     * when no failure callback is set.
     */
    private void raiseFailure(Exception exception) {
        SingleAction<CheckServerFailureArgs> failureCallback = _checkArgs.getOnFailure();

        if (failureCallback != null) {
            CheckServerFailureArgs failureArgs = new CheckServerFailureArgs();
            failureArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
            failureArgs.setServerPort(_checkArgs.getServerPort());
            failureArgs.setRelayUsername(_checkArgs.getRelayUsername());
            failureArgs.setRelayPassword(_checkArgs.getRelayPassword());
            failureArgs.setRelayRealm(_checkArgs.getRelayRealm());
            failureArgs.setTimeout(_checkArgs.getTimeout());
            failureArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
            failureArgs.setException(exception);

            failureCallback.invoke(failureArgs);
        }
    }

    /**
     * Copies the check settings plus the discovered public address and port into the success args;
     * does nothing when no success callback is set.
     */
    private void raiseSuccess(String publicIPAddress, int publicPort) {
        SingleAction<CheckServerSuccessArgs> successCallback = _checkArgs.getOnSuccess();

        if (successCallback != null) {
            CheckServerSuccessArgs successArgs = new CheckServerSuccessArgs();
            successArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
            successArgs.setServerPort(_checkArgs.getServerPort());
            successArgs.setRelayUsername(_checkArgs.getRelayUsername());
            successArgs.setRelayPassword(_checkArgs.getRelayPassword());
            successArgs.setRelayRealm(_checkArgs.getRelayRealm());
            successArgs.setTimeout(_checkArgs.getTimeout());
            successArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
            successArgs.setPublicIPAddress(publicIPAddress);
            successArgs.setPublicPort(publicPort);

            successCallback.invoke(successArgs);
        }
    }

    /**
     * Builds a TURN allocate request for UDP transport with even-port set to false, always
     * including the username. Realm and nonce are added only when non-empty, and message integrity
     * only when both are present, so the first attempt goes out unauthenticated. Replies return
     * through checkSendSuccess and checkReceiveSuccess exactly as for binding requests.
     */
    private void sendAllocateRequest(UdpSocket socket, String nonce, String realm, TimeoutTimer timer)
            throws Exception {
        boolean addRealm = false;
        boolean addNonce = false;

        STUNAllocateRequest request = new STUNAllocateRequest();
        request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
        request.setEvenPort(new STUNEvenPortAttribute(false));
        request.setUsername(new STUNUsernameAttribute(_checkArgs.getRelayUsername()));
        if (StringExtensions.isNullOrEmpty(realm) == false) {
            request.setRealm(new STUNRealmAttribute(realm));
            addRealm = true;
        }
        if (StringExtensions.isNullOrEmpty(nonce) == false) {
            request.setNonce(new STUNNonceAttribute(nonce));
            addNonce = true;
        }
        if (addRealm && addNonce) {
            // The long-term key is derived from username, realm and password, so a changed realm
            // in a 401 reply produces a different key.
            byte[] longTermKey = STUN.createLongTermKey(_checkArgs.getRelayUsername(), realm, _checkArgs.getRelayPassword());
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKey));
        }

        // Passing the same timer as state keeps every retry under the one timeout started in
        // check.
        UdpSendArgs sendArgs = new UdpSendArgs(request.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), timer);
        sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>() {
            @Override
            public void invoke(UdpSendFailureArgs sendArgs) {
                try {
                    checkSendFailure(sendArgs);

                } catch (Exception ex) {
                    Log.error("An unhandled exception occurred.", ex);
                }
            }
        });
        sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() {
            @Override
            public void invoke(UdpSendSuccessArgs sendArgs) {
                try {
                    checkSendSuccess(sendArgs);

                } catch (Exception ex) {
                    Log.error("An unhandled exception occurred.", ex);
                }
            }
        });
        socket.sendAsync(sendArgs);
    }

    public ServerCheck(CheckServerArgs checkArgs) throws Exception {
        if (checkArgs == null) {
            throw new Exception("checkArgs cannot be null.");
        }
        _checkArgs = checkArgs;
    }

    /**
     * Decrements the count on every call. It returns true for the first success, and for a failure
     * only when the count has reached zero with no success yet. With 2 sockets, a failure and then
     * a success give false and then true; a success and then a failure give true and then false,
     * because the success flag is already set.
     */
    private boolean shouldRaise(boolean success) {
        boolean retVal = false;
        synchronized (_checkCountLock) {
            _checkCount--;
            if (!_checkSuccess) {
                if (success) {
                    _checkSuccess = true;
                    retVal = true;
                } else {
                    if (_checkCount <= 0) {
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }

}
