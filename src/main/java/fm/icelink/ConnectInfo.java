/*
 * Wraps a STUN connect request and its optional response, reading the peer address from the
 * request and the connection ID and outcome from the response.
 */
package fm.icelink;

import fm.Global;

/**
* Represents information about a connection operation.
*/
public class ConnectInfo
{
	/** package **/ ConnectInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
	/** package **/ ConnectInfo(STUNMessage request)
	{
		this(request, null);
	}
	private STUNMessage _request;
	private STUNMessage _response;
	/**
	* Get connection ID.
	*/
	public long getConnectionId()
	{
		// -1 means there is no response yet or it has no connection ID attribute.
		long connectionId = -1;
		if (_response != null)
		{
			STUNConnectionIdAttribute connectionIdAttr = _response.getConnectionId();
			if (connectionIdAttr != null)
			{
				connectionId = connectionIdAttr.getConnectionId();
			}
		}
		return connectionId;
	}
	/**
	* Peer address.
	*/
	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute xorPeerAddress = _request.getXorPeerAddress();
		return (xorPeerAddress == null) ? null : new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
	}
	/**
	* Get success.
	*/
	public boolean getSuccess()
	{
		// A missing response, as from the one-argument constructor, counts as failure.
		return (_response == null) ? false : (Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse));
	}
	/**
	* Peer address.
	*/
	public void setPeerAddress(TransportAddress value)
	{
		 // Passes the request's transaction ID because the XOR peer address encoding depends on
		 // it.
		 _request.setXorPeerAddress(new STUNXorPeerAddressAttribute(value.getIPAddress(), value.getPort(), _request.getTransactionId()));
	}
}
