/*
 * Wraps a STUN connection bind request and its optional response; unlike the connect case, the
 * connection ID is read from and written to the request.
 */
package fm.icelink;

import fm.Global;

/**
* Represents information about a connection bind operation.
*/
public class ConnectionBindInfo
{
	/** package **/ ConnectionBindInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
	/** package **/ ConnectionBindInfo(STUNMessage request)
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
		STUNConnectionIdAttribute connectionIdAttr = _request.getConnectionId();
		// -1 signals that the request carries no connection ID attribute.
		return (connectionIdAttr == null) ? -1 : connectionIdAttr.getConnectionId();
	}
	/**
	* Get success.
	*/
	public boolean getSuccess()
	{
		// Without a response the bind counts as failed.
		return (_response == null) ? false : (Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse));
	}
	/**
	* Set connection ID.
	*/
	public void setConnectionId(long value)
	{
		 _request.setConnectionId(new STUNConnectionIdAttribute(value));
	}
}
