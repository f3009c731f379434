package fm.icelink;

import fm.TcpSocket;

/**
 * TCP ICE host candidate.
 * 
 */
class ICETcpHostCandidate extends ICETcpCandidate {
    /**
     * Type preference combined with the local preference in setLocalPreference to set this
     * candidate's priority.
     */
    private static byte _typePreference = 126;
    private ICETcpRelayedCandidate _relayedCandidate;
    private long _adapterSpeed;
    /**
     * Not range-checked here. The value goes unchanged to the message broker and to the priority.
     */
    private int __localPreference;
    private StreamProtocol _protocol;

    /**
     * Gets the adapter speed.
     * 
     * @return The adapter speed.
     * 
     */
    public long getAdapterSpeed() {
        return _adapterSpeed;
    }

    /**
     * Gets a 16-bit unsigned integer that differentiates between multiple local addresses within a media stream.
     * 
     * @return The local preference.
     * 
     */
    public int getLocalPreference() {
        return __localPreference;
    }

    StreamProtocol getProtocol() {
        return _protocol;
    }

    /**
     * Gets the TCP relayed candidate that should be paired with this candidate.
     * 
     * @return The TCP relayed candidate.
     * 
     */
    public ICETcpRelayedCandidate getRelayedCandidate() {
        return _relayedCandidate;
    }

    /**
     * Gets the server address. Host candidates have none.
     * 
     * @return Always null.
     * 
     */
    @Override
    public TransportAddress getServerAddress() {
        return null;
    }

    private TcpSocket _socket;

    /**
     * Gets the socket used by the host candidate.
     * 
     * @return The socket used by the host candidate.
     * 
     */
    public TcpSocket getSocket() {
        return _socket;
    }

    private VirtualTcpSocket _virtualSocket;

    public VirtualTcpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    /**
     * Instantiates a new instance of <c>ICETcpHostCandidate</c> using the provided socket.
     * 
     * @param socket            The socket.
     * @param virtualSocket     The virtual socket, used when socket is null.
     * @param componentId       The candidate's component id.
     * @param sdpMediaType      The media type of the candidate.
     * @param mediaStreamIndex  The media stream index.
     * @param adapterSpeed      The input and output speed of the adapter.
     * @param protocol          The stream protocol.
     * 
     */
    public ICETcpHostCandidate(TcpSocket socket, VirtualTcpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, StreamProtocol protocol) throws Exception {
        // When socket is null, the virtual socket supplies the address and port. If both are null,
        // this throws NullPointerException.
        super((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), (socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort(), componentId, sdpMediaType, mediaStreamIndex);

        setProtocol(protocol);
        setSocket(socket);
        setVirtualSocket(virtualSocket);
        setAdapterSpeed(adapterSpeed);

        // The candidate acts as its own base.
        super.updateFromBaseCandidate(this);
        // The broker gets both sockets and the protocol directly. Its callbacks can only be
        // attached after it is assigned.
        super.setMessageBroker(new ICETcpMessageBroker(socket, virtualSocket, protocol));
        super.getMessageBroker().setOnSendRequest(new ICETcpHostCandidate$1(this, this));
        super.getMessageBroker().setOnSendResponse(new ICETcpHostCandidate$2(this, this));
        super.getMessageBroker().setOnSendData(new ICETcpHostCandidate$3(this, this));
        super.getMessageBroker().setOnSTUNRequest(new ICETcpHostCandidate$4(this, this));
        super.getMessageBroker().setOnSTUNResponse(new ICETcpHostCandidate$5(this, this));
        super.getMessageBroker().setOnData(new ICETcpHostCandidate$6(this, this));
    }

    /**
     * Instantiates a new instance of <c>ICETcpHostCandidate</c>.
     * 
     * @param ipAddress         The IP address.
     * @param port              The port.
     * @param componentId       The candidate's component id.
     * @param sdpMediaType      The media type of the candidate.
     * @param mediaStreamIndex  The media stream index.
     * 
     */
    public ICETcpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) {
        // This constructor creates no sockets and no message broker.
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);

        super.updateFromBaseCandidate(this);
    }

    final void processData(byte[] response, TransportAddress localAddress, boolean relayed) {
        // Relayed traffic is attributed to the paired relayed candidate. If none was set, null is
        // passed on.
        ICETcpCandidate localCandidate = (relayed) ? getRelayedCandidate() : this;        
        super.getOnData().invoke(response, localCandidate, localAddress);
    }

    final void processSendData(byte[] request, TransportAddress localAddress, TransportAddress remoteAddress) {
        super.getOnSendData().invoke(request, localAddress, remoteAddress);
    }

    final void processSendRequest(ICESendRequestArgs args) {        
        super.getOnSendRequest().invoke(args);
    }

    final void processSendResponse(ICESendResponseArgs args) {
        super.getOnSendResponse().invoke(args);
    }

    final void processSTUNRequest(STUNMessage request, TransportAddress localAddress, boolean relayed) {
        ICETcpCandidate localCandidate = (relayed) ? getRelayedCandidate() : this;
                
        super.getOnSTUNRequest().invoke(request, localCandidate, localAddress, relayed);
    }

    final void processSTUNResponse(STUNMessage response, TransportAddress localAddress, boolean relayed) {
        ICETcpCandidate localCandidate = (relayed) ? getRelayedCandidate() : this;        
        super.getOnSTUNResponse().invoke(response, localCandidate, localAddress);
    }

    /**
     * Sets adapter speed.
     * 
     * @param adapterSpeed The adapter speed.
     * 
     */
    public void setAdapterSpeed(long adapterSpeed) {
        _adapterSpeed = adapterSpeed;
    }

    /**
     * Sets the 16-bit unsigned integer that differentiates between multiple local addresses within a media stream.
     * 
     * @param localPreference The local preference.
     * 
     */
    public void setLocalPreference(int localPreference) throws Exception {
        // The broker's local preference is updated before the priority is recomputed with type
        // preference 126.
        __localPreference = localPreference;
        super.getMessageBroker().setLocalPreference(__localPreference);
        super.setPriority(_typePreference, __localPreference);
    }

    private void setProtocol(StreamProtocol protocol) {
        _protocol = protocol;
    }

    /**
     * Sets the TCP relayed candidate that should be paired with this candidate.
     * 
     * @param relayedCandidate The TCP relayed candidate.
     * 
     */
    public void setRelayedCandidate(ICETcpRelayedCandidate relayedCandidate) {
        _relayedCandidate = relayedCandidate;
    }

    private void setSocket(TcpSocket socket) {
        _socket = socket;
    }

    private void setVirtualSocket(VirtualTcpSocket virtualSocket) {
        _virtualSocket = virtualSocket;
    }
}
