/*
 * Simulates a TCP socket on top of a virtual adapter. Bind checks the address against the adapter,
 * connect records the remote endpoint, send wraps a buffer in a packet for the adapter's network,
 * and receive polls the adapter for packets queued to the local port. Each async method runs its
 * blocking counterpart on a background ManagedThread that carries the caller's args as thread
 * state, then reports through success or failure and then complete callbacks built by the raise
 * helpers. Receive state is shared by the polling thread, the timeout timer and close, and is
 * guarded by _receiveLock and the closed flag.
 */
package fm.icelink;

import fm.Global;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpConnectCompleteArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendCompleteArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;
import fm.TimeoutTimer;

public class VirtualTcpSocket
{
	public VirtualTcpSocket accept()
	{
		return null;
	}

	/**
	 * The args ride along as thread state so the callback on the new background thread can recover
	 * them and pass their handlers the result.
	 */
	public void acceptAsync(TcpAcceptArgs e)
	{
		SingleAction<ManagedThread> callback = new SingleAction<ManagedThread>() { public void invoke(ManagedThread r) { acceptAsyncCallback(r); } };
		ManagedThread thread = new ManagedThread(callback, true);
		thread.setState(e);
		thread.setIsBackground(true);
		thread.start();
	}
	/**
	 * Success runs inside the try, so an exception thrown by the success handler is routed to the
	 * failure handler. The complete handler runs in finally, once per attempt, on either path.
	 */
	final void acceptAsyncCallback(ManagedThread r)
	{
		TcpAcceptArgs state = (TcpAcceptArgs)r.getState();
		try
		{
			VirtualTcpSocket acceptedSocket = accept();
			this.raiseAcceptSuccess(state, acceptedSocket);
		}
		catch (Exception ex)
		{
			this.raiseAcceptFailure(state, ex);
		}
		finally
		{
			this.raiseAcceptComplete(state);
		}
	}

	/**
	 * Only the adapter's own IP address is accepted; the port is not checked. The throw comes
	 * before any assignment, so a failed bind leaves the local endpoint unchanged.
	 */
	public void bind(final String ipAddress, int port) throws Exception
	{
		if (!Global.equals(ipAddress, _virtualAdapter.getIPAddress()))
		{
			throw new Exception("Cannot bind to IP address. Virtual adapter IP address must match.");
		}

		setLocalIPAddress(ipAddress);
		setLocalPort(port);
	}

	/**
	 * Only sets the flag; a receive loop in progress sees it on its next pass and returns null.
	 */
	public void close()
	{
		__isClosed = true;
	}
	private boolean __isClosed;
	public boolean getIsClosed()
	{
		return __isClosed;
	}

	/**
	 * No handshake happens here; the stored endpoint is simply the destination that send uses.
	 */
	public void connect(String ipAddress, int port)
	{
		setRemoteIPAddress(ipAddress);
		setRemotePort(port);
	}

	public void connectAsync(TcpConnectArgs e)
	{
		SingleAction<ManagedThread> callback = new SingleAction<ManagedThread>() { public void invoke(ManagedThread r) { connectAsyncCallback(r); } };
		ManagedThread thread = new ManagedThread(callback, true);
		thread.setState(e);
		thread.setIsBackground(true);
		thread.start();
	}
	/**
	 * Uses the same handler ordering as the accept callback: success or failure, then complete in
	 * finally.
	 */
	final void connectAsyncCallback(ManagedThread r)
	{
		TcpConnectArgs state = (TcpConnectArgs)r.getState();
		try
		{
			this.connect(state.getIPAddress(), state.getPort());
			this.raiseConnectSuccess(state);
		}
		catch (Exception ex)
		{
			this.raiseConnectFailure(state, ex);
		}
		finally
		{
			this.raiseConnectComplete(state);
		}
	}

	private String _localIPAddress;
	public String getLocalIPAddress()
	{
		return _localIPAddress;
	}

	private int _localPort;
	public int getLocalPort()
	{
		return _localPort;
	}

	private String _remoteIPAddress;
	public String getRemoteIPAddress()
	{
		return _remoteIPAddress;
	}

	private int _remotePort;
	public int getRemotePort()
	{
		return _remotePort;
	}

	/**
	 * Supplies the IP address bind compares against, the per-port delivery queue receive polls,
	 * and the network send hands packets to; set once by the constructor.
	 */
	private VirtualAdapter _virtualAdapter;

	/**
	 * Every raise helper builds its args only when the matching handler is non-null, copies
	 * dynamic properties and user state from the request, and tags the result with this socket.
	 */
	private void raiseAcceptComplete(TcpAcceptArgs state)
	{
		if (state.getOnComplete() != null)
		{
			TcpAcceptCompleteArgs e2 = new TcpAcceptCompleteArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnComplete().invoke(e2);
		}
	}

