/*
 * Represents an ICE host candidate that is bound directly to a local UDP socket, or to a virtual
 * UDP socket when no real socket is given. The socket constructor creates a message broker for
 * those sockets and the protocol, registers six handler objects on it, and starts it. The process
 * methods forward outgoing sends and incoming data or STUN traffic to the base-class callbacks.
 * Incoming traffic flagged as relayed is attributed to the linked relayed candidate rather than to
 * this host candidate. The candidate also holds links to its server-reflexive, relayed and
 * peer-reflexive candidates, which are set later through public setters.
 */
package fm.icelink;

import fm.IntegerExtensions;
import fm.Log;
import fm.UdpSocket;

class ICEUdpHostCandidate extends ICEUdpCandidate {
    /**
     * Type preference shared by every host candidate; setLocalPreference passes it, together with
     * the local preference, to the base class to recompute the priority.
     */
    private static byte _typePreference = 126;

    /**
     * Stops the message broker first, then closes whichever socket exists: the real UdpSocket when
     * one was supplied, otherwise the virtual socket.
     */
    public void close(){
        super.getMessageBroker().stop();
        if (this.getSocket() != null){
            this.getSocket().close();
        }
        else {
            this.getVirtualSocket().close();
        }
    }

    private long _adapterSpeed;
    public long getAdapterSpeed(){
        return _adapterSpeed;
    }

    private int localPreference;
    public int getLocalPreference(){
        return this.localPreference;
    }

    private String _mask;
    public String getMask(){
        return _mask;
    }

    private ICEUdpPeerReflexiveCandidate _peerReflexiveCandidate;
    public ICEUdpPeerReflexiveCandidate getPeerReflexiveCandidate(){
        return _peerReflexiveCandidate;
    }

    private StreamProtocol _protocol;
    StreamProtocol getProtocol(){
        return _protocol;
    }

    private ICEUdpRelayedCandidate _relayedCandidate;
    public ICEUdpRelayedCandidate getRelayedCandidate(){
        return _relayedCandidate;
    }

    /**
     * A host candidate is not obtained from a STUN or TURN server, so it has no server address.
     */
    @Override
    public TransportAddress getServerAddress(){
        return null;
    }

    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
    public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate(){
        return _serverReflexiveCandidate;
    }

    private UdpSocket _socket;
    public UdpSocket getSocket(){
        return _socket;
    }

    private VirtualUdpSocket _virtualSocket;
    public VirtualUdpSocket getVirtualSocket(){
        return _virtualSocket;
    }

