/*
 * Models one pairing of a local and a remote ICE candidate. It keeps the pair's check flags, works
 * out the pair priority, and builds STUN binding requests signed with the remote candidate's
 * credentials. startKeepAlive starts a background thread that runs keepAliveLoop. Each pass sends
 * a binding request through the local candidate's message broker. When the local candidate is
 * relayed, every few passes it also refreshes the TURN allocation and permission, and the results
 * come back into this pair's callbacks. stopKeepAlive and the loop share the active and stopped
 * flags under _keepAliveLock, and once stopped the pair can never start keep-alives again.
 */
package fm.icelink;

class ICECandidatePair {
	
	/* Fields */
	private static byte _peerReflexiveTypePreference = (byte)110;
	/**
	 * notifyDataSent clears this and each loop pass sets it back to true. It only decides whether
	 * the loop writes its debug line; the request is sent either way.
	 */
	private volatile boolean _needsKeepAlive = true;
	/**
	 * Guards starting and stopping the keep-alive thread. It is also the condition the loop halts
	 * on, so a pulse from stopKeepAlive cuts the wait short.
	 */
	private fm.ManagedCondition _keepAliveLock;
	private boolean _nominated;
	private fm.icelink.ICECandidate _localCandidate;
	private fm.icelink.ICECandidate _remoteCandidate;
	private fm.icelink.ICECandidatePairState _state;
	private boolean _useCandidateReceived;
	private boolean _valid;
	private fm.icelink.ICECandidatePair _validPair;
	private long _priority;
	/**
	 * Set only in the loop's innermost finally and never reset; stopKeepAlive polls it.
	 */
	private volatile boolean _keepAliveThreadExited;
	private volatile boolean _keepAliveActive;
	/**
	 * Once true, startKeepAlive refuses for good. Both stopKeepAlive and the loop's exit path set
	 * it.
	 */
	private volatile boolean _keepAliveStopped;
	private fm.ManagedThread _keepAliveThread;
	private int _keepAliveInterval;
	/**
	 * Number of loop passes between TURN refresh checks; startKeepAlive sets it to 15.
	 */
	private int _refreshEvery;
	/**
	 * Zero until a permission succeeds, so the first refresh check always finds the permission
	 * expiring.
	 */
	private long _permissionExpiresTimestamp;
	/**
	 * Callback passed in by stopKeepAlive and picked up by the loop when it exits.
	 */
	private fm.CallbackState _stopKeepAliveCallbackState;
	
	public ICECandidatePair(final fm.icelink.ICECandidate localCandidate, final fm.icelink.ICECandidate remoteCandidate) {
		_keepAliveLock = new fm.ManagedCondition();
		setLocalCandidate(localCandidate);
		setRemoteCandidate(remoteCandidate);
	}
	
	public boolean getNominated() {
		return _nominated;
	}
	public void setNominated(final boolean nominated) {
		_nominated = nominated;
	}
	
	public fm.icelink.ICECandidate getLocalCandidate() {
		return _localCandidate;
	}
	private void setLocalCandidate(final fm.icelink.ICECandidate localCandidate) {
		_localCandidate = localCandidate;
	}
	
	public fm.icelink.ICECandidate getRemoteCandidate() {
		return _remoteCandidate;
	}
	private void setRemoteCandidate(final fm.icelink.ICECandidate remoteCandidate) {
		_remoteCandidate = remoteCandidate;
	}
	
	public fm.icelink.ICECandidatePairState getState() {
		return _state;
	}
	public void setState(final fm.icelink.ICECandidatePairState state) {
		_state = state;
	}
	
	public boolean getUseCandidateReceived() {
		return _useCandidateReceived;
	}
	public void setUseCandidateReceived(final boolean useCandidateReceived) {
		_useCandidateReceived = useCandidateReceived;
	}
	
	public boolean getValid() {
		return _valid;
	}
	public void setValid(final boolean valid) {
		_valid = valid;
	}
	
	public fm.icelink.ICECandidatePair getValidPair() {
		return _validPair;
	}
	public void setValidPair(final fm.icelink.ICECandidatePair validPair) {
		_validPair = validPair;
	}
	
