/*
 * Runs ICE connectivity checks on a background thread: each pass of loop asks the
 * getWaitingCandidatePair callback for one pair, marks it InProgress and sends a STUN binding
 * request to its remote candidate. When the local candidate is relayed, a TURN permission is
 * created first. The pair travels with each request or permission call as a dynamic value under
 * _candidatePairKey, and the handlers below read it back and then unset it. Those handlers retry
 * some failed checks, mark pairs Failed or Succeeded, record valid and nominated pairs, and call
 * concludeProcessing after a nomination. Once stopped, an instance cannot be started again.
 */
package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;

/**
 * ICE check thread.
 * 
 */
class ICECheckThread {
    /**
     * Created only in start, so it stays null until the first successful start.
     */
    private ManagedThread _thread;
    /**
     * Key under which the candidate pair rides on request and permission args, so the asynchronous
     * handlers can find the pair their result belongs to.
     */
    private String _candidatePairKey = "fm.icelink.checkthread.candidatepair";
    /**
     * Polled once per loop pass; a null result only means there is nothing to check on that pass.
     */
    private EmptyFunction<ICECandidatePair> _getWaitingCandidatePair;
    /**
     * Invoked after a pair is nominated, from either role branch of sendRequestSuccess.
     */
    private EmptyAction _concludeProcessing;
    /**
     * Guards the check-and-set of _running and _stopped, so two concurrent start calls cannot both
     * create a thread.
     */
    private Object _runningLock = new Object();
    /**
     * Read without the lock by loop and sendRequestBeforeSend; volatile makes a stop visible to
     * them on their next read.
     */
    private volatile boolean _running = false;
    /**
     * Never reset once true, so a stopped instance stays stopped.
     */
    private volatile boolean _stopped = false;
    private ICEAgentRole _role;
    /**
     * Copied onto every new pair built in sendRequestSuccess.
     */
    private int _keepAliveInterval;

    /**
     * Gets a value that indicates whether the check thread is
     * running.
     * 
     */
    public boolean getIsRunning() {
        return _running;
    }

    /**
     * Instantiates a new instance of <c>ICECheckThread</c>.
     * 
     * @param role                      The role of the agent.
     * @param keepAliveInterval         The keep-alive interval assigned to valid pairs.
     * @param getWaitingCandidatePair   The callback that returns the next waiting candidate pair.
     * @param concludeProcessing        The <c>ConcludeProcessing</c> callback.
     * 
     */
    public ICECheckThread(ICEAgentRole role, int keepAliveInterval, EmptyFunction<ICECandidatePair> getWaitingCandidatePair, EmptyAction concludeProcessing) {
        _role = role;
        _keepAliveInterval = keepAliveInterval;
        _getWaitingCandidatePair = getWaitingCandidatePair;
        _concludeProcessing = concludeProcessing;
    }

    public void start() {
        synchronized (_runningLock) {
            // A second start, or any start after stop, returns here without creating another
            // thread.
            if (_stopped || _running) {
                return;
            }
            else {
                _running = true;
            }            
        }

        // Built after the lock is released; _running is already true, so any concurrent start has
        // already been turned away.
        _thread = new ManagedThread(new ICECheckThread$6(this, this));
        _thread.setIsBackground(true);
        _thread.start();        
    }

    public void stop() {
        synchronized (_runningLock) {
            // Only the flags change and the thread is not joined, so a pass already under way
            // finishes before loop sees _running as false.
            _stopped = true;
            _running = false;
        }
    }

