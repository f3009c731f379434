/*
 * Carries one server event to handlers: the server and remote address fixed at construction, the
 * event type, the protocol, and the info object that matches the kind of event, plus the
 * cancellation state. Setters and the cancellation getters are package-private, so code in this
 * package fills the object and reads the outcome, while handlers read the public getters and can
 * change state only through cancel.
 */
package fm.icelink;

import fm.Global;

public class ServerEventArgs {

    private AllocateInfo _allocateInfo;
    /**
     * Becomes true only through cancel on a before event or through the package-private setter;
     * nothing in this class clears it.
     */
    private boolean _cancelled;
    /**
     * Stored exactly as passed to cancel, including null.
     */
    private String _cancelledError;
    private ConnectInfo _connectInfo;
    private ConnectionBindInfo _connectionBindInfo;
    private CreatePermissionInfo _createPermissionInfo;
    private EventType _eventType;
    private ProtocolType _protocolType;
    private ReceiveInfo _receiveInfo;
    private RefreshInfo _refreshInfo;
    private TransportAddress _remoteAddress;
    private SendInfo _sendInfo;
    private Server _server;

    /**
     * Cancel a before event.
     */
    public void cancel(String cancelledError) {
        // only before events can be cancelled; other event types are ignored
        if (Global.equals(getEventType(), EventType.BeforeBinding) ||
            Global.equals(getEventType(), EventType.BeforeAllocate) ||
            Global.equals(getEventType(), EventType.BeforeCreatePermission) ||
            Global.equals(getEventType(), EventType.BeforeRefresh) ||
            Global.equals(getEventType(), EventType.BeforeSend))
        {
            setCancelled(true);
            setCancelledError(cancelledError);
        }
    }

    public AllocateInfo getAllocateInfo() {
        return _allocateInfo;
    }

    /**
     * Package-private, so handlers can request cancellation but cannot read or undo it through
     * this object.
     */
    boolean getCancelled() {
        return _cancelled;
    }

    String getCancelledError() {
        return _cancelledError;
    }

    public ConnectInfo getConnectInfo() {
        return _connectInfo;
    }

    public ConnectionBindInfo getConnectionBindInfo() {
        return _connectionBindInfo;
    }

    public CreatePermissionInfo getCreatePermissionInfo() {
        return _createPermissionInfo;
    }

    public EventType getEventType() {
        return _eventType;
    }

    public ProtocolType getProtocolType() {
        return _protocolType;
    }

    public ReceiveInfo getReceiveInfo() {
        return _receiveInfo;
    }

    public RefreshInfo getRefreshInfo() {
        return _refreshInfo;
    }

    public TransportAddress getRemoteAddress() {
        return _remoteAddress;
    }

    public SendInfo getSendInfo() {
        return _sendInfo;
    }

    public Server getServer() {
        return _server;
    }

    /**
     * Only server and remote address are set here; the event type and info objects are set
     * afterwards through setters, so cancel behaves according to whatever event type has been set
     * by the time a handler calls it.
     */
    ServerEventArgs(Server server, TransportAddress remoteAddress) {
        setServer(server);
        setRemoteAddress(remoteAddress);
    }

    void setAllocateInfo(AllocateInfo value) {
        _allocateInfo = value;
    }

    /**
     * Unlike cancel, this setter applies no event-type check.
     */
    void setCancelled(boolean value) {
        _cancelled = value;
    }

    void setCancelledError(String value) {
        _cancelledError = value;
    }

    void setConnectInfo(ConnectInfo value) {
        _connectInfo = value;
    }

    void setConnectionBindInfo(ConnectionBindInfo value) {
        _connectionBindInfo = value;
    }

    void setCreatePermissionInfo(CreatePermissionInfo value) {
        _createPermissionInfo = value;
    }

    void setEventType(EventType value) {
        _eventType = value;
    }

    void setProtocolType(ProtocolType value) {
        _protocolType = value;
    }

    void setReceiveInfo(ReceiveInfo value) {
        _receiveInfo = value;
    }

    void setRefreshInfo(RefreshInfo value) {
        _refreshInfo = value;
    }

    void setRemoteAddress(TransportAddress value) {
        _remoteAddress = value;
    }

    void setSendInfo(SendInfo value) {
        _sendInfo = value;
    }

    void setServer(Server value) {
        _server = value;
    }

}
