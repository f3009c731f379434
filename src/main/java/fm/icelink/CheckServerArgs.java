package fm.icelink;

import fm.Global;
import fm.SingleAction;

/**
* Represents information for a server check.
*/
public class CheckServerArgs extends fm.Dynamic
{
	/**
	* Create a new check server args.
	*/
	public CheckServerArgs(String serverIPAddress, int serverPort)
	{
		setServerIPAddress(serverIPAddress);
		setServerPort(serverPort);
		// Timeout defaults to 5000 until a caller sets another value; relay credentials and
		// callbacks stay null until set.
		setTimeout(5000);
	}
	/**
	* Get whether an IPv6 address.
	*/
	public boolean getIpv6()
	{
		String serverIPAddress = getServerIPAddress();
		// A null or empty address counts as not IPv6 and is never passed to the address
		// classifier.
		if (fm.StringExtensions.isNullOrEmpty(serverIPAddress)) return false;
		AddressType addressType = LocalNetwork.getAddressType(serverIPAddress);
		// Only an IPv6 classification returns true; every other address type gives false.
		return (Global.equals(addressType, AddressType.IPv6));
	}
	private SingleAction<CheckServerFailureArgs> _onFailure;
	/**
	* Get on failure.
	*/
	public SingleAction<CheckServerFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	private SingleAction<CheckServerSuccessArgs> _onSuccess;
	/**
	* Get on success.
	*/
	public SingleAction<CheckServerSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	private String _relayPassword;
	/**
	* Get relay password.
	*/
	public String getRelayPassword()
	{
		return _relayPassword;
	}
	private String _relayRealm;
	/**
	* Get relay realm.
	*/
	public String getRelayRealm()
	{
		return _relayRealm;
	}
	private String _relayUsername;
	/**
	* Get relay username.
	*/
	public String getRelayUsername()
	{
		return _relayUsername;
	}
	private String _serverIPAddress;
	/**
	* Get server IP address.
	*/
	public String getServerIPAddress()
	{
		return _serverIPAddress;
	}
	private int _serverPort;
	/**
	* Get server port.
	*/
	public int getServerPort()
	{
		return _serverPort;
	}
	private int _timeout;
	/**
	* Get timeout.
	*/
	public int getTimeout()
	{
		return _timeout;
	}
	/**
	* Set on failure.
	*/
	public void setOnFailure(SingleAction<CheckServerFailureArgs> value)
	{
		_onFailure = value;
	}
	/**
	* Set on success.
	*/
	public void setOnSuccess(SingleAction<CheckServerSuccessArgs> value)
	{
		_onSuccess = value;
	}
	/**
	* Set relay password.
	*/
	public void setRelayPassword(String value)
	{
		_relayPassword = value;
	}
	/**
	* Set relay realm.
	*/
	public void setRelayRealm(String value)
	{
		_relayRealm = value;
	}
	/**
	* Set relay username.
	*/
	public void setRelayUsername(String value)
	{
		_relayUsername = value;
	}
	/**
	* Set server IP address.
	*/
	public void setServerIPAddress(String value)
	{
		_serverIPAddress = value;
	}
	/**
	* Set server port.
	*/
	public void setServerPort(int value)
	{
		_serverPort = value;
	}
	/**
	* Set timeout.
	*/
	public void setTimeout(int value)
	{
		_timeout = value;
	}
}