    final void loop(ManagedThread thread) throws Exception {
        // Exits at the first check after stop, but checks already sent carry on asynchronously;
        // sendRequestBeforeSend cancels any send once _running is false.
        while (_running) {
            thread.loopBegin();

            // At most one pair is taken per pass.
            ICECandidatePair candidatePair = _getWaitingCandidatePair.invoke();
            if (candidatePair != null) {
                // Set before any request or permission call, because those complete later through
                // callbacks.
                candidatePair.setState(ICECandidatePairState.InProgress);

                // A relayed local candidate needs a TURN permission toward the remote candidate
                // before a check can pass through its server; createPermissionSuccess then starts
                // the check at attempt 0.
                if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
                    ICEUdpRelayedCandidate relayedCandidate = (ICEUdpRelayedCandidate)candidatePair.getLocalCandidate();
                
                    ICECreatePermissionArgs permArgs = new ICECreatePermissionArgs(candidatePair.getRemoteCandidate());
                    permArgs.setOnSuccess(new ICECheckThread$4(this, this));
                    permArgs.setOnFailure(new ICECheckThread$5(this, this));
                    // Lets the permission handlers recover the pair; they unset it right after
                    // reading it.
                    permArgs.setDynamicValue(_candidatePairKey, candidatePair);
                    relayedCandidate.createPermission(permArgs);
                }
                else {
                    // Non-relayed pairs are checked at once, starting at attempt 0.
                    checkCandidatePair(candidatePair, 0);
                }
            }

            // The 20 ms pause each pass means that, even with a steady supply of waiting pairs, at
            // most about 50 new checks start per second.
            ManagedThread.sleep(20);

            thread.loopEnd();                        
        }
    }

    /**
     * Sends one binding request for the pair; attempt is 0 for a first check and grows by one on
     * each retry from sendRequestFailure.
     */
    private void checkCandidatePair(ICECandidatePair candidatePair, int attempt) throws Exception {
        // Create STUN binding request with candidate pair.
        STUNBindingRequest request = candidatePair.createBindingRequest();

        // Relayed candidates send through their TURN server.
        TransportAddress serverAddress = null;
        if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
            serverAddress = ((ICEUdpRelayedCandidate)candidatePair.getLocalCandidate()).getServerAddress();
        }

        // Send STUN binding request to remote candidate address.
        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(
            request, 
            candidatePair.getRemoteCandidate()
        );
        // The attempt number and the cap of 7 go to the broker with the request;
        // sendRequestFailure reads the attempt back through getAttempt when it builds a retry.
        sendRequestArgs.setAttempt(attempt);
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setTurnRelay(serverAddress);
        // All three callbacks are set on the args before the request is handed to the broker.
        sendRequestArgs.setOnBeforeSend(new ICECheckThread$1(this, this));
        sendRequestArgs.setOnFailure(new ICECheckThread$2(this, this));
        sendRequestArgs.setOnSuccess(new ICECheckThread$3(this, this));
        sendRequestArgs.setDynamicValue(_candidatePairKey, candidatePair);
        // The local candidate must be an ICEUdpCandidate here, relayed or not, because its message
        // broker does the sending.
        ICEUdpCandidate candidate = (ICEUdpCandidate)candidatePair.getLocalCandidate();
        candidate.getMessageBroker().sendRequest(sendRequestArgs);
    }

    /**
     * Ends a relayed pair's check before any binding request is sent: the pair goes straight to
     * Failed, and the exception message is logged at warn level.
     */
    final void createPermissionFailure(ICECreatePermissionFailureArgs args) {
        ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
        // Unset right after reading, so the args no longer hold the pair.
        args.unsetDynamicValue(_candidatePairKey);

        if (Log.getIsWarnEnabled()) {
            Log.warnFormat("Check failed from {0} to {1} for {2} stream - could not create permission. {3}", new String[] {
                candidatePair.getLocalCandidate().toString(),
                candidatePair.getRemoteCandidate().toString(),
                candidatePair.getLocalCandidate().getSdpMediaType(),
                args.getException().getMessage()
            });
        }

        candidatePair.setState(ICECandidatePairState.Failed);
    }

    /**
     * Once the permission exists, the check proceeds like a non-relayed one; checkCandidatePair
     * still routes it through the TURN server address.
     */
    final void createPermissionSuccess(ICECreatePermissionSuccessArgs args) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
        args.unsetDynamicValue(_candidatePairKey);

        checkCandidatePair(candidatePair, 0);
    }

    /**
     * Cancels any send while the thread is not running, including retries of checks started before
     * stop; the pair is dropped from the args and keeps whatever state it had.
     */
    final void sendRequestBeforeSend(ICESendRequestBeforeSendArgs args) {
        if (!_running) {
            args.unsetDynamicValue(_candidatePairKey);
            args.setCancel(true);
        }
    }

    /**
     * Chooses between a retry and the Failed state; any exception that is not a STUNException
     * fails the pair at once.
     */
    final void sendRequestFailure(ICESendRequestFailureArgs args) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
        args.unsetDynamicValue(_candidatePairKey);
        boolean retry = false;

        if (args.getException() instanceof STUNException) {
            int exceptionCode = 0;

            // An error code with no dedicated exception class arrives as
            // STUNUnknownErrorCodeException carrying the raw code; for other exceptions the code
            // is looked up from the exception's class.
            if (args.getException() instanceof STUNUnknownErrorCodeException) {
                exceptionCode = ((STUNUnknownErrorCodeException)args.getException()).getErrorCode();
            }
            else {
                exceptionCode = STUNException.getCode(args.getException().getClass());
            }

            // Only these five codes lead to a retry; any other code marks the pair Failed.
            if (exceptionCode == 401 || exceptionCode == 430 || exceptionCode == 431 ||
                exceptionCode == 432 || exceptionCode == 500) {
                Log.debugFormat("Retrying check from {0} to {1} for {2} stream. {3}", new String[] {
                    candidatePair.getLocalCandidate().toString(),
                    candidatePair.getRemoteCandidate().toString(),
                    candidatePair.getLocalCandidate().getSdpMediaType(),
                    args.getException().getMessage()
                });

                // Resends with the next attempt number: for example, a 431 on attempt 2 sends
                // attempt 3. The cap of 7 is passed again with the resend, and the pair stays
                // InProgress meanwhile.
                checkCandidatePair(candidatePair, args.getAttempt() + 1);
                retry = true;
            }
        }

        if (!retry) {
            candidatePair.setState(ICECandidatePairState.Failed);
        }
    }

    /**
     * A check is accepted only if the response came from the remote candidate's exact address and
     * port, carries MESSAGE-INTEGRITY valid under the short-term key from the remote candidate's
     * password, and has an XOR-MAPPED-ADDRESS; any miss marks the pair Failed.
     */
    final void sendRequestSuccess(ICESendRequestSuccessArgs args) throws Exception {
        ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
        args.unsetDynamicValue(_candidatePairKey);

        if (args.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled()) {
            Log.warnFormat("{0} packets discarded from {1} to {2} for {3} stream.", new String[] {
                IntegerExtensions.toString(Integer.valueOf(args.getDiscardedPacketCount())),
                candidatePair.getRemoteCandidate().toString(),
                candidatePair.getLocalCandidate().toString(),
                candidatePair.getLocalCandidate().getSdpMediaType()
            });
        }

        // For example, a response from the right IP on port 5001, when the remote candidate uses
        // port 5000, fails the pair.
        if (!Global.equals(args.getRemoteAddress().getIPAddress(), candidatePair.getRemoteCandidate().getIPAddress()) ||
            args.getRemoteAddress().getPort() != candidatePair.getRemoteCandidate().getPort()) {
            candidatePair.setState(ICECandidatePairState.Failed);
        }
        else {
            STUNMessageIntegrityAttribute messageIntegrity = args.getResponse().getMessageIntegrity();
            if (messageIntegrity == null) {
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity not found.", new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType()});
                }

                candidatePair.setState(ICECandidatePairState.Failed);
            }
            else if (!messageIntegrity.isValid(STUN.createShortTermKey(candidatePair.getRemoteCandidate().getPassword()))) {
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity check failed.", new String[] {
                        candidatePair.getLocalCandidate().toString(),
                        candidatePair.getRemoteCandidate().toString(),
                        candidatePair.getLocalCandidate().getSdpMediaType()});
                }

                candidatePair.setState(ICECandidatePairState.Failed);
            }
            else {
                STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
                if (xorMappedAddress == null) {
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Check discarded from {0} to {1} for {2} stream. XOR-mapped address not found.", new String[] {
                            candidatePair.getLocalCandidate().toString(),
                            candidatePair.getRemoteCandidate().toString(),
                            candidatePair.getLocalCandidate().getSdpMediaType()});
                    }

                    candidatePair.setState(ICECandidatePairState.Failed);
                }
                else {
                    // The mapped address is the local address the peer saw; if no known local
                    // candidate has it, it is learned below as a peer-reflexive candidate.
                    ICECandidate newLocalCandidate = candidatePair.getLocalCandidate().getFindMatchingLocalCandidate().invoke(
                        xorMappedAddress.getIPAddress(), xorMappedAddress.getPort());

                    if (newLocalCandidate == null) {
                        // A private mapped address seen over a relay is not learned: the pair
                        // fails and the method returns before any new pair is made.
                        if (TransportAddress.isPrivate(xorMappedAddress.getIPAddress()) && args.getRelayed()) {
                            if (Log.getIsWarnEnabled()) {
                                Log.warnFormat("Check discarded from {0} to {1} for {2} stream. Potential " + 
                                    "peer-reflexive candidate had a private XOR-mapped IP address. " + 
                                    "(Is the TURN server on the same network as the remote client?)", new String[] {
                                    candidatePair.getLocalCandidate().toString(),
                                    candidatePair.getRemoteCandidate().toString(),
                                    candidatePair.getLocalCandidate().getSdpMediaType()});
                            }

                            candidatePair.setState(ICECandidatePairState.Failed);
                            return;
                        }

                        // The checked pair's local candidate serves as the base; the new candidate
                        // takes its component, media type, stream index and credentials.
                        ICEUdpCandidate base = (ICEUdpCandidate)candidatePair.getLocalCandidate();
                        ICEUdpPeerReflexiveCandidate newCandidate = new ICEUdpPeerReflexiveCandidate(
                            xorMappedAddress.getIPAddress(), 
                            xorMappedAddress.getPort(), 
                            base.getComponentId(),
                            base.getSdpMediaType(),
                            base.getMediaStreamIndex(),
                            base
                        );
                        newCandidate.setCname(base.getCname());
                        newCandidate.setUsername(base.getUsername());
                        newCandidate.setPassword(base.getPassword());
                        // Priority comes from the PRIORITY attribute of the request just sent, not
                        // from a type preference.
                        newCandidate.setPriority(args.getRequest().getPriority().getPriority());
                        newLocalCandidate = newCandidate;

                        // Raised before pairing, so listeners learn of the candidate before it
                        // appears in a valid pair.
                        candidatePair.getLocalCandidate().raiseLearnedCandidate(newLocalCandidate);

                        if (Log.getIsDebugEnabled()) {
                            Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", new String[] {
                                newCandidate.toString(), 
                                candidatePair.getLocalCandidate().getSdpMediaType()});
                        }
                    }

                    // Pair the matched or learned local candidate with the remote candidate.
                    ICECandidatePair newPair = new ICECandidatePair(
                        newLocalCandidate,
                        candidatePair.getRemoteCandidate()
                    );
                    newPair.setKeepAliveInterval(_keepAliveInterval);

                    // Use the existing matching pair if there is one, else the new pair.
                    ICECandidatePair existingPair = candidatePair.getLocalCandidate().getFindMatchingCandidatePair().invoke(newPair);
                    // A pair found by the lookup keeps its own priority and interval; only a newly
                    // built pair gets a priority computed from the agent's role.
                    if (existingPair == null) {                        
                        newPair.assignPriority(_role);
                        existingPair = newPair;
                    }

                    // The valid pair can differ from the checked pair; the checked pair records it
                    // through setValidPair and then moves to Succeeded.
                    existingPair.setValid(true);
                    candidatePair.getLocalCandidate().getOnValidPairFound().invoke(existingPair);
                    candidatePair.setValidPair(existingPair);
                    candidatePair.setState(ICECandidatePairState.Succeeded);

                    // A controlling agent nominates when its own request carried USE-CANDIDATE,
                    // and a controlled agent when a USE-CANDIDATE was received for the checked
                    // pair. Either way, concludeProcessing runs after the nomination, and an agent
                    // with neither role never nominates.
                    if (Global.equals(_role, ICEAgentRole.Controlling)) {
                        if (args.getRequest().getUseCandidate() != null) {
                            existingPair.setNominated(true);
                            existingPair.getLocalCandidate().getOnNominatedPairFound().invoke();
                            _concludeProcessing.invoke();
                        }
                    }
                    else if (Global.equals(_role, ICEAgentRole.Controlled)) {
                        if (candidatePair.getUseCandidateReceived()) {
                            existingPair.setNominated(true);
                            existingPair.getLocalCandidate().getOnNominatedPairFound().invoke();
                            _concludeProcessing.invoke();
                        }
                    }
                }
            }
        }
    }
}
