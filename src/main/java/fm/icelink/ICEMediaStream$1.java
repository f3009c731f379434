/*
 * Forwards a single value to the stream's closeComplete; any exception it throws is caught and
 * dropped, so the caller of invoke never sees it.
 */
package fm.icelink;

import fm.SingleAction;

class ICEMediaStream$1 extends SingleAction<Object> {
    final ICEMediaStream _outer;
    final ICEMediaStream _stream;

    ICEMediaStream$1(ICEMediaStream outer_, ICEMediaStream stream_) {
        super();
        _outer = outer_;
        _stream = stream_;
    }

    @Override
    public void invoke(Object value) {
        try {
            _stream.closeComplete(value);
        }
        catch (Exception __ex) {
        }

    }

}
