/*
 * Serves one TCP link from a TURN client, carried on a real or a virtual socket. A self re-arming
 * asynchronous receive feeds bytes into a buffer, and whole STUN messages are parsed out and
 * dispatched by request type to the Server. Each reply is signed when authentication yields a key
 * and is sent back on the same link. A link starts untyped: allocate makes it a control link and
 * connection-bind makes it a client-data link. A connect request on a control link opens a peer
 * connection, returns a random connection id and waits 30 seconds for a data link to bind with
 * that id.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Dynamic;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

/**
 * Holds mutable per-link state. The type moves once from Unknown to Control or ClientData. Peer
 * address and connection id are set by a connect request and reset to null and -1 by a failed
 * connect or a bind timeout.
 */
class TURNTcpConnection extends Dynamic
{
	/**
	 * Set only by an allocate request whose result is a TURNTcpAllocation. While it is null,
	 * connect requests fail with an allocation mismatch.
	 */
	private TURNTcpAllocation _allocation;
	private TransportAddress _clientAddress;
	/**
	 * Set on a client-data link when it is bound, and receives every raw read on that link. While
	 * it is null, such reads are dropped.
	 */
	private SingleAction<byte[]> _clientDataCallback;
	/**
	 * The data link bound to this control link by a connection-bind request.
	 */
	private TURNTcpConnection _clientDataConnection;
	/**
	 * -1 means there is no pending or bound peer connection. Otherwise it is the random id
	 * returned in a connect response and matched by connection-bind.
	 */
	private long _connectionId;
	private TransportAddress _peerAddress;
	private Server _server;
	private TransportAddress _serverAddress;
	private TcpSocket _socket;
	private TURNTcpConnectionType _type;
	private VirtualTcpSocket _virtualSocket;

	/**
	 * Guarded by _listeningLock so the receive loop is started at most once.
	 */
	private boolean _listening = false;
	private Object _listeningLock = new Object();
	/**
	 * Created on the first receive and reused for every later one, so the three handlers are
	 * attached once.
	 */
	private TcpReceiveArgs _tcpReceiveArgs = null;
	/**
	 * Holds bytes not yet consumed by a whole STUN message, including a trailing partial message
	 * carried between reads.
	 */
	private ByteCollection _receiveBuffer = new ByteCollection();
	/**
	 * Non-null while a peer connection waits for its data link. A bind succeeds only if this timer
	 * exists and stops successfully.
	 */
	private TimeoutTimer _receiveConnectionBindTimer = null;
	private SingleAction<TcpReceiveSuccessArgs> _receiveSuccessEvent;
	private SingleAction<TcpReceiveFailureArgs> _receiveFailureEvent;
	private SingleAction<TcpReceiveCompleteArgs> _receiveCompleteEvent;

	/**
	 * Skips re-arming once the socket is closed, which ends the receive loop.
	 */
	private void doReceive()
	{
		if (!getIsClosed())
		{
			receive();
		}
	}

	public TransportAddress getClientAddress()
	{
		return _clientAddress;
	}

	public long getConnectionId()
	{
		return _connectionId;
	}

	/**
	 * Checks whichever socket this link wraps, and returns false if neither is set.
	 */
	public boolean getIsClosed()
	{
		return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}

	public TransportAddress getPeerAddress()
	{
		return _peerAddress;
	}

	public Server getServer()
	{
		return _server;
	}

	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public TURNTcpConnectionType getType()
	{
		return _type;
	}

	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

	/**
	 * Runs from the allocation's connect failure handler with the state passed to the connect
	 * call. It logs either the timeout or the exception message. It then clears the peer address
	 * and id so the control link can issue another connect. Finally it answers the waiting request
	 * with a connection-timeout-or-failure error through the same callback path as success.
	 */
	final void onConnectFailure(TcpConnectFailureArgs args) throws Exception
	{
		TURNTcpConnectState state = (TURNTcpConnectState)args.getState();
		STUNConnectRequest request = state.getRequest();

		if (args.getTimedOut())
		{
			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection timed out.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}
		else
		{
			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection failed ({2}).", new String[] { getClientAddress().toString(), getPeerAddress().toString(), args.getException().getMessage() });
		}

		// Forget about this connection
		setPeerAddress(null);
		setConnectionId(-1);

		// Respond to request
		state.setResponse(getServer().createExceptionResponse(request, getClientAddress(), new STUNConnectionTimeoutOrFailureException()));

		// Call process callback
		processConnectRequestCallback(state);
	}

