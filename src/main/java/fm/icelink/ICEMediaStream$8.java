/*
 * Passes an incoming STUN request, its local candidate, the remote address and the relayed flag
 * unchanged to the stream's processSTUNRequest, catching and discarding any exception it throws.
 */
package fm.icelink;

import fm.Action4;

class ICEMediaStream$8 extends Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> {
    final ICEMediaStream _outer;
    final ICEMediaStream _stream;

    ICEMediaStream$8(ICEMediaStream outer_, ICEMediaStream stream_) {
        super();
        _outer = outer_;
        _stream = stream_;
    }

    @Override
    public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) {
        try {
            _stream.processSTUNRequest(request, localCandidate, remoteAddress, relayed);
        }
        catch (Exception __ex) {
        }

    }

}