	public long getPriority() {
		return _priority;
	}
	public void setPriority(final long priority) {
		_priority = priority;
	}
	
	public int getKeepAliveInterval() {
		return _keepAliveInterval;
	}
	public void setKeepAliveInterval(final int keepAliveInterval) {
		_keepAliveInterval = keepAliveInterval;
	}
	
	/**
	 * Returns null when either remote credential is missing. The local candidate must be an
	 * ICEUdpCandidate, because the priority comes from its message broker through a cast.
	 */
	public fm.icelink.STUNBindingRequest createBindingRequest() throws Exception {
		fm.icelink.STUNBindingRequest bindingRequest = null;
		if (getRemoteCandidate().getUsername() != null && getRemoteCandidate().getPassword() != null) {
			bindingRequest = new fm.icelink.STUNBindingRequest();
			// Username attribute is the remote username, a colon, then the local username.
			bindingRequest.setUsername(new fm.icelink.STUNUsernameAttribute(fm.StringExtensions.format("{0}:{1}", getRemoteCandidate().getUsername(), getLocalCandidate().getUsername())));
			// The controlling side sends ICE-CONTROLLING and USE-CANDIDATE on every request, while
			// the controlled side sends only ICE-CONTROLLED. Both carry the local tie-breaker.
			if (fm.Global.equals(getLocalCandidate().getRole(), fm.icelink.ICEAgentRole.Controlling)) {
				bindingRequest.setIceControlling(new fm.icelink.STUNIceControllingAttribute(getLocalCandidate().getTieBreaker()));
				bindingRequest.setUseCandidate(new fm.icelink.STUNUseCandidateAttribute());
			}
			else {
				bindingRequest.setIceControlled(new fm.icelink.STUNIceControlledAttribute(getLocalCandidate().getTieBreaker()));
			}
			bindingRequest.setPriority(new fm.icelink.STUNPriorityAttribute(fm.icelink.ICECandidate.calculatePriority(_peerReflexiveTypePreference, ((fm.icelink.ICEUdpCandidate)getLocalCandidate()).getMessageBroker().getLocalPreference() , getLocalCandidate().getComponentId())));
			// The integrity key comes only from the remote password.
			bindingRequest.setMessageIntegrity(new fm.icelink.STUNMessageIntegrityAttribute(fm.icelink.STUN.createShortTermKey(getRemoteCandidate().getPassword())));
			bindingRequest.setFingerprint(new fm.icelink.STUNFingerprintAttribute());
		}
		else {
			// The warning names which credential was missing.
			if (getRemoteCandidate().getUsername() == null && getRemoteCandidate().getPassword() == null) {
				fm.Log.warn("Could not create binding request. Remote candidate username and password were null.");
			}
			else if (getRemoteCandidate().getUsername() == null) {
				fm.Log.warn("Could not create binding request. Remote candidate username was null.");
			}
			else {
				fm.Log.warn("Could not create binding request. Remote candidate password was null.");
			}
		}
		return bindingRequest;
	}
	
	/**
	 * G is the controlling agent's candidate priority and D the controlled one's, so both agents
	 * compute the same value for the same pair.
	 */
	public void assignPriority(final fm.icelink.ICEAgentRole agentRole) {
		long g;
		long d;
		if (fm.Global.equals(agentRole, fm.icelink.ICEAgentRole.Controlling)) {
			g = getLocalCandidate().getPriority();
			d = getRemoteCandidate().getPriority();
		}
		else {
			g = getRemoteCandidate().getPriority();
			d = getLocalCandidate().getPriority();
		}
		// Example: g=5, d=3 gives 4294967296*3 + 2*5 + 1 = 12884901899; swapping them to g=3, d=5
		// drops the last term and gives 12884901898.
		long priority = 4294967296L * fm.MathAssistant.min(g, d) + 2L * fm.MathAssistant.max(g, d) + (long)(g > d ? 1 : 0);
		setPriority(priority);
	}
	