	private void raiseAcceptFailure(TcpAcceptArgs state, Exception ex)
	{
		if (state.getOnFailure() != null)
		{
			TcpAcceptFailureArgs e2 = new TcpAcceptFailureArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setException(ex);
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnFailure().invoke(e2);
		}
	}

	/**
	 * The accepted socket is attached separately from this socket, which is tagged as the one that
	 * did the accepting.
	 */
	private void raiseAcceptSuccess(TcpAcceptArgs state, VirtualTcpSocket con)
	{
		if (state.getOnSuccess() != null)
		{
			TcpAcceptSuccessArgs e2 = new TcpAcceptSuccessArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			TcpAcceptSuccessArgsExtensions.setVirtualAcceptSocket(e2, con);
			state.getOnSuccess().invoke(e2);
		}
	}

	private void raiseConnectComplete(TcpConnectArgs state)
	{
		if (state.getOnComplete() != null)
		{
			TcpConnectCompleteArgs e2 = new TcpConnectCompleteArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnComplete().invoke(e2);
		}
	}

	private void raiseConnectFailure(TcpConnectArgs state, Exception ex)
	{
		if (state.getOnFailure() != null)
		{
			TcpConnectFailureArgs e2 = new TcpConnectFailureArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setException(ex);
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnFailure().invoke(e2);
		}
	}

	private void raiseConnectSuccess(TcpConnectArgs state)
	{
		if (state.getOnSuccess() != null)
		{
			TcpConnectSuccessArgs e2 = new TcpConnectSuccessArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnSuccess().invoke(e2);
		}
	}

	/**
	 * Receive and send args also echo back the timeout from the request.
	 */
	private void raiseReceiveComplete(TcpReceiveArgs state)
	{
		if (state.getOnComplete() != null)
		{
			TcpReceiveCompleteArgs e2 = new TcpReceiveCompleteArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnComplete().invoke(e2);
		}
	}

	/**
	 * The isTimeout value becomes the TimedOut flag; the callers in this class pass false.
	 */
	private void raiseReceiveFailure(TcpReceiveArgs state, Exception ex, boolean isTimeout)
	{
		if (state.getOnFailure() != null)
		{
			TcpReceiveFailureArgs e2 = new TcpReceiveFailureArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			e2.setException(ex);
			e2.setTimedOut(isTimeout);
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnFailure().invoke(e2);
		}
	}

	private void raiseReceiveSuccess(TcpReceiveArgs state, byte[] buffer)
	{
		if (state.getOnSuccess() != null)
		{
			TcpReceiveSuccessArgs e2 = new TcpReceiveSuccessArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			e2.setBuffer(buffer);
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnSuccess().invoke(e2);
		}
	}

	private void raiseSendComplete(TcpSendArgs state)
	{
		if (state.getOnComplete() != null)
		{
			TcpSendCompleteArgs e2 = new TcpSendCompleteArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			e2.setBuffer(state.getBuffer());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnComplete().invoke(e2);
		}
	}

	private void raiseSendFailure(TcpSendArgs state, Exception ex, boolean isTimeout)
	{
		if (state.getOnFailure() != null)
		{
			TcpSendFailureArgs e2 = new TcpSendFailureArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			e2.setBuffer(state.getBuffer());
			e2.setException(ex);
			e2.setTimedOut(isTimeout);
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnFailure().invoke(e2);
		}
	}

	private void raiseSendSuccess(TcpSendArgs state)
	{
		if (state.getOnSuccess() != null)
		{
			TcpSendSuccessArgs e2 = new TcpSendSuccessArgs();
			e2.setDynamicProperties(state.getDynamicProperties());
			e2.setState(state.getState());
			e2.setTimeout(state.getTimeout());
			e2.setBuffer(state.getBuffer());
			TcpOutputArgsExtensions.setVirtualSocket(e2, this);
			state.getOnSuccess().invoke(e2);
		}
	}