	/**
	 * Runs when the peer TCP connect succeeds. It builds a success response carrying the new
	 * connection id, which the client uses in connection-bind.
	 */
	final void onConnectSuccess(TcpConnectSuccessArgs args) throws Exception
	{
		TURNTcpConnectState state = (TURNTcpConnectState)args.getState();
		STUNConnectRequest request = state.getRequest();

		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Processed TCP connect request from {0} to {1}.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}

		STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
		response.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));
		state.setResponse(response);

		// Start a timer to clean up the connection if a data connection does not
		// connect with this connection in 30 seconds
		_receiveConnectionBindTimer = new TimeoutTimer(new SingleAction<Object>() {
		public void invoke(Object state) {
			receiveConnectionBindTimeout(state);
		}}, null);
		// The timer starts before the response goes out because updateWithClientDataConnection
		// rejects a bind when no timer exists, so a client that binds right after the response
		// must find it running. The 30000 ms window matches the peer connect timeout.
		_receiveConnectionBindTimer.start(30000);

		// Call process callback
		processConnectRequestCallback(state);
	}

	/**
	 * Handles one parsed STUN message and normally ends by invoking action with the response. The
	 * response is null when the message matches no request type handled here, or when an
	 * indication fails. The connect branch instead returns early and hands action to the
	 * asynchronous connect path. Any exception thrown in a branch becomes an error response built
	 * by the Server, so protocol errors such as bad request reach the client.
	 */
	private void process(STUNMessage message, SingleAction<STUNMessage> action) throws Exception
	{
		STUNMessage response = null;
		byte[] integrityKey = null;
		try
		{
			// Create server event args
			ServerEventArgs args = new ServerEventArgs(getServer(), getClientAddress());

			// Process request
			if (message instanceof STUNAllocateRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP allocate request from {0}.", new String[] { getClientAddress().toString() });
				}

				// Make sure not already a connection-bind or allocate request
				if (!Global.equals(getType(), TURNTcpConnectionType.Unknown))
				{
					throw new STUNBadRequestException();
				}

				// Add console info
				args.setAllocateInfo(new AllocateInfo(message));

				// Raise before event
				if (getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, args) == true)
				{
					Holder<byte[]> integrityKeyHolder = new Holder<byte[]>(null);
					Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(null);

					// Process allocate request
					response = getServer().processAllocateRequest((STUNAllocateRequest)message, ProtocolType.Tcp, getServerAddress(), null, null, getClientAddress(), integrityKeyHolder, allocationHolder);
					// The key is filled by the Server during authentication and signs the response
					// at the end of this method.
					integrityKey = integrityKeyHolder.getValue();

					// Set type
					setType(TURNTcpConnectionType.Control);

					// Update reference to allocation
					TURNAllocation allocation = allocationHolder.getValue();
					// Only a TCP allocation can open peer connections; any other allocation type
					// leaves _allocation unchanged.
					if (allocation instanceof TURNTcpAllocation)
					{
						_allocation = (TURNTcpAllocation)allocation;
					}

					// Add console info
					args.setAllocateInfo(new AllocateInfo(message, response));

					// Raise after event
					getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, args);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP allocate request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(message, getClientAddress(), args.getCancelledError());
				}
			}
			else if (message instanceof STUNRefreshRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP refresh request from {0}.", new String[] { getClientAddress().toString() });
				}

				// Make sure this is a control connection
				if (!Global.equals(getType(), TURNTcpConnectionType.Control))
				{
					throw new STUNBadRequestException();
				}

				// Add console info
				args.setRefreshInfo(new RefreshInfo(message));

				// Raise before event
				if (getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, args) == true)
				{
					Holder<byte[]> integrityKeyHolder = new Holder<byte[]>(null);

					// Process refresh request
					response = getServer().processRefreshRequest((STUNRefreshRequest)message, getClientAddress(), integrityKeyHolder);
					integrityKey = integrityKeyHolder.getValue();

					// Add console info
					args.setRefreshInfo(new RefreshInfo(message, response));

					// Raise after event
					getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, args);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP refresh request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(message, getClientAddress(), args.getCancelledError());
				}
			}
			else if (message instanceof STUNCreatePermissionRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });
				}

				// Make sure this is a control connection
				if (!Global.equals(getType(), TURNTcpConnectionType.Control))
				{
					throw new STUNBadRequestException();
				}

				// Add console info
				args.setCreatePermissionInfo(new CreatePermissionInfo(message));

				// Raise before event
				if (getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, args) == true)
				{
					Holder<byte[]> integrityKeyHolder = new Holder<byte[]>(null);

					// Process create-permission request
					response = getServer().processCreatePermissionRequest((STUNCreatePermissionRequest)message, getClientAddress(), integrityKeyHolder);
					integrityKey = integrityKeyHolder.getValue();

					// Add console info
					args.setCreatePermissionInfo(new CreatePermissionInfo(message, response));

					// Raise after event
					getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, args);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(message, getClientAddress(), args.getCancelledError());
				}
			}
			else if (message instanceof STUNConnectRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP connect request from {0}.", new String[] { getClientAddress().toString() });
				}

				// Make sure this is a control connection
				if (!Global.equals(getType(), TURNTcpConnectionType.Control))
				{
					throw new STUNBadRequestException();
				}

				// Add console info
				args.setConnectInfo(new ConnectInfo(message));

				// Raise before event
				if (getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, args) == true)
				{
					// The holder is final so the callback can read the key. Authentication fills
					// it synchronously inside processConnectRequest, before the peer connect
					// starts.
					final Holder<byte[]> integrityKeyHolder = new Holder<byte[]>(null);
					final SingleAction<STUNMessage> callback = action;
					TURNTcpConnectState state = new TURNTcpConnectState();
					state.setRequest((STUNConnectRequest)message);
					state.setResponse(null);
					state.setServerArgs(args);
					// Wraps action so the eventual response, whether success or failure, gets
					// integrity and fingerprint here. This is needed because the early return
					// below skips the signing step at the end of process. Errors while signing are
					// ignored, and the unsigned message is still passed on.
					state.setCallback(new SingleAction<STUNMessage>() {
						public void invoke(STUNMessage value) {
							try
							{
								if (value != null && integrityKeyHolder.getValue() != null)
								{
									// Add message-integrity and fingerprint
									value.setMessageIntegrity(new STUNMessageIntegrityAttribute(integrityKeyHolder.getValue()));
									value.setFingerprint(new STUNFingerprintAttribute());
								}
							}
							catch (Exception ex)
							{
							}
							callback.invoke(value);
						}
					});

					// Process connect request; the callback is invoked once the peer connect completes
					processConnectRequest(state, integrityKeyHolder);
					integrityKey = integrityKeyHolder.getValue();
					// Reached only when processConnectRequest did not throw. Checks that throw are
					// answered at once by the catch below, while a started connect answers later
					// through the callback.
					return;
				}
				else
				{
					response = getServer().createErrorResponse(message, getClientAddress(), args.getCancelledError());
				}
			}
			else if (message instanceof STUNConnectionBindRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });
				}

				// Make sure not already set
				if (!Global.equals(getType(), TURNTcpConnectionType.Unknown))
				{
					throw new STUNBadRequestException();
				}

				// Add console info
				args.setConnectionBindInfo(new ConnectionBindInfo(message));

				// Raise before event
				if (getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, args) == true)
				{
					Holder<byte[]> integrityKeyHolder = new Holder<byte[]>(null);

					// Process connection-bind request
					response = processConnectionBindRequest((STUNConnectionBindRequest)message, integrityKeyHolder);
					integrityKey = integrityKeyHolder.getValue();

					// Add console info
					args.setConnectionBindInfo(new ConnectionBindInfo(message, response));

					// Raise after event
					getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, args);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(message, getClientAddress(), args.getCancelledError());
				}
			}

			// Every branch that sets a key also sets response, so response is non-null here
			// whenever the key is.
			if (integrityKey != null)
			{
				// Add message-integrity and fingerprint
				response.setMessageIntegrity(new STUNMessageIntegrityAttribute(integrityKey));
				response.setFingerprint(new STUNFingerprintAttribute());
			}
		}
		catch (Exception ex)
		{
			// Indications get no reply: response stays null and action receives null, which
			// processBufferCallback skips.
			if (!Global.equals(message.getMessageType(), STUNMessageType.Indication))
			{
				response = getServer().createExceptionResponse(message, getClientAddress(), ex);
			}
		}

		action.invoke(response);
	}

	/**
	 * Routes one read by link type. Client-data links pass the raw bytes on without parsing; all
	 * other links feed the STUN parser.
	 */
	private void processBuffer(byte[] buffer) throws Exception
	{
		if (Global.equals(getType(), TURNTcpConnectionType.ClientData))
		{
			// Call client data callback to notify TURN server there is data to be passed to peer
			if (_clientDataCallback != null)
			{
				_clientDataCallback.invoke(buffer);
			}
		}
		else
		{
			// Append to receive buffer
			_receiveBuffer.addRange(buffer);

			// Attempt to parse a STUN message from the buffer
			IntegerHolder bytesConsumedHolder = new IntegerHolder(0);
			// STUN messages can arrive split or joined across TCP reads, so bytes accumulate here
			// until a whole message parses. Each whole message is removed and processed in turn;
			// a trailing partial message stays in the buffer for the next read.
			STUNMessage message = STUNMessage.parseBytes(_receiveBuffer.toArray(), bytesConsumedHolder);
			int bytesConsumed = bytesConsumedHolder.getValue();

			// Example: a 20-byte message followed by 8 bytes of the next one gives bytesConsumed
			// 20. Those 20 bytes are removed and processed, the next parse finds only 8 bytes and
			// returns null, and the 8 bytes wait for the next read.
			while (message != null)
			{
				// Remove consumed bytes from receive buffer
				_receiveBuffer.removeRange(0, bytesConsumed);

				// Process message
				this.process(message, new SingleAction<STUNMessage>() {
					public void invoke(STUNMessage message) {
						try
						{
							TURNTcpConnection.this.processBufferCallback(message);
						}
						catch (Exception ex)
						{
							return;
						}
					}
				});
				message = STUNMessage.parseBytes(_receiveBuffer.toArray(), bytesConsumedHolder);
				bytesConsumed = bytesConsumedHolder.getValue();
			}
		}
	}

	/**
	 * Null means no reply is due, as for an unrecognised message or a failed indication.
	 */
	final void processBufferCallback(STUNMessage message) throws Exception
	{
		// Send to client
		if (message != null)
		{
			sendResponse(message);
		}
	}

	/**
	 * Validates the nonce and credentials, then looks up the control link by connection id and
	 * binds this link to it. The type is set to ClientData before the id is checked. A bind that
	 * then fails still leaves this link typed ClientData, so any later allocate or bind on it is
	 * rejected.
	 */
	private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, Holder<byte[]> integrityKeyHolder) throws Exception
	{
		// Make sure nonce is present and fresh, otherwise return error
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);

		// Check user credentials and update message integrity key
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, integrityKeyHolder);

		// Set type
		setType(TURNTcpConnectionType.ClientData);

		// Check parameters
		STUNConnectionIdAttribute connectionId = request.getConnectionId();
		if (connectionId == null)
		{
			throw new STUNBadRequestException();
		}

		// Attempt to retrieve corresponding TCP connection
		Holder<TURNTcpConnection> connectionHolder = new Holder<TURNTcpConnection>(null);
		// The Server does the lookup; an id it does not know fails the bind as a bad request.
		boolean foundConnection = getServer().tryGetTcpConnection(connectionId.getConnectionId(), connectionHolder);
		TURNTcpConnection connection = connectionHolder.getValue();

		// Make sure the control connection exists
		if (!foundConnection)
		{
			throw new STUNBadRequestException();
		}

		// Bind with data connection
		if (!connection.updateWithClientDataConnection(this))
		{
			throw new STUNBadRequestException();
		}

		// Return success
		return new STUNConnectionBindResponse(request.getTransactionId(), true);
	}

	/**
	 * Checks run in this order: nonce, credentials, allocation present, peer address attribute
	 * present, no existing peer connection. The first failing check throws, and process answers
	 * with the matching error. Only after all checks pass is state changed and the connect started
	 * on the allocation.
	 */
	private void processConnectRequest(TURNTcpConnectState state, Holder<byte[]> integrityKeyHolder) throws STUNAllocationMismatchException, STUNBadRequestException, STUNConnectionAlreadyExistsException, STUNStaleNonceException, STUNUnauthorizedException
	{
		STUNConnectRequest request = state.getRequest();

		// Make sure nonce is present and fresh, otherwise return error
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);

		// Check user credentials and update message integrity key
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, integrityKeyHolder);

		if (_allocation == null)
		{
			throw new STUNAllocationMismatchException();
		}

		// Extract parameters
		STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();
		if (xorPeerAddress == null)
		{
			throw new STUNBadRequestException();
		}

		// Retrieve peer address and port
		TransportAddress peerAddress = new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());

		// Check whether a connection already exists for this control connection
		if (getPeerAddress() != null)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection already exists to {2}.", new String[] { getClientAddress().toString(), peerAddress.toString(), getPeerAddress().toString() });
			}
			throw new STUNConnectionAlreadyExistsException();
		}

		// Update peer address
		setPeerAddress(peerAddress);

		// Generate random connection-id
		byte[] connectIdBytes = Crypto.secureRandom(4);
		long connectId = BitAssistant.toLongFromIntegerNetwork(connectIdBytes, 0);
		setConnectionId(connectId);

		// Attempt connect to peer
		TcpConnectArgs args = new TcpConnectArgs(getPeerAddress().getIPAddress(), getPeerAddress().getPort(), state);
		args.setTimeout(30000);
		// Exceptions from the handlers are swallowed so they do not propagate into the
		// allocation's connect call.
		args.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>() {
		public void invoke(TcpConnectSuccessArgs value) {
			try
			{
				TURNTcpConnection.this.onConnectSuccess(value);
			}
			catch (Exception ex)
			{
				return;
			}
		}
		});
		args.setOnFailure(new SingleAction<TcpConnectFailureArgs>() {
		public void invoke(TcpConnectFailureArgs value) {
			try
			{
				TURNTcpConnection.this.onConnectFailure(value);
			}
			catch (Exception ex)
			{
				return;
			}
		}
		});
		_allocation.connect(args);
	}

	/**
	 * Shared by connect success and failure. It records the final request and response for the
	 * after-connect event, then passes the response to the wrapper built in process, which signs
	 * and sends it.
	 */
	private void processConnectRequestCallback(TURNTcpConnectState state)
	{
		// Add console info
		state.getServerArgs().setConnectInfo(new ConnectInfo(state.getRequest(), state.getResponse()));

		// Raise after event
		getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, state.getServerArgs());

		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Processed TCP connect request from {0}.", new String[] { getClientAddress().toString() });
		}

		// Call callback
		state.getCallback().invoke(state.getResponse());
	}

	/**
	 * Arms one asynchronous read on whichever socket exists. Completion calls receiveComplete,
	 * which re-arms, so reads continue until the link closes. If arming throws, the socket is
	 * closed, which also stops the loop.
	 */
	private void receive()
	{
		try
		{
			if (_tcpReceiveArgs == null)
			{
				TcpReceiveArgs args = new TcpReceiveArgs(null);
				args.setOnSuccess(_receiveSuccessEvent);
				args.setOnFailure(_receiveFailureEvent);
				args.setOnComplete(_receiveCompleteEvent);
				_tcpReceiveArgs = args;
			}
			if (getSocket() != null)
			{
				getSocket().receiveAsync(_tcpReceiveArgs);
			}
			else
			{
				getVirtualSocket().receiveAsync(_tcpReceiveArgs);
			}
		}
		catch (Exception ex)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debug(fm.StringExtensions.format("Could not receive on server TCP socket. {0}", ex.getMessage()));
			}
			if (getSocket() != null)
			{
				getSocket().close();
			}
			else
			{
				getVirtualSocket().close();
			}
			return;
		}
	}

	/**
	 * Re-arms the next read while the link stays open.
	 */
	final void receiveComplete(TcpReceiveCompleteArgs args)
	{
		if (!getIsClosed())
		{
			doReceive();
		}
	}

	/**
	 * Fires when no data link binds within 30 seconds of a successful peer connect. It clears the
	 * peer address and id so a new connect request is accepted, and nulls the timer so a late bind
	 * is rejected.
	 */
	final void receiveConnectionBindTimeout(Object state)
	{
		if (Log.getIsErrorEnabled())
		{
			Log.errorFormat("Peer data connection from {0} to {1} has timed out and is being removed.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });
		}
		setPeerAddress(null);
		setConnectionId(-1);
		_receiveConnectionBindTimer = null;
	}

	final void receiveFailure(TcpReceiveFailureArgs args)
	{
	}

	/**
	 * Exceptions from parsing or handling are swallowed here so they do not escape into the
	 * socket's receive handler.
	 */
	final void receiveSuccess(TcpReceiveSuccessArgs args)
	{
		try
		{
			processBuffer(args.getBuffer());
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Invoked for each raw read on the bound data link. It throws when this is not a control link,
	 * and the callback built in updateWithClientDataConnection swallows that exception.
	 */
	final void relayBufferToPeer(byte[] buffer) throws Exception
	{
		if (!Global.equals(getType(), TURNTcpConnectionType.Control))
		{
			throw new Exception("Only control connections can relay data to a peer connection.");
		}
	}

	/**
	 * Serialises the message and writes it to whichever socket this link wraps, the one it was
	 * received on.
	 */
	private void sendResponse(STUNMessage message) throws Exception
	{
		// Send data
		if (getSocket() != null)
		{
			getSocket().send(message.getBytes());
		}
		else
		{
			getVirtualSocket().send(message.getBytes());
		}
	}

	private void setClientAddress(TransportAddress value)
	{
		_clientAddress = value;
	}

	private void setConnectionId(long value)
	{
		_connectionId = value;
	}

	private void setPeerAddress(TransportAddress value)
	{
		_peerAddress = value;
	}

	private void setServer(Server value)
	{
		_server = value;
	}

	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	private void setSocket(TcpSocket value)
	{
		_socket = value;
	}

	private void setType(TURNTcpConnectionType value)
	{
		_type = value;
	}

	private void setVirtualSocket(VirtualTcpSocket value)
	{
		_virtualSocket = value;
	}

	/**
	 * Only the first call starts the read loop. The flag is tested and set under the lock, and the
	 * first read is armed outside it.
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
		doReceive();
	}

	/**
	 * Uses socket when it is non-null and otherwise virtualSocket, which must then be non-null.
	 * The client address is the remote end and the server address is the local end. The three
	 * receive handlers are created once here and reused for every read.
	 */
	public TURNTcpConnection(Server server, TcpSocket socket, VirtualTcpSocket virtualSocket)
	{
		setServer(server);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setType(TURNTcpConnectionType.Unknown);
		setConnectionId(-1);
		setClientAddress((socket != null) ? new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) : new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
		setServerAddress((socket != null) ? new TransportAddress(socket.getLocalIPAddress(), socket.getLocalPort()) : new TransportAddress(virtualSocket.getLocalIPAddress(), virtualSocket.getLocalPort()));
		setPeerAddress(null);

		_receiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>() {
		public void invoke(TcpReceiveSuccessArgs value) {
		TURNTcpConnection.this.receiveSuccess(value);
		}
		};
		_receiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>() {
		public void invoke(TcpReceiveFailureArgs value) {
		TURNTcpConnection.this.receiveFailure(value);
		}
		};
		_receiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>() {
		public void invoke(TcpReceiveCompleteArgs value) {
		TURNTcpConnection.this.receiveComplete(value);
		}
		};
	}

	/**
	 * Called by the control link during bind. It rejects any link not already typed ClientData, a
	 * type that processConnectionBindRequest sets before binding.
	 */
	public void updateWithClientDataCallback(SingleAction<byte[]> clientDataCallback) throws Exception
	{
		// Ensure called on data connection
		if (!Global.equals(getType(), TURNTcpConnectionType.ClientData))
		{
			throw new Exception("Only client data connections can be updated with a client data callback.");
		}

		// Update client data callback
		_clientDataCallback = clientDataCallback;
	}

	/**
	 * Binds a data link only when the bind timer exists and its stop call returns true; otherwise
	 * it returns false without binding. Stopping the timer first keeps the timeout from clearing
	 * the peer address and id once the link is bound. After binding, the data link's raw reads are
	 * routed to relayBufferToPeer on this link.
	 */
	public boolean updateWithClientDataConnection(TURNTcpConnection clientDataConnection) throws Exception
	{
		// Ensure called on control connection
		if (!Global.equals(getType(), TURNTcpConnectionType.Control))
		{
			throw new Exception("Only control connections can be updated with a client data connection.");
		}

		// Attempt to stop receive connection bind timer
		TimeoutTimer timer = _receiveConnectionBindTimer;
		if (timer != null && timer.stop())
		{
			// Update client data connection
			_clientDataConnection = clientDataConnection;

			// Wire data connection to receive callback on this control connection
			_clientDataConnection.updateWithClientDataCallback(new SingleAction<byte[]>() {
			public void invoke(byte[] buffer) {
				try
				{
					TURNTcpConnection.this.relayBufferToPeer(buffer);
				}
				catch (Exception ex)
				{
					return;
				}
			}
			});
			return true;
		}
		return false;
	}
}
