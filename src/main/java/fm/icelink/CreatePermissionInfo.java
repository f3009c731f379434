/*
 * Wraps a STUN create permission request and its optional response. Getters read the nonce, realm,
 * username and peer address attributes from the request and return null when an attribute is
 * absent, while the nonce, realm and username setters set attributes on that same request object.
 * Success comes from the response alone.
 */
package fm.icelink;

import fm.Global;

/**
* Represents information about a create permission operation.
*/
public class CreatePermissionInfo
{
	/** package **/ CreatePermissionInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}
	/** package **/ CreatePermissionInfo(STUNMessage request)
	{
		this(request, null);
	}
	private STUNMessage _request;
	private STUNMessage _response;
	/**
	* Get nonce.
	*/
	public String getNonce()
	{
		STUNNonceAttribute nonceAttr = _request.getNonce();
		return (nonceAttr == null) ? null : nonceAttr.getValue();
	}
	/**
	* Get peer address.
	*/
	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute xorPeerAddress = _request.getXorPeerAddress();
		// Builds a new TransportAddress on each call rather than keeping one.
		return (xorPeerAddress == null) ? null : new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
	}
	/**
	* Get realm.
	*/
	public String getRealm()
	{
		STUNRealmAttribute realmAttr = _request.getRealm();
		return (realmAttr == null) ? null : realmAttr.getValue();
	}
	/**
	* Get success.
	*/
	public boolean getSuccess()
	{
		// False while no response is attached, as with the one-argument constructor.
		return (_response == null) ? false : (Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse));
	}
	/**
	* Get username.
	*/
	public String getUsername()
	{
		STUNUsernameAttribute usernameAttr = _request.getUsername();
		return (usernameAttr == null) ? null : usernameAttr.getValue();
	}
	/**
	* Nonce.
	*/
	public void setNonce(String value) throws Exception
	{
		 // Declares Exception because building the attribute or setting it on the request can
		 // throw.
		 _request.setNonce(new STUNNonceAttribute(value));
	}
	/**
	* Realm.
	*/
	public void setRealm(String value) throws Exception
	{
		 _request.setRealm(new STUNRealmAttribute(value));
	}
	/**
	* Username.
	*/
	public void setUsername(String value) throws Exception
	{
		 _request.setUsername(new STUNUsernameAttribute(value));
	}
}
