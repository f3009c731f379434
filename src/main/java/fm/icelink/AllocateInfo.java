package fm.icelink;

import fm.Global;

/**
 * Represents a STUN allocation request or response.
 */
public class AllocateInfo {
	/**
	 * The request is always read, so it must be non-null; the response may be null until one
	 * arrives.
	 */
	private STUNMessage _request;
	private STUNMessage _response;

	AllocateInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	/**
	 * Initializes a new instance
	 */
	AllocateInfo(STUNMessage request) {
		this(request, null);
	}

	/**
	 * Whether the request carries an even port attribute.
	 */
	public boolean getEvenPort() {
		return _request.getEvenPort() != null;
	}

	/**
	 * The allocation lifetime.
	 */
	public int getLifetime() {
		// -1 means no response yet or no lifetime attribute in it.
		int result = -1;
		if (_response != null) {
			STUNLifetimeAttribute lifetime = _response.getLifetime();
			if (lifetime != null) {
				result = lifetime.getLifetime();
			}
		}
		return result;
	}

	/**
	 * The allocation nonce.
	 */
	public String getNonce() {
		STUNNonceAttribute nonce = _request.getNonce();
		return nonce == null ? null : nonce.getValue();
	}

	/**
	 * The allocation realm.
	 */
	public String getRealm() {
		STUNRealmAttribute realm = _request.getRealm();
		return realm == null ? null : realm.getValue();
	}

	/**
	 * The allocation reservation token.
	 */
	public byte[] getReservationToken() {
		byte[] bytes = null;
		if (_response != null) {
			STUNReservationTokenAttribute reservationToken = _response.getReservationToken();
			if (reservationToken != null) {
				bytes = reservationToken.getToken();
			}
		}
		return bytes;
	}

	/**
	 * Whether to reserve the next higher port number (for RTCP).
	 */
	public boolean getReserveNextHigher() {
		STUNEvenPortAttribute evenPort = _request.getEvenPort();
		// False when the request carries no even port attribute.
		return evenPort == null ? false : evenPort._reserveNextHigher;
	}

	/**
	 * The allocated socket address.
	 */
	public TransportAddress getSocketAddress() {
		TransportAddress addr = null;
		if (_response != null) {
			STUNXorRelayedAddressAttribute relayedAddress = _response.getXorRelayedAddress();
			if (relayedAddress != null) {
				addr = new TransportAddress(relayedAddress.getIPAddress(), relayedAddress.getPort());
			}
		}
		return addr;
	}

	/**
	 * Whether the allocation was successful.
	 */
	public boolean getSuccess() {
		// Without a response the allocation counts as unsuccessful.
		return _response == null ? false : Global.equals(_response.getMessageType(), STUNMessageType.SuccessResponse);
	}

	/**
	 * The allocation username.
	 */
	public String getUsername() {
		STUNUsernameAttribute username = _request.getUsername();
		return username == null ? null : username.getValue();
	}

	/**
	 * Adds an even port attribute to the request.
	 */
	public void setEvenPort(boolean value) {
		// value is ignored; this keeps the current reserve-next-higher flag and makes sure an even
		// port attribute is present.
		_request.setEvenPort(new STUNEvenPortAttribute(getReserveNextHigher()));
	}

	/**
	 * The allocation nonce.
	 */
	public void setNonce(String value) throws Exception {
		_request.setNonce(new STUNNonceAttribute(value));
	}

	/**
	 * The allocation realm.
	 */
	public void setRealm(String value) throws Exception {
		_request.setRealm(new STUNRealmAttribute(value));
	}

	/**
	 * Whether to reserve the next higher port number (for RTCP).
	 */
	public void setReserveNextHigher(boolean value) {
		// Setting this flag also adds an even port attribute, so getEvenPort becomes true.
		_request.setEvenPort(new STUNEvenPortAttribute(value));
	}

	/**
	 * The allocation username.
	 */
	public void setUsername(String value) throws Exception {
		_request.setUsername(new STUNUsernameAttribute(value));
	}

}