	/**
	 * Returns false without starting anything if the pair was ever stopped, is already running, or
	 * the local candidate disables the keep-alive thread.
	 */
	public boolean startKeepAlive() {
		boolean result = true;
		
		synchronized (_keepAliveLock) {
			if (_keepAliveStopped || _keepAliveActive || getLocalCandidate().getDisableKeepAliveThread()) {
				result = false;
			}
			else {
				// Per-run state is reset here, under the lock, before the thread can read it.
				_keepAliveActive = true;
				_needsKeepAlive = true;
				_refreshEvery = 15;
				_permissionExpiresTimestamp = 0L;
				_stopKeepAliveCallbackState = null;
				
				_keepAliveThread = new fm.ManagedThread(new fm.ManagedThreadStart(this) {
					public void invoke(fm.ManagedThread caller) throws Exception {
						keepAliveLoop(caller);
					}
				});
				_keepAliveThread.setIsBackground(true);
				_keepAliveThread.start();
			}
		}
		
		return result;
	}
	
	final void keepAliveLoop(fm.ManagedThread caller) throws Exception {
		// Checked once; the relayed branches below depend on it for the whole run.
		boolean isRelayed = getLocalCandidate() instanceof fm.icelink.ICEUdpRelayedCandidate;
		
		try {
		int refreshCount = 0;
		while (_keepAliveActive) {
			caller.loopBegin();
			
			// Rebuilt on every pass, so the request reflects the current role and credentials; it
			// can be null if credentials are missing.
			fm.icelink.STUNBindingRequest bindingRequest = createBindingRequest();
			
			if (_needsKeepAlive) {
				fm.Log.debugFormat("Keeping {0} alive for {1} stream.", new String[] { toString(), getLocalCandidate().getSdpMediaType() });
			}
			
			TransportAddress turnRelay = null;
			if (isRelayed) {
				turnRelay = ((fm.icelink.ICEUdpRelayedCandidate)getLocalCandidate()).getServerAddress();
			}
			
			fm.icelink.ICESendRequestArgs sendRequestArgs = new fm.icelink.ICESendRequestArgs(bindingRequest, getRemoteCandidate());
			sendRequestArgs.setTurnRelay(turnRelay);
			sendRequestArgs.setMaxAttempts(3);
			
			// LOGIC FOR UDP
			((fm.icelink.ICEUdpCandidate)getLocalCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
			
			// LOGIC FOR TURN
			if (isRelayed) {
				// The count climbs only for relayed candidates, so the refresh and permission
				// checks run on every 15th pass.
				refreshCount++;		
				if (refreshCount == _refreshEvery) {
					fm.icelink.ICEUdpRelayedCandidate relayedCandidate = (fm.icelink.ICEUdpRelayedCandidate)getLocalCandidate();
					
					// REFRESH ALLOCATION
					if (relayedCandidate.needsRefresh()) {
						if (fm.Log.getIsDebugEnabled()) {
							fm.Log.debugFormat("Refreshing {0} for stream {1}...", new String[] { getLocalCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex()) });
						}
						
						fm.icelink.ICERefreshArgs refreshArgs = new fm.icelink.ICERefreshArgs();
						// The pair is passed as callback state and read back through
						// getCallbackArgs, so each anonymous handler calls into this pair.
						refreshArgs.setOnFailure(new fm.CallbackState<fm.icelink.ICERefreshFailureArgs>(this) {
							public void onExecute(fm.icelink.ICERefreshFailureArgs failureArgs) {
								@SuppressWarnings("unchecked")
								fm.icelink.ICECandidatePair self = (fm.icelink.ICECandidatePair)this.getCallbackArgs();
								self.refreshFailure(failureArgs);
							}
						});
						refreshArgs.setOnSuccess(new fm.CallbackState<fm.icelink.ICERefreshSuccessArgs>(this) {
							public void onExecute(fm.icelink.ICERefreshSuccessArgs successArgs) {
								@SuppressWarnings("unchecked")
								fm.icelink.ICECandidatePair self = (fm.icelink.ICECandidatePair)this.getCallbackArgs();
								self.refreshSuccess(successArgs);
							}
						});
						relayedCandidate.refresh(refreshArgs);
					}
					
					// REFRESH PERMISSION
					if (permissionIsExpiring()) {
						if (fm.Log.getIsDebugEnabled()) {
							fm.Log.debugFormat("Extending {0} | {1} permission for stream {2}...", new String[] { getLocalCandidate().toString(), getRemoteCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex()) });
						}
						
						fm.icelink.ICECreatePermissionArgs permissionArgs = new fm.icelink.ICECreatePermissionArgs(getRemoteCandidate());
						permissionArgs.setOnFailure(new fm.CallbackState<fm.icelink.ICECreatePermissionFailureArgs>(this) {
							public void onExecute(fm.icelink.ICECreatePermissionFailureArgs failureArgs) {
								@SuppressWarnings("unchecked")
								fm.icelink.ICECandidatePair self = (fm.icelink.ICECandidatePair)this.getCallbackArgs();
								self.createPermissionFailure(failureArgs);
							}
						});
						permissionArgs.setOnSuccess(new fm.CallbackState<fm.icelink.ICECreatePermissionSuccessArgs>(this) {
							public void onExecute(fm.icelink.ICECreatePermissionSuccessArgs successArgs) {
								@SuppressWarnings("unchecked")
								fm.icelink.ICECandidatePair self = (fm.icelink.ICECandidatePair)this.getCallbackArgs();
								self.createPermissionSuccess(successArgs);
							}
						});
						relayedCandidate.createPermission(permissionArgs);
					}
					
					// Reset after both checks, whether or not either request was made.
					refreshCount = 0;
				}
			}

			// Re-armed so that data sent during the coming wait suppresses only the next debug
			// line.
			_needsKeepAlive = true;
			
			synchronized (_keepAliveLock) {
				// ensure our THREAD_INTERVAL_MIN is honoured as a minimum wait time
				if (_keepAliveActive) {
					// Example: an interval of 0 or 500 still waits 1000, and 2000 waits 2000.
					_keepAliveLock.halt(fm.MathAssistant.max(getKeepAliveInterval(), fm.icelink.ICECandidatePair.THREAD_INTERVAL_MIN));
				}
			}
			
			caller.loopEnd();
		}
		} finally {
		// Runs on every exit, including an exception from a send or a refresh.
		fm.CallbackState stopGatheringCallbackState;
		synchronized (_keepAliveLock) {
			// Also reached when the loop ends by an exception; a later stopKeepAlive then runs its
			// callback itself.
			_keepAliveStopped = true;
			_keepAliveActive = false;
			stopGatheringCallbackState = _stopKeepAliveCallbackState;
		}
		try {
		// A relayed candidate hands the stop callback to deallocate; any other candidate runs it
		// directly here.
		if (isRelayed) { 
			((fm.icelink.ICEUdpRelayedCandidate)getLocalCandidate()).deallocate(stopGatheringCallbackState);
		}
		else {
			if (stopGatheringCallbackState != null) {
				stopGatheringCallbackState.execute();
			}
		}
		
		} finally {
		// Sits in a finally so a waiting stopKeepAlive is released even if deallocate or the
		// callback throws.
		_keepAliveThreadExited = true;
		}
		}
	}
	
	final void refreshSuccess(fm.icelink.ICERefreshSuccessArgs args) {
		if (fm.Log.getIsDebugEnabled()) {
			fm.Log.debugFormat("Refreshed {0} for stream {1}.", new String[] { getLocalCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex()) });
		}
	}
	
	final void refreshFailure(fm.icelink.ICERefreshFailureArgs args) {
		// only raise failure if candidate hasn't been marked as closing
		if (_keepAliveActive) {
			if (!getLocalCandidate().getClosing()) {
				if (fm.Log.getIsWarnEnabled()) {
					fm.Log.warn(fm.StringExtensions.format("Could not refresh {0} for stream {1}.", getLocalCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex())), args.getException());
				}
				// Reports this pair to the candidate's relay-failure event.
				getLocalCandidate().getOnRelayFailure().invoke(this);
			}
		}
	}
	
	final void createPermissionSuccess(fm.icelink.ICECreatePermissionSuccessArgs args) {
		// Pushing the expiry forward keeps the next checks from asking for the permission again
		// for about four minutes.
		updatePermissionExpiresTimestamp();
		if (fm.Log.getIsDebugEnabled()) {	
			fm.Log.debugFormat("Extended {0} | {1} permission for stream {2}.", new String[] { getLocalCandidate().toString(), getRemoteCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex()) });
		}
	}
	
	final void createPermissionFailure(fm.icelink.ICECreatePermissionFailureArgs args) {
		// only raise failure if candidate hasn't been marked as closing
		if (_keepAliveActive) {
			if (!getLocalCandidate().getClosing()) {
				if (fm.Log.getIsWarnEnabled()) {
					fm.Log.warn(fm.StringExtensions.format("Could not extend {0} | {1} permission for stream {2}.", getLocalCandidate().toString(), getRemoteCandidate().toString(), fm.IntegerExtensions.toString(getLocalCandidate().getMediaStreamIndex())), args.getException());
				}
				getLocalCandidate().getOnRelayFailure().invoke(this);
			}
		}
	}
	
	private void updatePermissionExpiresTimestamp() {
		// Example: at time 1000000 the permission is set to expire at 1300000.
		_permissionExpiresTimestamp = getTimestamp() + 300000L; // add five minutes
	}
	
	private boolean permissionIsExpiring() {
		// Example: with an expiry of 1300000, a clock of 1240001 reports expiring.
		long expireAt = _permissionExpiresTimestamp - 60000; // remove one minute
		return getTimestamp() > expireAt;
	}
	
	private long getTimestamp() {
		// Ticks divided by 10000; the offsets added elsewhere (300000 for five minutes) treat the
		// result as milliseconds.
		return fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) / 10000L;
	}
	
	public void notifyDataSent() {
		synchronized (_keepAliveLock) {
			// Affects only the loop's debug logging.
			_needsKeepAlive = false;
		}
	}
	
	/**
	 * If the loop is running, this marks it stopped, wakes it, and blocks until its exit path has
	 * finished, then returns true. Otherwise it runs the callback on the caller's thread and
	 * returns false.
	 */
	public boolean stopKeepAlive(fm.CallbackState callbackState) {
		boolean result = false;
		
		boolean startedShutdown = false;
		synchronized (_keepAliveLock) {
			_keepAliveStopped = true; // will prevent future attempts to start
			if (_keepAliveActive) {
				_stopKeepAliveCallbackState = callbackState;
				_keepAliveActive = false;
				// Wakes the loop from its halt so shutdown does not wait out the full interval.
				_keepAliveLock.pulse();
				startedShutdown = true;
			}
		}
		
		if (startedShutdown) {
			// wait for the thread to exit
			while(!_keepAliveThreadExited) {
				fm.ManagedThread.sleep(1);
			}
			
			result = true;
		}
		else {
			if (callbackState != null) {
				callbackState.execute();
			}
		}
		
		return result;
	}
	
	public String getFoundation() throws Exception {
		// Local foundation followed directly by the remote foundation, with no separator.
		return fm.StringExtensions.concat(getLocalCandidate().getFoundation(), getRemoteCandidate().getFoundation());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		fm.icelink.ICECandidatePair convertedObj = fm.Global.<fm.icelink.ICECandidatePair>tryCast(obj, fm.icelink.ICECandidatePair.class);
		if (convertedObj != null) {
			// Equal only when both local and remote candidates match in the same roles; swapped
			// candidates do not compare equal.
			result = (convertedObj.getLocalCandidate().equals(getLocalCandidate()) && convertedObj.getRemoteCandidate().equals(getRemoteCandidate()));
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		String result = null;
		
		try {
			result = fm.StringExtensions.format("{0} | {1}", getLocalCandidate().toString(), getRemoteCandidate().toString());
		}
		catch (Exception ex) {
			// Fallback used when either candidate's toString throws, printing both endpoints as
			// ip:port.
			result = fm.StringExtensions.format("{0}:{1} | {2}:{3}", new Object[] { getLocalCandidate().getIPAddress(), fm.IntegerExtensions.toString(getLocalCandidate().getPort()), getRemoteCandidate().getIPAddress(), fm.IntegerExtensions.toString(getRemoteCandidate().getPort()) });
		}
		
		return result;
	}
	
	/**
	 * Floor on the keep-alive wait, whatever getKeepAliveInterval returns.
	 */
	private final static int THREAD_INTERVAL_MIN = 1000;
	
}