	/**
	 * Returns the first packet delivered to the local port, or null when another receive is
	 * already running, the timeout clears the active flag, or the socket closes. Only one receive
	 * runs at a time per socket.
	 */
	public VirtualPacket receive(int timeout)
	{
		VirtualPacket returnVirtualPacket = null;

		// The check and set happen under one lock, so of two concurrent callers only one starts
		// polling; the other gets null at once.
		synchronized (_receiveLock)
		{
			if (_receiveActive)
			{
				return returnVirtualPacket;
			}
			else
			{
				_receiveActive = true;
			}
		}

		// A positive timeout starts a timer whose callback clears _receiveActive and so ends the
		// loop; zero or a negative value waits with no limit. If the timer fails to start, the
		// error is logged and the receive continues without a limit.
		if (timeout > 0)
		{
			_receiveTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object r) { receiveTimeout(r); } }, null);

			try
			{
				_receiveTimer.start(timeout);
			}
			catch (Exception ex)
			{
				Log.error("Could not start virtual TCP socket receive timer.", ex);
			}
		}

		try
		{
			// Poll the adapter until a packet arrives, the receive is cancelled or the socket closes.
			while (_receiveActive && !__isClosed)
			{
				// Deliveries are keyed by local port; on a socket never bound this is the int
				// default of zero.
				VirtualPacket queuedVirtualPacket = _virtualAdapter.getDelivery(getLocalPort());

				if (queuedVirtualPacket == null)
				{
					// Pauses between empty polls so the loop does not spin.
					ManagedThread.sleep(10);
				}
				else
				{
					returnVirtualPacket = queuedVirtualPacket;
					break;
				}
			}
		}
		finally
		{
			// Stopping the timer on every exit path keeps a late firing from clearing the flag of
			// a following receive.
			if (timeout > 0)
			{
				_receiveTimer.stop();
			}

			// Clearing the flag under the lock frees the socket for the next receive, even when
			// polling threw.
			synchronized (_receiveLock)
			{
				_receiveActive = false;
			}
		}

		return returnVirtualPacket;
	}

	public void receiveAsync(TcpReceiveArgs e)
	{
		SingleAction<ManagedThread> callback = new SingleAction<ManagedThread>() { public void invoke(ManagedThread r) { receiveAsyncCallback(r); } };
		ManagedThread thread = new ManagedThread(callback, true);
		thread.setState(e);
		thread.setIsBackground(true);
		thread.start();
	}
	/**
	 * Receiving with zero means no timer. A null packet therefore means the socket closed or the
	 * flag was cleared, including when another receive was already active; the closed flag picks
	 * the message.
	 */
	final void receiveAsyncCallback(ManagedThread r)
	{
		TcpReceiveArgs state = (TcpReceiveArgs)r.getState();
		try
		{
			VirtualPacket packet = this.receive(0);
			if (packet == null)
			{
				if (__isClosed)
				{
					this.raiseReceiveFailure(state, new Exception("Socket closed."), false);
				}
				else
				{
					this.raiseReceiveFailure(state, new Exception("Receive cancelled."), false);
				}
			}
			else
			{
				this.raiseReceiveSuccess(state, packet.getPayload());
			}
		}
		catch (Exception ex)
		{
			this.raiseReceiveFailure(state, ex, false);
		}
		finally
		{
			this.raiseReceiveComplete(state);
		}
	}

	/**
	 * True while a receive is polling; cleared by receive's finally block and by the timer
	 * callback.
	 */
	private boolean _receiveActive = false;
	private TimeoutTimer _receiveTimer;
	private Object _receiveLock = new Object();
	/**
	 * Called by the receive timer; once the flag is cleared, the polling loop exits at its next
	 * check and receive returns null.
	 */
	final void receiveTimeout(Object state)
	{
		synchronized (_receiveLock)
		{
			_receiveActive = false;
		}
	}

	/**
	 * The source comes from the bound local endpoint and the destination from connect; routing is
	 * left to the adapter's network. Exceptions propagate to the caller, which for sendAsync means
	 * the failure handler.
	 */
	public void send(byte[] buffer) throws Exception
	{
		VirtualPacket packet = new VirtualPacket();
		packet.setSourceIPAddress(getLocalIPAddress());
		packet.setSourcePort(getLocalPort());
		packet.setPayload(buffer);

		_virtualAdapter.getNetwork().send(packet, getRemoteIPAddress(), getRemotePort());
	}

	public void sendAsync(TcpSendArgs e)
	{
		SingleAction<ManagedThread> callback = new SingleAction<ManagedThread>() { public void invoke(ManagedThread r) { sendAsyncCallback(r); } };
		ManagedThread thread = new ManagedThread(callback, true);
		thread.setState(e);
		thread.setIsBackground(true);
		thread.start();
	}
	/**
	 * A send failure is always reported with the timed-out flag false.
	 */
	final void sendAsyncCallback(ManagedThread r)
	{
		TcpSendArgs state = (TcpSendArgs)r.getState();
		try
		{
			this.send(state.getBuffer());
			this.raiseSendSuccess(state);
		}
		catch (Exception ex)
		{
			this.raiseSendFailure(state, ex, false);
		}
		finally
		{
			this.raiseSendComplete(state);
		}
	}

	private void setLocalIPAddress(String value)
	{
		_localIPAddress = value;
	}

	private void setLocalPort(int value)
	{
		_localPort = value;
	}

	private void setRemoteIPAddress(String value)
	{
		_remoteIPAddress = value;
	}

	private void setRemotePort(int value)
	{
		_remotePort = value;
	}

	public VirtualTcpSocket(VirtualAdapter virtualAdapter)
	{
		this._virtualAdapter = virtualAdapter;
	}
}