    /**
     * When socket is null, the base address and port come from virtualSocket instead, so at least
     * one of the two must be non-null or the super call throws a NullPointerException.
     */
    public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, int componentId, String foundation, int priority, long adapterSpeed, String mask, StreamProtocol protocol) throws Exception {
        super(socket == null ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), socket == null ? virtualSocket.getLocalPort() : socket.getLocalPort(), componentId, foundation, priority);

        this.setProtocol(protocol);
        this.setSocket(socket);
        this.setVirtualSocket(virtualSocket);
        this.setAdapterSpeed(adapterSpeed);
        this.setMask(mask);
        // Passes the candidate itself as its own base candidate.
        super.updateFromBaseCandidate(this);

        // All six handlers are registered before start() is called, and the broker receives both
        // sockets so it can work with whichever one is present.
        super.setMessageBroker(new ICEUdpMessageBroker(socket, virtualSocket, protocol));
        super.getMessageBroker().setOnSendRequest(new ICEUdpHostCandidate$1(this, this));
        super.getMessageBroker().setOnSendResponse(new ICEUdpHostCandidate$2(this, this));
        super.getMessageBroker().setOnSendData(new ICEUdpHostCandidate$3(this, this));
        super.getMessageBroker().setOnSTUNRequest(new ICEUdpHostCandidate$4(this, this));
        super.getMessageBroker().setOnSTUNResponse(new ICEUdpHostCandidate$5(this, this));
        super.getMessageBroker().setOnData(new ICEUdpHostCandidate$6(this, this));
        super.getMessageBroker().start();
    }

    /**
     * Address-only form: it sets no socket, protocol or message broker, and only records the
     * address, port, component, foundation and priority.
     */
    public ICEUdpHostCandidate(String ipAddress, int port, int componentId, String foundation, int priority){
        super(ipAddress, port, componentId, foundation, priority);
        super.updateFromBaseCandidate(this);
    }

    final void processData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedCount){
        // Packets dropped for this data stream are reported at debug level, while dropped STUN
        // request and response packets are reported at warn level.
        if (discardedCount > 0){
            if (Log.getIsDebugEnabled()){
                Log.debugFormat("{0} packets discarded while receiving data for {1} stream.", new String[] { IntegerExtensions.toString(Integer.valueOf(discardedCount)), super.getSdpMediaType() });
            }
        }

        // For relayed traffic, this returns whatever relayed candidate has been set, which is null
        // if setRelayedCandidate was never called.
        ICEUdpCandidate candidate = relayed ? this.getRelayedCandidate() : this;
        super.getOnData().invoke(data, candidate, remoteAddress);
    }

    final void processSendData(byte[] data, TransportAddress sourceAddress, TransportAddress remoteAddress){
        super.getOnSendData().invoke(data, sourceAddress, remoteAddress);
    }

    final void processSendRequest(ICESendRequestArgs args){
        super.getOnSendRequest().invoke(args);
    }

    final void processSendResponse(ICESendResponseArgs args){
        super.getOnSendResponse().invoke(args);
    }

    final void processSTUNRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedCount){
        if (discardedCount > 0){
            if (Log.getIsWarnEnabled()){
                Log.warnFormat("{0} packets discarded while receiving peer check request for {1} stream.", new String[] { IntegerExtensions.toString(Integer.valueOf(discardedCount)), super.getSdpMediaType() });
            }
        }
        // Unlike data and responses, the relayed flag is also forwarded to the request callback
        // together with the chosen candidate.
        ICEUdpCandidate candidate = relayed ? this.getRelayedCandidate() : this;
        super.getOnSTUNRequest().invoke(request, candidate, remoteAddress, relayed);
    }

    final void processSTUNResponse(STUNMessage response, TransportAddress remoteAddress, boolean relayed, int discardedCount){
        if (discardedCount > 0){
            if (Log.getIsWarnEnabled()){
                Log.warnFormat("{0} packets discarded while receiving peer check response for {1} stream.", new String[] { IntegerExtensions.toString(Integer.valueOf(discardedCount)), super.getSdpMediaType() });
            }
        }

        ICEUdpCandidate candidate = relayed ? this.getRelayedCandidate() : this;
        super.getOnSTUNResponse().invoke(response, candidate, remoteAddress);
    }

    public void setAdapterSpeed(long adapterSpeed){
        _adapterSpeed = adapterSpeed;
    }

    /**
     * Stores the value, pushes it to the message broker, then recomputes this candidate's priority
     * from type preference 126 and the new local preference.
     */
    public void setLocalPreference(int localPreference) throws Exception {
        this.localPreference = localPreference;

        super.getMessageBroker().setLocalPreference(this.localPreference);
        super.setPriority(ICEUdpHostCandidate._typePreference, this.localPreference);
    }

    public void setMask(String mask){
        _mask = mask;
    }

    public void setPeerReflexiveCandidate(ICEUdpPeerReflexiveCandidate peerReflexiveCandidate){
        _peerReflexiveCandidate = peerReflexiveCandidate;
    }

    private void setProtocol(StreamProtocol protocol){
        _protocol = protocol;
    }

    public void setRelayedCandidate(ICEUdpRelayedCandidate relayedCandidate){
        _relayedCandidate = relayedCandidate;
    }

    public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate serverReflexiveCandidate){
        _serverReflexiveCandidate = serverReflexiveCandidate;
    }

    private void setSocket(UdpSocket socket){
        _socket = socket;
    }

    private void setVirtualSocket(VirtualUdpSocket virtualSocket){
        _virtualSocket = virtualSocket;
    }
}
