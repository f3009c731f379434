/*
 * Runs one SCTP association over an ICE component. It performs the INIT, INIT_ACK, COOKIE_ECHO and
 * COOKIE_ACK handshake, splits outgoing messages into DATA chunks, reassembles received ones and
 * exchanges SACKs. processIncomingSCTPPacket updates the shared association state and receive
 * queue and queues replies. The thread started by open runs processOutgoingQueueLoop, which
 * applies SACKs to the send queue and calls buildSCTPPacket to pack chunks for DTLS sending.
 * Queues and state are guarded by _sendLock, whose pulse wakes that thread, and timed control
 * chunks spawn threads running initT1Loop to resend them.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteCollection;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NullableLong;
import fm.SingleAction;

import java.util.ArrayList;

class ICESctpManager
{
    /**
     * Only chooses between timestamped debugFormat messages and shorter plain ones; it never
     * changes what is sent or accepted.
     */
    private boolean _produceVerboseLoggingForSCTP = false;
    private ICEComponent _component;
    /**
     * True between open and close; processOutgoingQueueLoop runs while it is true, and open
     * refuses to start a second thread while it is set.
     */
    private boolean _active;
    /**
     * An incoming INIT is answered with an INIT_ACK only when this is true.
     */
    boolean _sctpIsServer;
    /**
     * Background thread running processOutgoingQueueLoop; each successful open creates a new one.
     */
    private ManagedThread _outgoingQueueThread;
    /**
     * DATA chunks received but not yet removed, keyed by TSN; delivered chunks stay, marked
     * raised, until the front-cleaning step in processIncomingSCTPPacket removes them.
     */
    private SCTPDataQueue _receiveDATAQueue;
    /**
     * Outgoing DATA chunks keyed by TSN; a chunk leaves only when a SACK's cumulative TSN covers
     * it or close empties the queue.
     */
    private SCTPDataQueue _sendDATAQueue;
    /**
     * Control chunks awaiting transmission; buildSCTPPacket takes at most one per packet.
     */
    private SCTPSendControlChunkQueue _sendControlChunkQueue;
    /**
     * How many send-queue chunks buildSCTPPacket has examined, whether sent or skipped, in the
     * current pass; reset to zero at the top of each outgoing loop iteration so every pass rescans
     * from the earliest TSN.
     */
    private int _dataChunksProcessedForSending;
    /**
     * Monitor for all queue and association-state changes, and the condition that
     * processOutgoingQueueLoop halts on; every place that queues work pulses it.
     */
    private ManagedCondition _sendLock;
    /**
     * ERROR chunk reporting unrecognized INIT_ACK parameters; buildSCTPPacket appends it to the
     * COOKIE_ECHO when both fit within 1050 bytes, otherwise it is queued on its own once
     * COOKIE_ACK arrives.
     */
    private SCTPErrorChunk _errorToCombineWithCookieEcho;
    /**
     * TSN just before the next send-queue chunk to examine; each outgoing pass resets it to the
     * earliest queued TSN minus one.
     */
    private long _lastTSNExaminedForSending;
    /**
     * Packets sent since the outgoing thread last slept; a value of one or more makes it sleep 1
     * ms before building the next packet.
     */
    private int _numberOfPacketsSentSinceLastProcessorYield;

    // association states: 1 CLOSED, 2 COOKIE_WAIT, 3 COOKIE_ECHOED, 4 ESTABLISHED
    private SCTPAssociationState _associationState;

    /**
     * Recomputed every pass: true once the earliest allowed retransmission time is set (not -1)
     * and has passed, which lets buildSCTPPacket resend chunks that were transmitted but not
     * acked.
     */
    private boolean _dataRetransmissionMode;

    /**
     * Timer action of the control chunk in the packet being built; when it is non-null after
     * packing, buildSCTPPacket starts a thread running it with the sent packet.
     */
    private SingleAction<ManagedThread> _controlsTimeoutThread;

    /**
     * Set when untransmitted DATA exists, by sendData or by SACK processing; read once per pass to
     * decide whether data packets are due, then cleared.
     */
    private boolean _newDATAAvailable;

    /**
     * Set first in close so that sendSCTP drops packets instead of throwing once the component has
     * been detached.
     */
    private boolean _shutdownInitated;

    /**
     * Receives each reassembled message with its stream identifier; raiseReceivedMessage invokes
     * it without a null check, so it must be set before DATA arrives.
     */
    private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;

    /**
     * Rebuilds a message from the TSN of its ending chunk by walking backward with decrementTSN
     * until a chunk flagged as beginning. Chunks are collected end-first and copied in reverse, so
     * the bytes come out in TSN order while tsns holds the TSNs end-first. Example: chunks 7
     * (beginning), 8 and 9 with TSN 9 give the bytes of 7, 8, 9 and tsns {9, 8, 7}. The starting
     * TSN must be queued; a missing predecessor logs an error and yields only the part found.
     */
    private void assembleMessage(Holder<byte[]> data, Holder<long[]> tsns, long TSN)
    {
        ArrayList<SCTPDataChunk> messageQueue = new ArrayList<SCTPDataChunk>();
        ArrayList<LongHolder> messageTSNs = new ArrayList<LongHolder>();

        boolean endOfMessage = false;
        long checkTSN = TSN;
        ByteCollection output = new ByteCollection();

        while (!endOfMessage)
        {
            messageQueue.add(_receiveDATAQueue.getChunk(checkTSN));
            messageTSNs.add(new LongHolder(checkTSN));
            if (_receiveDATAQueue.getChunk(checkTSN).getBeginning() == true)
            {
                endOfMessage = true;
            }
            else
            {
                checkTSN = SCTPAuxilary.decrementTSN(checkTSN);
                if (!_receiveDATAQueue.chunkExists(checkTSN)) 
                {
                    Log.error(
                    	"SCTP: While assembling, did not encounter the beginning of the message in the receiving queue.");
                    endOfMessage = true;
                }
            }
        }
        for (int c = ArrayListExtensions.getCount(messageQueue) - 1; c > -1; c--)
        {
            output.addRange(messageQueue.get(c).getUserData());
        }
        data.setValue(output.toArray());
        tsns.setValue(new long[ArrayListExtensions.getCount(messageTSNs)]);
        for(int i = 0; i < ArrayExtensions.getLength(tsns.getValue()); i++)
        {
        	tsns.getValue()[i] = messageTSNs.get(i).getValue();
        }
    }

    /**
     * Builds and sends at most one packet whose chunks stay under the 1050-byte mtu, and returns
     * true when something was left behind (more control chunks, a SACK that did not fit, or
     * unexamined DATA), so processOutgoingQueueLoop keeps calling it. The packet holds at most one
     * control chunk, then the pending SACK if due, then DATA if the control chunk allows bundling
     * and the state allows sending. It relies on processOutgoingQueueLoop having reset the scan
     * position and counters for this pass.
     */
    private boolean buildSCTPPacket() throws Exception
    {
        synchronized(_sendLock)
        {
            long mtu = 1050;
            // Cleared so that a timer thread is started only for a control chunk packed in this
            // call.
            _controlsTimeoutThread = null;
            // Packets normally carry the peer's verification tag.
            long destinationAddress = _associationState.getPeerVerificationTag();
            boolean dataCanBeBundled = true;
            boolean notYetEmptied = false;
            ArrayList<SCTPChunk> chunkCollection = new ArrayList<SCTPChunk>();
            int totalSize = 0;
            //items of the control chunk queue
            if(_sendControlChunkQueue.getCount() > 0)
            {
                SCTPControlChunk controlChunk = _sendControlChunkQueue.dequeue();
                // While CLOSED there is no peer tag in the association state yet, so an INIT_ACK
                // is addressed with the peer verification tag stored in its own state cookie.
                if (controlChunk.getType() == SCTPChunkType.getInitAck())
                	destinationAddress = ((SCTPInitAckChunk)controlChunk).getStateCookieChunk().getStateCookie().getPeerVerificationTag();
                // A control chunk that cannot bundle keeps all DATA and the data-sending branch
                // out of this packet.
                dataCanBeBundled &= controlChunk.getCanBundleWithDataAndSACKChunks();
                chunkCollection.add(controlChunk);
                _controlsTimeoutThread = controlChunk.getTimeoutTimerThread();
                // The deferred ERROR chunk rides with COOKIE_ECHO only when their combined size is
                // within the mtu; otherwise it waits until COOKIE_ACK is received.
                if (controlChunk.getType() == SCTPChunkType.getCookieEcho()
                    && _errorToCombineWithCookieEcho != null
                    && (ArrayExtensions.getLength(controlChunk.getBytes()) + ArrayExtensions.getLength(_errorToCombineWithCookieEcho.getBytes())) <= mtu)
                {
                    chunkCollection.add(_errorToCombineWithCookieEcho);
                    _errorToCombineWithCookieEcho = null;
                }
                // Only one control chunk goes per packet, so any remainder makes the caller build
                // another.
                if (_sendControlChunkQueue.getCount() > 0)
                {
                    notYetEmptied = true;
                }
            }
            // A SACK goes out only after its earliest allowed send time has passed and while the
            // counter of DATA packets awaiting acknowledgement is positive.
            if((_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds())
            		&& (_associationState.getSACKCounter() > 0))
            {
                for(SCTPChunk chunk : chunkCollection)
                {
                    totalSize += ArrayExtensions.getLength(chunk.getBytes());
                }
                SCTPSackChunk SACKOnDATA = _associationState.getSACKOnReceivedDATA();
                
                // The SACK must leave room under the mtu; when it does not, the return value asks
                // for another packet.
                if(0 < mtu - (totalSize + ArrayExtensions.getLength(SACKOnDATA.getBytes())))
                {
                    // Sending the SACK resets the counter and sets the next allowed SACK time 500
                    // ms ahead, which incoming DATA can pull back to now.
                    _associationState.setSACKCounter(0);                                       
                    chunkCollection.add(SACKOnDATA);
                    _associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + 500);
                }
                else
                {
                    notYetEmptied = true;
                }
            }                

            //send data        
            if (_sendDATAQueue.getCount() > 0 
            		&& dataCanBeBundled && SCTPStates.canSendDataChunksInState(_associationState.getState()))
            {
                for (SCTPChunk chunk : chunkCollection)
                {
                    totalSize += ArrayExtensions.getLength(chunk.getBytes());
                }
                boolean noMoreData = false;
                // Scans the send queue in TSN order after _lastTSNExaminedForSending until the mtu
                // is reached or every queued chunk has been examined in this pass.
                while (!noMoreData && _sendDATAQueue.getCount() > _dataChunksProcessedForSending)
                {
                    /*****We will try to see the nth data chunk in
                     * the queue. If it is to be resent, then the n+1th
                     * element will become the nth element of the queue,
                     * so just try to access the nth element every loop until
                     * the bundle is full*/
                    long tsn = _lastTSNExaminedForSending;
                    SCTPDataChunk dataChunk = null; 
                    while(dataChunk == null)
                    {
                     	tsn = SCTPAuxilary.incrementTSN(_lastTSNExaminedForSending);
                        dataChunk = _sendDATAQueue.getChunk(tsn);
                    }
                    
                    // A chunk is taken when it is unacked and either never transmitted (negative
                    // transmission time) while CWND is below its cap, or already transmitted while
                    // retransmission mode is on; anything else is skipped but still counted as
                    // examined.
                    if (!dataChunk.getAcked() && ((dataChunk.getTransmissionTime() < 0 && _associationState.getCWND() < _associationState.getMaximumStaticCWND()) || (_dataRetransmissionMode && dataChunk.getTransmissionTime() > 0)))
                    {//get unsent or unacked data and put it into the outgoing bundle array
                        // A chunk that would reach the mtu ends the scan without being counted, so
                        // the next packet starts with it.
                        if (ArrayExtensions.getLength(dataChunk.getBytes()) + totalSize < mtu)
                        {                            
                            _dataChunksProcessedForSending ++;
                            _lastTSNExaminedForSending = tsn;
                            chunkCollection.add(dataChunk);
                            if (dataChunk.getTransmissionTime() < 0)
                            {
                                // CWND counts outstanding chunks, so only first transmissions add
                                // to it; transmitted unacked chunks were already counted by
                                // processOutgoingQueueLoop.
                                _associationState.setCWND(_associationState.getCWND() + 1);
                            }
                            // The timestamp marks the chunk as transmitted, which decides its
                            // later CWND counting and retransmission eligibility.
                            dataChunk.setTransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                        }
                        else
                        {
                            noMoreData = true;
                            continue;
                        }                                                                                                               
                    }
                    else
                    {//skip this chunk
                        _dataChunksProcessedForSending ++;
                        _lastTSNExaminedForSending = tsn;
                        continue;
                    }
                    totalSize += ArrayExtensions.getLength(dataChunk.getBytes());
                }
                // Chunks not yet examined in this pass call for another packet.
                if (_sendDATAQueue.getCount() > _dataChunksProcessedForSending)
                {
                    notYetEmptied = true;
                }
            }
            // Both header ports are fixed; only the verification tag chosen above varies.
            SCTPCommonHeader hdr = new SCTPCommonHeader(5000, 5000, destinationAddress);

            if(ArrayListExtensions.getCount(chunkCollection) > 0)
            {
                SCTPPacket res = new SCTPPacket(hdr, chunkCollection.toArray(new SCTPChunk[0]));
                if(res != null)
                {
                    sendSCTP(res);
                    _numberOfPacketsSentSinceLastProcessorYield ++;
                    // A timed control chunk gets its own background thread running the timer
                    // action with this packet and the state at sending time, which initT1Loop
                    // compares against to stop once the state moves on.
                    if(_controlsTimeoutThread != null)
                    {
                        ManagedThread timeoutTimerThread = new ManagedThread(_controlsTimeoutThread, true);
                        timeoutTimerThread.setState(new ICESctpResendInitArgs(res, _associationState.getState()));
        				timeoutTimerThread.setIsBackground(true);
        				timeoutTimerThread.start();
                    }
                }
            }
            return notYetEmptied;
        }
    }

    /**
     * In CLOSED any tag is accepted, because INIT and COOKIE_ECHO arrive before this side holds a
     * tag to check against; in every other state the header tag must equal our own verification
     * tag.
     */
    private boolean checkVerificationTag(SCTPPacket packet)
    {
        if (1 == _associationState.getState())
        {
            return true;
        }
        else
        {
            return _associationState.getMyVerificationTag() == packet.getHeader().getVerificationTag();
        }
    }

    /**
     * Moves to CLOSED, stops the outgoing loop and fails every queued message, then detaches the
     * component. Walking from the earliest TSN, it visits existing chunks until as many as the
     * queue held were seen, raising failure on each ending chunk, since one send-args object is
     * shared by all chunks of a message. _shutdownInitated is set before taking the lock so a send
     * already in progress drops its packet instead of throwing.
     */
    public void close()
    {
        Log.debug("SCTP: Shutdown association");
        _shutdownInitated = true;
        synchronized(_sendLock)
        {
            _associationState.setState(1);
            _active = false;
            // The count is taken first because the walk steps over TSN gaps and needs to know when
            // every chunk has been visited.
            long packetsToPractice = _sendDATAQueue.getCount();
            //clean up the send queues
            if (packetsToPractice > 0)
            {
                long tsn = _sendDATAQueue.getEarliestTSN();
                long packetsFound = 0;
                boolean moreData = true;
                
                while(moreData)
                {
                    if (_sendDATAQueue.chunkExists(tsn))
                    {
                        SCTPDataChunk chunk = _sendDATAQueue.getChunk(tsn);
                        packetsFound ++;
                        if (chunk.getEnding())
                        {
                            if(chunk.getSendArgs() != null)
                            {
                            	chunk.getSendArgs().raiseFailure(null, null, 
                            			new Exception("SCTP: message delivery not acknowledged before shutdown."));
                            }
                        }                                            
                    }

                    tsn = SCTPAuxilary.incrementTSN(tsn);
                    moreData = packetsFound < packetsToPractice;
                }
                _sendDATAQueue.removeAll();
            }
            //Pulse the threads
            _sendLock.pulse();
        }
        // Done outside the lock; from here sendSCTP finds no component and, with shutdown flagged,
        // drops packets.
        setComponent(null);
    }

    public ICEComponent getComponent()
    {
        return _component;
    }

    /**
     * SACK counter value at which a SACK becomes due immediately; two DATA packets reach it.
     */
    private int getNewDataPacketCountTrigger()
    {
        return 2;
    }

    DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }

    /**
     * Milliseconds added to the earliest allowed retransmission time whenever a data packet is
     * scheduled after that time has passed.
     */
    private int getT3TimerExtension()
    {
        return 1000;
    }

    /**
     * Sets up empty queues and the association state but sends nothing until open is called. Both
     * channel counts must be at least 1 or an exception is thrown, although the component is
     * assigned before that check. The static CWND cap of 300 limits how many transmitted unacked
     * DATA chunks may be outstanding before new data stops being sent.
     */
    public ICESctpManager(ICEComponent component, int maximumOutboundChannels, int maximumInboundChannels, long verificationTag, 
    		EmptyAction onInitialializationSucceeded, EmptyAction onInitializationFailed) throws Exception
    {
    	_shutdownInitated = false;
        _active = false;

        _receiveDATAQueue = new SCTPDataQueue();

        _sendLock = new ManagedCondition();
        setComponent(component);
        
        if (maximumInboundChannels < 1)
        {
        	throw new Exception("SCTP: Maximum supported number of inbound channels must be at least 1");
        }
        if(maximumOutboundChannels < 1)
        {
        	throw new Exception("SCTP: Desirable number of outbound channels must be at least 1");
        }
        _associationState = new SCTPAssociationState(maximumOutboundChannels, maximumInboundChannels, verificationTag);
        _associationState.setOnAssociationInitiationSuccess(onInitialializationSucceeded);
        _associationState.setOnAssociationInitiationFailure(onInitializationFailed);
        _associationState.setMaximumStaticCWND(300);

        _sendControlChunkQueue = new SCTPSendControlChunkQueue();
        _sendDATAQueue = new SCTPDataQueue();

    }

    /**
     * Starts the handshake as the initiating side, only from CLOSED: it picks a random nonzero
     * verification tag, also uses it as the first TSN to send, queues an INIT with a T1 timer
     * action and moves to COOKIE_WAIT. From any other state it logs and invokes the failure
     * callback instead of throwing.
     */
    public void initiate()
    {
    	//an association can only be initiated from the CLOSED state
        if (_associationState.getState() == 1)
        {
            synchronized(_sendLock)
            {
                // The random draw is scaled to the range up to 0xFFFFFFFF and raised to at least
                // 1, so a draw of 0.0 gives tag 1 and the tag is never zero.
                _associationState.setMyVerificationTag(MathAssistant.max(1, (long)(.00 + (.00 + (double)(0xFFFFFFFFL)*LockedRandomizer.nextDouble()))));
                _associationState.setNextTSNToSend(_associationState.getMyVerificationTag());
                SCTPInitChunk init = 
                        new SCTPInitChunk(_associationState.getMyVerificationTag(), _associationState.getARWND(), 
                        		_associationState.getOutboundChannels().getCount(), _associationState.getInboundChannels().getCount(), 
                        		_associationState.getNextTSNToSend(), null, _associationState.getPartialReliabilitySupport(), 
                        		_associationState.getAuthenticatedChunksSupport(), 
                        		_associationState.getSCTPDynamicAddressReconfigurationSupport(), null, null, null);

                _associationState.setState(2);

                // When the packet carrying this INIT is sent, buildSCTPPacket starts a thread
                // running initT1Loop, which resends it until the state leaves COOKIE_WAIT or the
                // retransmission budget runs out.
                init.setTimeoutTimerThread(new ManagedThreadAction<ICESctpManager>(this)
                {
                	protected void onExecute()
                	{
               			( (ICESctpManager)getState() ).initT1Loop(getManagedThread());
                	}
                });

                _sendControlChunkQueue.enqueue(init);
                if(_produceVerboseLoggingForSCTP)
                {
                    Log.debugFormat("SCTP: sending INIT at {0} and moving into the COOKIE_WAIT state.", 
                    		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                }
                else
                {
                    Log.debug("SCTP: sending INIT and moving into the COOKIE_WAIT state.");
                }
                // Wakes the outgoing thread so the INIT is sent now rather than after its current
                // wait.
                _sendLock.pulse();
            }
        }
        else
        {
            Log.error("SCTP: Cannot initiate an association when connection is not closed.");
            if(_associationState.getOnAssociationInitiationFailure() != null)
            	_associationState.getOnAssociationInitiationFailure().invoke();
        }
    }

    /**
     * Resends a control packet every 200 ms while the association stays in the state recorded when
     * the packet was sent, spending the association's init retransmission budget one per resend.
     * Once the budget is below 1, the next tick decrements it once more and calls
     * setToClosedOnFailure, and the now-negative budget ends the loop even if the state did not
     * change. Both conditions are checked again under _sendLock because a reply may change the
     * state during the sleep. The thread state must be the ICESctpResendInitArgs supplied by
     * buildSCTPPacket.
     */
    final void initT1Loop(ManagedThread managedThread) throws Exception
    {
        int originalState = ((ICESctpResendInitArgs)managedThread.getState()).getState();
        SCTPPacket packet = ((ICESctpResendInitArgs)managedThread.getState()).getPacket();
        if(_produceVerboseLoggingForSCTP)
        {
            Log.debugFormat("SCTP scheduling retransmission of a control chunk {0} at {1}.", 
            		IntegerExtensions.toString(packet.getChunks()[0].getType()), 
            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
        }
        
        while (_associationState.getState() == originalState && _associationState.getInitRetransmitsRemaining() >= 0)
        {
            managedThread.loopBegin();
            
            ManagedThread.sleep(200);

            if (_associationState.getInitRetransmitsRemaining() < 1 && _associationState.getState() == originalState)
            {
                synchronized(_sendLock)
                {
                    if(_associationState.getState() == originalState)
                    {
                        _associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);
                        setToClosedOnFailure();
                        Log.debug("SCTP: Closing connection. Reached the maximum number of retransmissions at the initialization stage.");
                    }
                }
            }
                //if control chunk still has not been acknowledged retransmit, stop when all retransmissions have been exhausted
            else if (_associationState.getState() == originalState)
            {
                synchronized (_sendLock)
                {
                    if (_associationState.getState() == originalState)
                    {
                        if(_produceVerboseLoggingForSCTP)
                        {
                            Log.debugFormat("SCTP retransmission of control chunk {0} at {1}.", 
                            		IntegerExtensions.toString(packet.getChunks()[0].getType()), 
                            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                        }
                        else
                        {
                            Log.debugFormat("SCTP retransmission of control chunk {0}.", 
                            		IntegerExtensions.toString(packet.getChunks()[0].getType()));
                        }
                        sendSCTP(packet);
                        _associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);
                    }
                }
            }            

            managedThread.loopEnd();
        }
    }

    /**
     * Starts the background outgoing thread once; returns false without starting another while
     * already active. The flag is tested and set under _sendLock so two concurrent calls cannot
     * both start threads.
     */
    public boolean open()
    {
        synchronized(_sendLock)
        {
            if(_active)
            	return false;
            _active = true;
        }
        
        // The action is given this manager as its state and runs the outgoing loop on the new
        // thread.
        _outgoingQueueThread = new ManagedThread(new ManagedThreadAction<ICESctpManager>(this)
    	{
    		protected void onExecute()
    		{
    			( (ICESctpManager)getState() ).processOutgoingQueueLoop(getManagedThread());
    		}
    	});
        _outgoingQueueThread.setIsBackground(true);
    	_outgoingQueueThread.start();
    	
        return true;
    }

    /**
     * Handles one received packet: a bad CRC32c drops it silently, a parse failure is logged and
     * dropped, and a wrong verification tag drops it. Chunks are then handled in order, with
     * handshake chunks accepted only as the first chunk. When DATA arrived, it rebuilds a receive
     * bitmap, delivers completed messages, computes the new cumulative TSN and gap ack blocks into
     * a stored SACK, then adjusts the SACK counter and wakes the outgoing thread when a SACK is
     * due or one was received.
     */
    public void processIncomingSCTPPacket(byte[] message, int lengthReceived) throws Exception
    {
        SCTPPacket packet;
        
        if(_produceVerboseLoggingForSCTP)
        {
            Log.debugFormat("SCTP Manager received an SCTP packet at {0}", 
            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
        }
        // Checksum and parsing use only the first lengthReceived bytes of message.
        if(SCTPPacket.verifyCRC32cChecksum(message, 0, lengthReceived)) //check the CRC32C checksum
        {
            try
            {
                packet = SCTPPacket.parseBytes(message, 0, lengthReceived); //parse the packet
            }
            catch(Exception ex)
            {
                Log.error("Failed to parse SCTP packets.");
                return;
            }
            if(packet == null) 
            {
            	Log.warn("Could not parse SCTP packets.");
            }
            else if(checkVerificationTag(packet)) //verify the verification tag
            {                
                // A packet without a chunk array processes no chunks.
                boolean moreToProcess = packet.getChunks() == null ? false : true;
                // Cumulative TSN before this packet; SACK generation starts its bitmap just after
                // it.
                long lastTSN = _associationState.getGreatestCumulativeTSNReceived();
                boolean SACKReceived = false;
                int dataInPacketAccepted = 0;
                int dataChunksInPacket = 0;
                for (int i = 0; i < ArrayExtensions.getLength(packet.getChunks()) && moreToProcess; i++)
                {
                    if(_produceVerboseLoggingForSCTP)
                    {
                        Log.debugFormat("SCTP packet received by manager contains chunk of type {1} at {0}", 
                        		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                        		IntegerExtensions.toString(packet.getChunks()[i].getType()));
                    }
                    if (packet.getChunks()[i].getType() == SCTPChunkType.getInit())
                    {
                        // Only a server in CLOSED answers INIT; no association state is stored,
                        // because respondWithINIT_ACK keeps everything in the cookie it sends.
                        if (_associationState.getState() == 1 && i == 0 && _sctpIsServer) //the INIT must be the first chunk in the packet that the association accepts
                        {
                            //respond with INIT_ACK
                            respondWithINIT_ACK((SCTPInitChunk)packet.getChunks()[0]);
                        }
                        else
                        {
                            Log.debug("SCTP: Association not in CLOSED state when INIT received or control chunk not the first in sequence. Stale packet?");
                        }
                        // Nothing bundled after an INIT is processed, whether or not it was
                        // answered.
                        moreToProcess = false;
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getInitAck())
                    {
                        // Only the initiating side, waiting in COOKIE_WAIT, accepts INIT_ACK.
                        if (_associationState.getState() == 2 && i == 0) //the INITACK must be the first chunk in the packet that the association accepts
                        {
                            //respond with COOKIE_ECHO
                            respondWithCOOKIE_ECHO((SCTPInitAckChunk)(packet.getChunks()[0]));
                        }
                        else
                        {
                            Log.debug("SCTP: Association not in COOKIE_WAIT state when INIT_ACK received or control chunk not the first in sequence. Stale packet?");
                        }
                        moreToProcess = false;
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getCookieEcho())
                    {
                        // ESTABLISHED is accepted too so that a repeated COOKIE_ECHO is answered
                        // with another COOKIE_ACK.
                        if ((_associationState.getState() == 1 ||
                            _associationState.getState() == 4) //this accounts for duplicate cookie receipt
                            && i == 0) //cookieecho must be the first chunk
                        {
                            //respondWithCOOKIE_ACK                            
                            boolean cookieAccepted = respondWithCOOKIE_ACK((SCTPCookieEchoChunk)(packet.getChunks()[0]), packet.getHeader());
                            // Accepting the cookie can replace the cumulative TSN, so the SACK
                            // base is refreshed for DATA bundled after the cookie.
                            lastTSN = _associationState.getGreatestCumulativeTSNReceived();
                            // A false result from respondWithCOOKIE_ACK, whether from a stale
                            // cookie, a tag mismatch or an unreadable cookie, closes the
                            // association and stops processing this packet.
                            if(!cookieAccepted)
                            {
                                moreToProcess = false;
                                setToClosedOnFailure();
                            }
                        }                           
                        else
                        {
                            Log.debug("SCTP: Cookie received in state other than CLOSED or control chunk not the first in sequence. Stale packet?");
                            moreToProcess = false;
                        }
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getCookieAck())
                    {
                        if (_associationState.getState() == 3 && i == 0)
                        {
                        	synchronized (_sendLock)
        	        		{
	                            // Entering ESTABLISHED ends the T1 thread resending COOKIE_ECHO,
	                            // since its state no longer matches; any ERROR chunk that could
	                            // not ride with the cookie is queued now, and the retransmission
	                            // budget is refilled.
	                            setAssociationEstablished();
	                            _associationState.setInitRetransmitsRemaining(6000);
	                            if (_errorToCombineWithCookieEcho != null)
	                            {
	                            	_sendControlChunkQueue.enqueue(_errorToCombineWithCookieEcho);
	                                _errorToCombineWithCookieEcho = null;
	                                _sendLock.pulse();
	                            }
        	        		}
                        }
                        else
                        {
                            Log.debug("SCTP: Cookie_ACK received in state other than SCTPStates.COOKIE_ECHOED or control chunk not the first in sequence. Stale packet?");
                            moreToProcess = false;
                        }
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getData())
                    {
                        // DATA is accepted in COOKIE_ECHOED, ESTABLISHED and states 5 to 7.
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 6 || _associationState.getState() == 3)
                        {
                            dataChunksInPacket ++;
                            SCTPDataChunk dataChunk = (SCTPDataChunk)packet.getChunks()[i];
                            //TSNs lying beyond the advertised receive window are dropped
                            if (isWithinReceiveWindow(dataChunk.getTSN()))
                            {
                                // The highest TSN seen is tracked even for chunks not stored,
                                // because it sets the end of the SACK bitmap.
                                if (SCTPAuxilary.compareTSNs(dataChunk.getTSN(), _associationState.getGreatestReceivedTSN()) == 1)
                                {
                                    _associationState.setGreatestReceivedTSN(dataChunk.getTSN());
                                }
                                //if the tsn succedes the greatest consecutive tsn received:
                                if (SCTPAuxilary.compareTSNs(dataChunk.getTSN(), _associationState.getGreatestCumulativeTSNReceived()) == 1
                                        //if the chunk is not already in the receive queue:
                                        && !_receiveDATAQueue.chunkExists(dataChunk.getTSN()))
                                {
                                    // Only new, non-duplicate chunks count as accepted; the ratio
                                    // of accepted to received DATA later decides how soon a SACK
                                    // is sent.
                                    dataInPacketAccepted++;
                                    _receiveDATAQueue.add(dataChunk);
                                }
                            }
                        }
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getSack())
                    {//can be received in COOKIE_ECHOED state
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 3)
                        {
                            if(_associationState.getFreshestReceivedSACK() == null
                            		|| SCTPAuxilary.compareTSNs(((SCTPSackChunk)packet.getChunks()[i]).getCumulativeTSNACK(), _associationState.getFreshestReceivedSACK().getCumulativeTSNACK()) < 2)
                            {
                                if(_produceVerboseLoggingForSCTP)
                                {
                                    if(_associationState.getFreshestReceivedSACK() != null)
                                    {
                                        Log.debugFormat("New SACK received with the cumulative TSN ACK of {1}, while association's cumulative ACK is {2} at {0}",
                                        		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                                        		LongExtensions.toString(((SCTPSackChunk)packet.getChunks()[i]).getCumulativeTSNACK()), 
                                        		LongExtensions.toString(_associationState.getFreshestReceivedSACK().getCumulativeTSNACK()));
                                    }
                                    else
                                    {
                                    	Log.debugFormat("New SACK received with the cumulative TSN ACK of {1} at {0}",
                                        		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                                        		LongExtensions.toString(((SCTPSackChunk)packet.getChunks()[i]).getCumulativeTSNACK()));
                                    	
                                    }
                                }
                                // Only the freshest SACK is kept; processOutgoingQueueLoop applies
                                // it on its next pass when the flag set further below is true.
                                _associationState.setFreshestReceivedSACK((SCTPSackChunk)packet.getChunks()[i]);
                                SACKReceived = true;
                            }                                
                        }
                        else if (_associationState.getState() == 1)
                        {
                        }
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getHeartbeat())
                    { 
                        if (_associationState.getState() == 4 || _associationState.getState() == 5 || _associationState.getState() == 7 || _associationState.getState() == 3)
                        {
                            try
                            {
                                SCTPHeartbeatChunk heartbeat = (SCTPHeartbeatChunk)packet.getChunks()[i];
                                if(_produceVerboseLoggingForSCTP)
                                {
                                    Log.debugFormat("SCTP: Received a heartbeat. Sending HEARTBEAT_ACK at {0}.", 
                                    		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                                }
                                // The reply is built from the received heartbeat's own information
                                // and queued as a control chunk.
                                SCTPHeartbeatAckChunk response = new SCTPHeartbeatAckChunk(heartbeat.getHeartbeatInfo());

                                if (response != null)
                                {
                                    synchronized(_sendLock)
                                    {
                                        _sendControlChunkQueue.enqueue(response);
                                        _sendLock.pulse();
                                    }
                                }
                            }
                            catch (Exception ex) 
                            {
                                Log.debug("Failure to process incoming SCTP Heartbeats.");
                            }
                        }
                        else
                        {
                            if(_produceVerboseLoggingForSCTP)
                            {
                                Log.debugFormat("SCTP: Received a heartbeat; discarding it because the association is in state {1} at {0}.", 
                                		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                                		IntegerExtensions.toString(_associationState.getState()));
                            }
                        }

                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getHeartbeatAck()) //heartbeat acks are only logged
                    {                    	
                        if(_produceVerboseLoggingForSCTP)
                        {
                            Log.debugFormat("SCTP: Received a heartbeat ack at {0}.", 
                            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                        }
                    }
                    else if (packet.getChunks()[i].getType() == SCTPChunkType.getAbort())
                    {
                        // ABORT only produces a log entry; the association state is not changed
                        // here.
                        if(_produceVerboseLoggingForSCTP)
                        {
                            SCTPAbortChunk abort = (SCTPAbortChunk)packet.getChunks()[i];
                            if(abort.getErrorCauses() != null)
                            {                            	
                                Log.debugFormat("SCTP:  Received ABORT from another peer containing {1} error causes at {0}.", 
                                		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), 
                                		IntegerExtensions.toString(ArrayExtensions.getLength(abort.getErrorCauses())));
                            }
                            else
                            {
                            	Log.debugFormat("SCTP:  Received ABORT from another peer containing no error causes at {0}.", 
                                		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                            }
                        }
                        else
                        {
                            Log.debug("SCTP: Received ABORT from another peer.");
                        }
                    }
                }
                // Chunks the parser marked for reporting are wrapped together as causes in a
                // single ERROR chunk and queued.
                if (packet.getUnrecognizedChunksThatShouldBeReportedToSender() != null)
                {
                    SCTPChunk[] chunksToReportBack = packet.getUnrecognizedChunksThatShouldBeReportedToSender();
                    if(ArrayExtensions.getLength(chunksToReportBack) > 0)
                    {
                        if(_produceVerboseLoggingForSCTP)
                            Log.debugFormat("SCTP: Reporting unrecognised chunks to the other peer at {0}.", 
                            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                        SCTPUnrecognizedChunkType[] unrecognizedChunkErrors = new SCTPUnrecognizedChunkType[ArrayExtensions.getLength(chunksToReportBack)];
                        for (int index = 0; index < ArrayExtensions.getLength(chunksToReportBack); index++)
                        {
                            unrecognizedChunkErrors[index] = (new SCTPUnrecognizedChunkType(chunksToReportBack[index]));
                        }
                        SCTPErrorChunk responseWithUnrecognizedChunkErrors = new SCTPErrorChunk(unrecognizedChunkErrors);

                        synchronized(_sendLock)
                        {
                            _sendControlChunkQueue.enqueue(responseWithUnrecognizedChunkErrors);
                            _sendLock.pulse();
                        }
                    }
                }
                // SACK generation runs only when this packet had DATA and undelivered chunks are
                // queued; the loop below also delivers every message whose chunks are complete.
                if (dataChunksInPacket > 0 && _receiveDATAQueue.getCount() > 0)
                {                    
                    //************SACK generation
                    
                    //Determine whether the message can be processed w.r.t. order
                    
                    //the first tsn array declaring where the window will start for determine gap acks
                    long earliestTSN = _receiveDATAQueue.getEarliestTSN();
                    
                    // If the earliest TSN comes after the one the ack manager has declared valid, then the earliest DATA chunk in queue is actually
                    //the next TSN listed as missing

                    if (SCTPAuxilary.compareTSNs(earliestTSN, SCTPAuxilary.incrementTSN(lastTSN)) == 1)
                    {
                        // If the earliest queued TSN lies beyond the one after the cumulative TSN,
                        // the bitmap starts at the first missing TSN, so bit 0 is false.
                        earliestTSN = SCTPAuxilary.incrementTSN(lastTSN);
                    }

                    long greatestTSN = _associationState.getGreatestReceivedTSN();

                    int numberOfBits;
                    boolean BlockExists = false;
                    
                    if(earliestTSN <= greatestTSN)
                    {//greatest tsn haven't wrapped around
                        // Example: earliest 10 and greatest 14 give 5 bits, one for each TSN from
                        // 10 to 14.
                        numberOfBits = (int)(greatestTSN - earliestTSN) + 1;
                    }
                    else
                    {//greatest tsn have wrapped around
                        // Wrapped case: earliest 0xFFFFFFFE and greatest 1 give 1 + 1 + 1 + 1 = 4
                        // bits for TSNs 0xFFFFFFFE, 0xFFFFFFFF, 0 and 1; BlockExists then makes
                        // the index and TSN translations wrap.
                        numberOfBits = (int)(greatestTSN + 1 + (0xFFFFFFFFL - earliestTSN) - 0 + 1);
                        BlockExists = true;
                    }                                           
                    
                    boolean[] queueCheck = new boolean[numberOfBits];

                    for (long tsn : _receiveDATAQueue.getTSNs())
                    {
                        if (!BlockExists)
                        {
                            queueCheck[(int)(tsn - earliestTSN)] = true;
                        }
                        else
                        {
                            // TSNs above greatestTSN lie before the wrap and index directly from
                            // earliestTSN.
                            if (tsn > greatestTSN)
                            {//The TSN is on the "earlier part" of the queue                                
                                queueCheck[(int)(tsn - earliestTSN)] = true;
                            }
                            else
                            {//The TSN is on the "later part" of the queue
                                // TSNs after the wrap continue the bitmap; in the example above
                                // TSN 0 lands at 0 + 1 + 1 = index 2.
                                queueCheck[(int)(tsn + 1 + (0xFFFFFFFFL - earliestTSN) - 0)] = true;
                            }
                        }
                    }

                    // Counts the run of set bits from index 0; this run is how far the cumulative
                    // TSN advances.
                    int consecutiveTSNCount = 0;
                    
                    boolean consecutiveBit = queueCheck[0];

                    ArrayList<SCTPGapAckBlock> gapAckBlocks = new ArrayList<SCTPGapAckBlock>();

                    SCTPGapAckBlock gapAckBlock = null;

                    boolean inGapBlock = false;

                    boolean inMessage = false;

                    // Gap ack block bounds are offsets from the new cumulative TSN. For bits
                    // T,T,F,T,T,F,T the run is 2, index 3 opens block (2,2), index 5 closes it as
                    // (2,3), and index 6 opens (5,5), which is closed after the loop; with
                    // cumulative TSN earliest+1 these cover earliest+3 to earliest+4 and
                    // earliest+6.
                    for (int i = 0; i < ArrayExtensions.getLength(queueCheck); i++)
                    {                    	
                    	if (consecutiveBit)  //consecutive elements have been received
                        {
                            if (queueCheck[i])
                            {
                                consecutiveTSNCount++;
                            }
                            else
                            {
                                consecutiveBit = false;
                            }
                        }
                        
                    	if (!consecutiveBit)  //can be the most recent end of the consecutive array or initial elements on the queue
                        {                            
                            if (inGapBlock)
                            {                                
                                if (queueCheck[i])
                                {
                                    //"keep building the gap ack block"
                                }
                                else
                                {//the gap ack block has ended 
                                    gapAckBlock.setGapAckBlockEnd(i - consecutiveTSNCount);
                                    gapAckBlocks.add(gapAckBlock);
                                    gapAckBlock = null;
                                    inGapBlock = false;
                                }
                            }
                            else
                            {//the initial gap ack block is ending / the gap ack block after the first is starting
                                if (queueCheck[i])
                                {                                    
                                    gapAckBlock = new SCTPGapAckBlock(i - consecutiveTSNCount + 1, i - consecutiveTSNCount + 1);
                                    inGapBlock = true;
                                }
                            }
                        }
                        
                    	// Delivery walks the bitmap in order: a missing bit resets inMessage,
                    	// unordered messages are raised on their ending chunk, and ordered ones
                    	// only when their stream sequence number equals the channel's next one,
                    	// which then advances.
                    	if(queueCheck[i])//this data chunk has been received
                        {                            
                            SCTPDataChunk chunk = _receiveDATAQueue.getChunk(translateIndextoTSN(i, BlockExists, earliestTSN));
                            if (!chunk.getRaised()) 
                            {
                                if (inMessage) //if a message is being processsed 
                                {
                                    if (chunk.getBeginning())
                                    {//if another message beginning encountered when processing the first message
                                        // This exception propagates out of the method before the
                                        // cleaning step and before the cumulative TSN and SACK are
                                        // updated for this packet.
                                        throw new Exception("SCTP: Encountered an unfinished message");
                                    }
                                    else
                                    {
                                        if (chunk.getEnding())
                                        {
                                            if (chunk.getUnordered())
                                            {
                                                raiseReceivedMessage(chunk.getTSN());
                                            }
                                            else 
                                            {
                                                // An ordered message whose sequence number is not
                                                // yet due is left unraised and stays in the receive
                                                // queue.
                                                if (chunk.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN())
                                                {
                                                    raiseReceivedMessage(chunk.getTSN());
                                                    _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()));
                                                }
                                            }
                                            inMessage = false;
                                        }
                                        else
                                        {//the message is currently being re-assembled
                                            //do nothing
                                        }
                                    }
                                }
                                else
                                {//this is the beginning of a new message
                                    if (chunk.getBeginning())
                                    {
                                        if (chunk.getEnding())
                                        {//the message is over already
                                            if (chunk.getUnordered())
                                            {
                                                raiseReceivedMessage(chunk.getTSN());
                                            }
                                            else
                                            {
                                                if (chunk.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN())
                                                {
                                                    raiseReceivedMessage(chunk.getTSN());
                                                    _associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).setNextSSN(
                                                            SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunk.getStreamIdentifier()).getNextSSN()));
                                                }
                                            }
                                        }
                                        else
                                        {//this is the beginning
                                            inMessage = true;
                                        }
                                    }                                    
                                }
                            }                                                    
                        }
                        
                    	else//the element at this position of the queue hasn't been received
                        {
                            inMessage = false;
                        }
                    }
                    // A block still open at the end reaches the last bit; in the example above,
                    // length 7 minus run 2 gives end 5.
                    if (inGapBlock) //if an SCTP Gap Ack block is in the middle of being built, then it is actually terminated with the end of the queue
                    {
                    	gapAckBlock.setGapAckBlockEnd(ArrayExtensions.getLength(queueCheck) - consecutiveTSNCount);
                    	gapAckBlocks.add(gapAckBlock);
                    }
                    // Removes delivered chunks from the front of the bitmap only, stopping at the
                    // first missing or undelivered one, so later partial messages remain for
                    // reassembly.
                    boolean cleaningQueue = true;
                    int positionToClean = 0;
                    while (cleaningQueue)
                    {
                        if (queueCheck[positionToClean])//if this position of the queue actually exists
                        {                            
                            SCTPDataChunk chunk = _receiveDATAQueue.getChunk(translateIndextoTSN(positionToClean, BlockExists, earliestTSN));
                            if (chunk.getRaised())
                            {                                
                                _receiveDATAQueue.remove(chunk.getTSN());
                                positionToClean ++;
                                if (positionToClean >= ArrayExtensions.getLength(queueCheck))
                                {
                                    cleaningQueue = false;
                                }
                            }                                                                                
                            else
                            {                                
                                cleaningQueue = false;
                            }
                        }                                                
                        else
                        {
                        	cleaningQueue = false;
                        	continue;
                        }
                    }
                    
                    // The new cumulative TSN is earliestTSN plus the run minus one, wrapped past
                    // 0xFFFFFFFF: earliest 0xFFFFFFFE with a run of 3 gives 0. A run of 0 leaves
                    // it one below earliestTSN.
                    if((consecutiveTSNCount + earliestTSN - 1) > 0xFFFFFFFFL)
                    {
                        _associationState.setGreatestCumulativeTSNReceived((consecutiveTSNCount + earliestTSN - 0xFFFFFFFFL - 1 - 1));
                    }
                    else
                    {
                        _associationState.setGreatestCumulativeTSNReceived(earliestTSN + consecutiveTSNCount - 1);
                    }

                    SCTPGapAckBlock[] gapAckBlocksArray = null;
                    if (gapAckBlocks != null) 
                    {
                    	gapAckBlocksArray = gapAckBlocks.toArray(new SCTPGapAckBlock[0]);
                	}
                    // The SACK is only stored here; buildSCTPPacket sends it once the counter and
                    // the allowed send time permit.
                    _associationState.setSACKOnReceivedDATA(new SCTPSackChunk(_associationState.getGreatestCumulativeTSNReceived(), 0xFFFFFFFFL, gapAckBlocksArray, null));
                    
                }

                if (SACKReceived || 0 < dataChunksInPacket)
                {//will wake up the send thread if necessary
                    boolean wakeUpSendThread = false;
                    synchronized(_sendLock)
                    {
                        if (0 < dataChunksInPacket)
                        {
                            // When under 40 percent of the packet's DATA was newly stored (for
                            // example 1 of 3), the rest being duplicates or outside the window,
                            // the counter jumps to the trigger so a SACK is due at once; otherwise
                            // each DATA packet adds one.
                            if(((float)dataInPacketAccepted/(float)dataChunksInPacket) < 0.4f)
                            {
                                _associationState.setSACKCounter(getNewDataPacketCountTrigger());
                            }
                            else
                            {
                            	int sackCounter = _associationState.getSACKCounter();
                            	_associationState.setSACKCounter(sackCounter + 1);
                            }
                        }
                        if (SACKReceived)
                        {                            
                            wakeUpSendThread = true;
                            // This flag is set through a static method of SCTPAssociationState
                            // rather than on _associationState; the outgoing loop reads and clears
                            // it the same way.
                            SCTPAssociationState.setProcessIncomingSACK(true);
                        }
                        else
                        {
                            SCTPAssociationState.setProcessIncomingSACK(false);
                        }
                        // Two DATA packets, or a jump to the trigger, make the SACK due
                        // immediately; a single packet schedules it 500 ms ahead.
                        if (_associationState.getSACKCounter() >= getNewDataPacketCountTrigger()) 
                        {
                            _associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());
                            wakeUpSendThread = true;
                        }
                        else if (_associationState.getSACKCounter() == 1 && dataChunksInPacket > 0)
                        {
                            _associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + 500);
                        }
                        if (wakeUpSendThread)
                        {
                            _sendLock.pulse();                                  
                        }
                    }
                }
            }
        }
    }

    /**
     * Body of the outgoing thread. Each pass, under _sendLock, recounts CWND from scratch, applies
     * the freshest SACK if flagged, decides whether control chunks, data or a SACK are pending,
     * sends packets through buildSCTPPacket, then halts until the next SACK or retransmission time
     * or a pulse. Exceptions are logged while active and the loop continues; it ends when close
     * clears _active.
     */
    final void processOutgoingQueueLoop(ManagedThread managedThread)
    {
        while (_active)
        {
        	managedThread.loopBegin();

            try
            {
                // Reset so buildSCTPPacket rescans the whole send queue from the earliest TSN in
                // this pass.
                _dataChunksProcessedForSending = 0;
                //lock the queues
                synchronized(_sendLock)
                {
                    // CWND is rebuilt below as the number of transmitted but unacked chunks.
                    _associationState.setCWND(0);
                    
                    //deal with the acked data
                    boolean dataQueueCleaned = true;
                    if (_associationState.getFreshestReceivedSACK() != null && SCTPAssociationState.getProcessIncomingSACK())
                    {
                        SCTPSackChunk ack = _associationState.getFreshestReceivedSACK();
                        long ackableTSN = ack.getCumulativeTSNACK();
                        SCTPGapAckBlock[] gapAckBlockArray = ack.getGapAckBlocks();
                        long gapAckBlCount = gapAckBlockArray == null ? 0 : ArrayExtensions.getLength(gapAckBlockArray);
                        if (_sendDATAQueue.getCount() > 0)
                        {
                            long tsn = _sendDATAQueue.getEarliestTSN();

                            //get rid of consecutive chunks received prior to intitialize the counters
                            boolean cleanConsecutiveChunks = SCTPAuxilary.compareTSNs(ackableTSN, tsn) < 2;
                            // Removes every chunk from the earliest queued TSN through the SACK's
                            // cumulative ack, raising success on message-ending chunks; TSNs
                            // missing from the queue are stepped over.
                            while (cleanConsecutiveChunks)
                            {
                                if (_sendDATAQueue.chunkExists(tsn))
                                { //the checked element currently exists in the queue
                                    if (_sendDATAQueue.getChunk(tsn).getEnding())
                                    {
                                        //fire the success callback procedure
                                        if(_sendDATAQueue.getChunk(tsn).getSendArgs() != null)
                                        {
                                        	_sendDATAQueue.getChunk(tsn).getSendArgs().raiseSuccess(null, null);
                                        }
                                    }
                                    _sendDATAQueue.remove(tsn);
                                }
                                tsn = SCTPAuxilary.incrementTSN(tsn);
                                cleanConsecutiveChunks = SCTPAuxilary.compareTSNs(ackableTSN, tsn) < 2;
                            }

                            // The remaining chunks are matched against the gap ack blocks; offset
                            // counts TSNs past the cumulative ack, so a block start of 1 means the
                            // TSN right after it.
                            long numberOfChunksToCheck = _sendDATAQueue.getCount();
                            long numberOfChunksChecked = 0;

                            long offset = 0;

                            if (numberOfChunksToCheck > 0)
                            {
                                dataQueueCleaned = true;
                                boolean doNotFreeMoreSpace = false;

                                for (int i = 0; i < gapAckBlCount; i++)
                                {//if there isn't a gap before the gap ack block, the block defines the receipt of the region before the gap 
                                    // TSNs before a block's start were not received: they are
                                    // marked unacked and either counted into CWND if transmitted
                                    // or flagged as new data if not.
                                    while (gapAckBlockArray[i].getGapAckBlockStart() > 1 + offset
                                            && doNotFreeMoreSpace == false)
                                    {
                                        if (_sendDATAQueue.chunkExists(tsn))
                                        {
                                            dataQueueCleaned = false;
                                            _sendDATAQueue.getChunk(tsn).setAcked(false);
                                            if (_sendDATAQueue.getChunk(tsn).getTransmissionTime() > 0)
                                            {
                                                _associationState.setCWND(_associationState.getCWND() + 1);
                                            }
                                            else
                                            {
                                                _newDATAAvailable = true;
                                            }
                                            tsn = SCTPAuxilary.incrementTSN(tsn);
                                            //keep track of how many chunks were checked
                                            numberOfChunksChecked ++;
                                            if (numberOfChunksChecked >= numberOfChunksToCheck)
                                            {
                                                doNotFreeMoreSpace = true;
                                            }
                                        }                                              
                                        offset ++;
                                    }

                                    //then, move through the gap ack block array flagging the data as received as defined by the list
                                    long unorderedTSN = -1;
                                    boolean searchingForUnorderedMessageEnd = false;                                

                                    // TSNs inside a block are marked acked but stay queued until a
                                    // later cumulative ack passes them.
                                    while (gapAckBlockArray[i].getGapAckBlockStart() <= 1 + offset 
                                            && gapAckBlockArray[i].getGapAckBlockEnd() >= 1 + offset
                                            && doNotFreeMoreSpace == false)
                                    {//still in a block of consecutive elements
                                        if (_sendDATAQueue.chunkExists(tsn))
                                        {//checked position is occupied by the data chunk                                    
                                            _sendDATAQueue.getChunk(tsn).setAcked(true);
                                            if (_sendDATAQueue.getChunk(tsn).getUnordered() && _sendDATAQueue.getChunk(tsn).getBeginning())
                                            {
                                                searchingForUnorderedMessageEnd = true;//the beginning of the unordered message has been found
                                                unorderedTSN = tsn;//record the tsn of the beginning
                                            }

                                            if (searchingForUnorderedMessageEnd && unorderedTSN == tsn)
                                            {//verify the continuance of the unordered message
                                                if (_sendDATAQueue.getChunk(tsn).getEnding())
                                                {//this is the end of the unordered chunk
                                                    searchingForUnorderedMessageEnd = false;
                                                }
                                                else
                                                {
                                                    unorderedTSN = SCTPAuxilary.incrementTSN(tsn);
                                                }
                                            }
                                            else
                                            {//there is a break in the unordered message sequence in the receiving array
                                                searchingForUnorderedMessageEnd = false;
                                            }
                                            //move onto the next data on the outgoing queue
                                            tsn = SCTPAuxilary.incrementTSN(tsn);
                                            //keep track of how many chunks were checked
                                            numberOfChunksChecked ++;
                                            if (numberOfChunksChecked >= numberOfChunksToCheck)
                                            {//no more data throughout the rest of the arrays is necessary
                                                doNotFreeMoreSpace = true;
                                            }
                                        }
                                        offset ++;
                                    }
                                }

                                //the rest of the data chunks have not yet been acked
                                while (doNotFreeMoreSpace == false)
                                {
                                    // Chunks past the last block are unacked and handled the same
                                    // way; the walk ends after numberOfChunksToCheck queued chunks
                                    // have been visited.
                                    if (_sendDATAQueue.chunkExists(tsn))
                                    { //the checked element currently exists in the queue
                                        dataQueueCleaned = false;
                                        _sendDATAQueue.getChunk(tsn).setAcked(false);
                                        if (_sendDATAQueue.getChunk(tsn).getTransmissionTime() > 0)
                                        {
                                            _associationState.setCWND(_associationState.getCWND() + 1);
                                        }
                                        else
                                        {
                                            _newDATAAvailable = true;
                                        }
                                        //keep track of how many chunks were checked
                                        numberOfChunksChecked ++;
                                        if (numberOfChunksChecked >= numberOfChunksToCheck)
                                        {
                                            doNotFreeMoreSpace = true;
                                        }
                                    }
                                    //move on to the next data on the outgoing queue
                                    tsn = SCTPAuxilary.incrementTSN(tsn);
                                }
                            }
                            else
                            {
                                dataQueueCleaned = true;
                            }
                        }
                        else
                        {
                            dataQueueCleaned = true;
                        }
                        //no more sacks need to be processed
                        SCTPAssociationState.setProcessIncomingSACK(false);
                    }
                    else //no ack on the latest checked queue
                    {
                        // Without a new SACK, acked flags from earlier SACKs stand; transmitted
                        // unacked chunks are counted into CWND, untransmitted ones flag new data,
                        // and the queue is treated as not cleaned so retransmission stays
                        // possible.
                        long[] potentiallySortedDataArray = _sendDATAQueue.getTSNs();
                        for (int i = 0; i < ArrayExtensions.getLength(potentiallySortedDataArray); i++)
                        {
                            if (!_sendDATAQueue.getChunk(potentiallySortedDataArray[i]).getAcked()
                                    && _sendDATAQueue.getChunk(potentiallySortedDataArray[i]).getTransmissionTime() > 0)
                            {
                                _associationState.setCWND(_associationState.getCWND() + 1);
                            }
                            else if (_sendDATAQueue.getChunk(potentiallySortedDataArray[i]).getTransmissionTime() < 0)//the chunk hasn't been sent yet
                            {
                                _newDATAAvailable = true;
                            }
                        }

                        dataQueueCleaned = false;
                    }

                    boolean dataPacketAvailable = false;

                    // Evaluated once per pass, before the deadline is moved below, so this pass
                    // may retransmit.
                    _dataRetransmissionMode = _associationState.getEarliestAllowedRetransmissionTime() != -1 && _associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds();

                    //CWND holds the number of outstanding data chunks counted above
                    if ((_newDATAAvailable && (_associationState.getCWND() < _associationState.getMaximumStaticCWND()))
                        || (!dataQueueCleaned && _dataRetransmissionMode && _sendDATAQueue.getCount() > 0))
                    {
                        // Data is due when new chunks exist and CWND is under its cap, or when
                        // unacked chunks remain and retransmission mode is on.
                        dataPacketAvailable = true;
                    }
                    // A pass sends packets when any control chunk, due data or due SACK exists.
                    boolean moreData = _sendControlChunkQueue.getCount() > 0 || dataPacketAvailable
                        || (_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds()&& _associationState.getSACKCounter() > 0);

                    // Cleared now; sendData or the next SACK processing sets it again.
                    _newDATAAvailable = false;

                    if (dataPacketAvailable
                        && _associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds())
                    {
                        // Pushes the retransmission deadline 1000 ms ahead, so retransmission mode
                        // stays off in later passes until then.
                        _associationState.setEarliestAllowedRetransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + getT3TimerExtension());
                    }

                    if (_sendDATAQueue.getCount() > 0)
                    {
                        // Starts the scan one TSN before the earliest so buildSCTPPacket's first
                        // increment lands on it.
                        _lastTSNExaminedForSending = SCTPAuxilary.decrementTSN(_sendDATAQueue.getEarliestTSN());
                    }

                    _numberOfPacketsSentSinceLastProcessorYield = 0;
                    while(moreData)
                    {
                        // With a threshold of 1, the thread sleeps 1 ms before every packet after
                        // the first in a pass.
                        if(_numberOfPacketsSentSinceLastProcessorYield >= 1)
                        {
                            ManagedThread.sleep(1);
                            _numberOfPacketsSentSinceLastProcessorYield = 0;
                        }
                        moreData = buildSCTPPacket();
                    }
                    
                    long currentTime = SCTPAuxilary.getCurrentTimestampInMilliSeconds();
                    // Wakes at the earlier of the SACK time and the retransmission time, each
                    // raised to at least now; with now 1000, SACK 1200 and retransmission 1800 the
                    // wait is 200 ms. If neither lies in the future the wait is 500 ms.
                    long nextWakeup = MathAssistant.min(MathAssistant.max(_associationState.getEarliestAllowedSACKSendTime(), currentTime), 
    						MathAssistant.max(_associationState.getEarliestAllowedRetransmissionTime(), currentTime));
                    
                    int waitTime = nextWakeup > currentTime ? (int)(nextWakeup - currentTime) : 500;

                    if(_produceVerboseLoggingForSCTP)
                    {
                        Log.infoFormat("SCTP: current cwnd is {0} chunks.", 
                        		LongExtensions.toString(_associationState.getCWND()));
                        Log.infoFormat("SCTP: current data queue is {0} chunks.", 
                        		IntegerExtensions.toString(_sendDATAQueue.getCount()));
                    }
                    // Halts on _sendLock for up to waitTime milliseconds; the pulses issued
                    // wherever work is queued pair with this halt.
                    _sendLock.halt(waitTime);
                }
            }
            catch (Exception ex)
            {
            	if(_active)
            		Log.error("Could not process outgoing SCTP queue.", ex);
            }
            
            managedThread.loopEnd();
        }
    }

    /**
     * Delivers the message ending at tsn: assembleMessage gathers its bytes, the callback receives
     * them with the ending chunk's payload type, unordered flag and stream identifier, and every
     * chunk of the message is then marked raised so the cleaning step can remove it. The marks are
     * set only after the callback returns, so an exception from the callback leaves the chunks
     * unraised.
     */
    private void raiseReceivedMessage(long tsn)
    {
    	long[] tsnToDestroy = new long[0];
        byte[] resultingMessage = new byte[0];
        Holder<byte[]> resultingDataHolder = new Holder<byte[]>(resultingMessage);
        Holder<long[]> tsnToDestroyHolder = new Holder<long[]>(tsnToDestroy);
        assembleMessage(resultingDataHolder, tsnToDestroyHolder, tsn);
        resultingMessage = resultingDataHolder.getValue();
        tsnToDestroy = tsnToDestroyHolder.getValue();
        SCTPMessage result = new SCTPMessage(resultingMessage);
        result.setPayloadType(_receiveDATAQueue.getChunk(tsn).getPayloadProtocolIdentifier());
        result.setUnordered(_receiveDATAQueue.getChunk(tsn).getUnordered());
        getOnSCTPMessage().invoke(result, _receiveDATAQueue.getChunk(tsn).getStreamIdentifier());
        for (int c = 0; c < ArrayExtensions.getLength(tsnToDestroy); c++)
        {
            _receiveDATAQueue.getChunk(tsnToDestroy[c]).setRaised(true);
        }
    }

    /**
     * Checks a COOKIE_ECHO against the stored secret key and returns true only when a COOKIE_ACK
     * was queued. In CLOSED, the packet's verification tag must match the cookie's tag and the
     * cookie must be at most 12000 ms old; a valid cookie imports its parameters and establishes
     * the association, while a stale one queues an ERROR with a stale-cookie cause. In
     * ESTABLISHED, a duplicate whose tags both match gets a fresh COOKIE_ACK. Every other outcome
     * returns false.
     */
    private boolean respondWithCOOKIE_ACK(SCTPCookieEchoChunk cookie, SCTPCommonHeader messageHeader)
    {
        boolean res = false;
        if(_associationState.getSecretKeyForSCTPCookie() == null)
        {
        	Log.error("SCTP: missing secret key to extract cookie.");
        }
        else
        {
        	IntegerHolder bytesUsed = new IntegerHolder(0);
            SCTPStateCookie receivedCookie = SCTPStateCookie.parseBytes(cookie.getCookieBytes(), bytesUsed, _associationState.getSecretKeyForSCTPCookie());
            bytesUsed.getValue();
            
            if(_associationState.getState() == 1 && receivedCookie == null)
            {
                Log.error("SCTP: Could not extract cookie.");
            }
            else if (receivedCookie == null
            		&& _associationState.getState() == 4)
            {
            	//a duplicate cookie that cannot be extracted is ignored
            }
            else
            {
                SCTPAssociationState receivedCookieData =
                    new SCTPAssociationState(
                        receivedCookie);

                if (_associationState.getState() == 1)
                {
                	if(messageHeader.getVerificationTag() != receivedCookieData.getMyVerificationTag())
                	{
                		Log.error("SCTP: Verification flag in incoming cookie does not match declared verification flag.");
                	}
                	else
                	{
                		// Example: a cookie stamped 100000 is stale from 112001 on, and at 115000
                		// the reported value is 100000 + 12000 - 115000 = -3000.
                		if (receivedCookie.getTimestamp() + 12000 < SCTPAuxilary.getCurrentTimestampInMilliSeconds()) //cookie timeout
                        {
                            //form an error chunk and report the stale cookie

                            SCTPStaleCookieError staleCookieError =
                                    new SCTPStaleCookieError(
                                        new NullableLong(
                                            receivedCookie.getTimestamp() + 12000 - SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                            SCTPErrorChunk errorCookieInitChunk =
                                    new SCTPErrorChunk(
                                        new SCTPErrorCause[]
                                        {
                                            staleCookieError
                                        });

                            synchronized (_sendLock)
                            {
                                _sendControlChunkQueue.enqueue(errorCookieInitChunk);
                                Log.error("SCTP: Stale cookie at initiation stage.");
                                _sendLock.pulse();                                    
                            }

                        }
                        else //cookie did not time out
                        {
                            synchronized (_sendLock)
                            {
                            	
                                // Parameters are imported before setAssociationEstablished so
                                // tags, TSN counters and channels are in place when the success
                                // callback runs.
                                _associationState.importSCTPAssociationStateArgsParameters(receivedCookieData);
                                setAssociationEstablished(); //Indicate that the connection is established
                                if(_produceVerboseLoggingForSCTP)
                                {
                                    Log.debugFormat("SCTP: sending COOKIE_ACK at {0}.", 
                                    		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                                }
                                else
                                {
                                    Log.debug("SCTP: sending COOKIE_ACK.");
                                }
                                SCTPCookieAckChunk ack = new SCTPCookieAckChunk();
                                _sendControlChunkQueue.enqueue(ack);
                                _sendLock.pulse();
                                res = true;
                            }
                        }
                	}                    
                }
                    //Duplicate cookie received in the ESTABLISHED state
                    //this means that another side may not have been sure that a connection has been established, resend the COOKIE ACK.
                else if (_associationState.getState() == 4)
                {
                    // Both our tag and the peer's tag must equal those in the cookie for a
                    // duplicate to be answered.
                    if (_associationState.getPeerVerificationTag() == receivedCookieData.getPeerVerificationTag()
                            && _associationState.getMyVerificationTag() == receivedCookieData.getMyVerificationTag())
                    {
                        if(_produceVerboseLoggingForSCTP)
                        {
                            Log.debugFormat("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK at {0}.", 
                            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                        }
                        else
                        {
                            Log.debug("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK.");
                        }
                        SCTPCookieAckChunk ack = new SCTPCookieAckChunk();
                        synchronized (_sendLock)
                        {
                            _sendControlChunkQueue.enqueue(ack);
                            _sendLock.pulse();
                            res = true;
                        }
                    }
                    else
                    {
                        Log.error("SCTP: Verification tag mismatch on a duplicate COOKIE_ECHO. Discarding packet.");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Handles an INIT_ACK in COOKIE_WAIT: it records the peer's tag, window and channel count,
     * sets the receive TSN counters to the peer's initial TSN minus one, queues a COOKIE_ECHO
     * carrying the received cookie bytes with a T1 timer action, and moves to COOKIE_ECHOED. A
     * missing cookie, a zero initiate tag or zero outbound channels close the association instead.
     */
    private void respondWithCOOKIE_ECHO(SCTPInitAckChunk initAck)
    {
        synchronized (_sendLock)
        {
            if (initAck.getStateCookieChunk().getStateCookieBytes() == null) //if the cookie has not been received in the right form
            {
                Log.error("SCTP: init ack does not contain properly reflected cookie.");
                setToClosedOnFailure();
            }
            else
            {
                SCTPCookieEchoChunk cookieAckChunk =
                    new SCTPCookieEchoChunk(initAck.getStateCookieChunk().getStateCookieBytes());
                // When this chunk is sent, initT1Loop resends it until the state leaves
                // COOKIE_ECHOED or the budget runs out.
                cookieAckChunk.setTimeoutTimerThread(new ManagedThreadAction<ICESctpManager>(this)
                {
                	protected void onExecute()
                	{
               			( (ICESctpManager)getState() ).initT1Loop(getManagedThread());
                	}
                });

                if (initAck.getInitiateTag() == 0)
                {
                    Log.error("SCTP: initiate tag is 0. Aborting association establishment.");
                    setToClosedOnFailure();
                }
                else
                {
                    _associationState.setPeerVerificationTag(initAck.getInitiateTag());
                    _associationState.setPeerRWND(initAck.getA_RWND());

                    int numberOfChannels = initAck.getMIS();

                    int channelsNegotiatedToThisManyChannels = _associationState.getOutboundChannels().getCount() > numberOfChannels ? numberOfChannels : numberOfChannels;
                    // The outbound channel table is replaced only when the negotiated count is
                    // smaller than the current one.
                    if (channelsNegotiatedToThisManyChannels <
                    		_associationState.getOutboundChannels().getCount())
                    {
                        _associationState.setOutboundChannels(new SCTPChannels(channelsNegotiatedToThisManyChannels));
                    }
                    if (_associationState.getOutboundChannels().getCount() == 0)
                    {
                        Log.error("SCTP: The number of outbound channels must be a positive value.");
                        setToClosedOnFailure();
                    }
                    else
                    {
                        if (initAck.getAuthenticatedChunksParameters() != null)
                        {
                            if(initAck.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint())
                            {
                                Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
                            }
                        }

                        if (initAck.getSCTPPartialReliabilityParameters() != null)
                        {
                            if(initAck.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint())
                            {
                                Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
                            }
                        }

                        if (initAck.getSCTPDynamicAddressReconfigurationParameters() != null)
                        {
                            if(initAck.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint())
                            {
                                Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
                            }
                        }

                        // Example: a peer initial TSN of 500 sets greatest and cumulative TSN to
                        // 499, so DATA with TSN 500 is the next in order.
                        _associationState.setGreatestReceivedTSN(SCTPAuxilary.decrementTSN(initAck.getITSN()));
                        _associationState.setGreatestCumulativeTSNReceived(_associationState.getGreatestReceivedTSN());

                        _associationState.setState(3);
                        // Refills the retransmission budget that the COOKIE_ECHO timer thread will
                        // spend.
                        _associationState.setInitRetransmitsRemaining(6000);

                        if(_produceVerboseLoggingForSCTP)
                        {
                            Log.debugFormat("SCTP: sending COOKIE_ECHO at {0} and moving into the COOKIE_ECHOED state.", 
                            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                        }
                        else
                        {
                            Log.debug("SCTP: sending COOKIE_ECHO and moving into the COOKIE_ECHOED state.");
                        }
                        _sendControlChunkQueue.enqueue(cookieAckChunk);

                        //unrecognized parameters are reported together with the cookie echo

                        SCTPGenericChunkParameter[] unrecognizedParamsToReport = initAck.getUnrecognizedParametersThatNeedToBeReportedBackToSender();

                        if (unrecognizedParamsToReport != null
                        		&& ArrayExtensions.getLength(unrecognizedParamsToReport) > 0)
                        {
                            SCTPUnrecognizedParameters parametersToReport = new SCTPUnrecognizedParameters(unrecognizedParamsToReport);

                            // Held back instead of queued so buildSCTPPacket can bundle it with
                            // the COOKIE_ECHO.
                            _errorToCombineWithCookieEcho =
                                    new SCTPErrorChunk(
                                        new SCTPErrorCause[]
                                        {
                                            parametersToReport
                                        });
                        }

                        _sendLock.pulse();
                    }
                }
            }
        }
    }

    /**
     * Answers an INIT without leaving CLOSED: both tags, the peer's window, its initial TSN minus
     * one and the negotiated channel count are placed in a state cookie built with the secret key,
     * which the peer must echo back. Our random nonzero tag also serves as our initial TSN in the
     * INIT_ACK. Zero negotiated channels or a cookie that cannot be built close the association.
     */
    private void respondWithINIT_ACK(SCTPInitChunk receivedInitChunk)
    {
        // Random nonzero tag drawn the same way as in initiate.
        long ourVerificationTag = MathAssistant.max(1, (long)(.00 + (.00 + (double)(0xFFFFFFFFL)*LockedRandomizer.nextDouble())));
        long theirVerificationTag = receivedInitChunk.getInitiateTag();

        long theirRecommendedRWND = receivedInitChunk.getA_RWND();

        int theirMIS = receivedInitChunk.getMIS();

        // The smaller of our outbound count and the peer's MIS; for example 16 against 4 gives 4.
        int numberOfChannels = _associationState.getOutboundChannels().getCount() > theirMIS ? theirMIS : _associationState.getOutboundChannels().getCount();

        if (numberOfChannels == 0)
        {
            Log.error("SCTP: The number of outbound channels must be a positive value.");
            setToClosedOnFailure();
        }
        else
        {
            long theirTSN = receivedInitChunk.getITSN();

            if (receivedInitChunk.getAuthenticatedChunksParameters() != null)
            {
                if(receivedInitChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint())
                {
                    Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
                }
            }

            if (receivedInitChunk.getSCTPPartialReliabilityParameters() != null)
            {
                if(receivedInitChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint())
                {
                    Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
                }
            }

            if (receivedInitChunk.getSCTPDynamicAddressReconfigurationParameters() != null)
            {
                if(receivedInitChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint())
                {
                    Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
                }
            }

            SCTPUnrecognizedParameterChunkParameter unrecognizedParams = null;
            if (receivedInitChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender() != null
            		&& ArrayExtensions.getLength(receivedInitChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender()) > 0)
            {
                unrecognizedParams = new SCTPUnrecognizedParameterChunkParameter(
                		receivedInitChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender());
            }

            SCTPAssociationState localStateCookieValues =
                new SCTPAssociationState(
                    ourVerificationTag, //our verification tag
                    theirVerificationTag, //their verification tag
                    theirRecommendedRWND, //their rwnd
                    SCTPAuxilary.decrementTSN(theirTSN), //their tsn pursuant to the spec
                    numberOfChannels, //number of channels
                    _associationState.getSecretKeyForSCTPCookie() //secret key
                );

            //prepare the cookie for sending
            SCTPStateCookie cookieBeingSent = localStateCookieValues.getNewCookie();

            if (cookieBeingSent == null)
            {
                Log.error("SCTP: could not prepare cookie. Shutting down.");
                setToClosedOnFailure();
            }
            else
            {
                SCTPStateCookieChunkParameter cookieParameter =
                    new SCTPStateCookieChunkParameter(
                    	cookieBeingSent);

                SCTPInitAckChunk first = new SCTPInitAckChunk(
                		ourVerificationTag, //our verification tag
                		_associationState.getARWND(), //our rwnd
                		numberOfChannels, //number of streams based on the min of our and their MIS
                		_associationState.getInboundChannels().getCount(), //maximum inbound channels
                		ourVerificationTag, //our TSN
                		cookieParameter, //State Cookie Parameter expressed above
                		null,
                		null,
                		unrecognizedParams);  //Unrecognized parameters, if the init chunk has any

                synchronized (_sendLock)
                {//put in the control chunk queue; the association stays in the CLOSED state
                    _sendControlChunkQueue.enqueue(first);
                    if(_produceVerboseLoggingForSCTP)
                    {
                        Log.debugFormat("SCTP: Responding with INIT_ACK at {0}. Remaining in CLOSED state.", 
                        		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                    }
                    else
                    {
                        Log.debug("SCTP: Responding with INIT_ACK. Remaining in CLOSED state.");
                    }
                    _sendLock.pulse();
                }
            }
        }
    }

    /**
     * Queues a message as DATA chunks; only ESTABLISHED accepts it, otherwise the failure is
     * raised on args immediately. The payload is split into chunks of at most 950 bytes with
     * consecutive TSNs and the channel's current stream sequence number, the first flagged
     * beginning and the last ending. All chunks share args, and only the ending chunk later
     * triggers success or failure. A null or empty payload throws.
     */
    public void sendData(SendSCTPArgs args) throws Exception
    {
        if(args.getMessage() == null 
        		|| args.getMessage().getPayload() == null
        		|| ArrayExtensions.getLength(args.getMessage().getPayload()) == 0)
        {
        	throw new Exception("SCTP payload cannot be null or empty.");
        }
        
        byte[] payload = args.getMessage().getPayload();
        boolean unordered = args.getMessage().getUnordered();
        int channelNumber = args.getChannelIndex();
        long sctpPayload = args.getMessage().getPayloadType();

        synchronized (_sendLock)
        {
            if (_associationState.getState() != 4)
            {
                args.raiseFailure(null, null, new Exception("SCTP: Communication is only allowed in the Established state."));
                _sendLock.pulse();
            }
            else
            {
                ByteCollection output = new ByteCollection(payload);
                // Larger messages are still sent; the size only produces a warning.
                if (output.getCount() > 16384)
                {
                    Log.warn("Sending messages in excess of 16 KB over connections managed by SCTP may have adverse consequences. Consider partitioning longer messages into smaller chunks and sending these chunks separately.");
                }

                boolean finished = false;
                
                // Example: 2000 bytes become chunks of 950, 950 and 100; a 950-byte payload
                // becomes one chunk flagged both beginning and ending.
                int chunkSize = MathAssistant.min(output.getCount(), 950);
                int outputOffset = 0;
                boolean beginningChunk = true;
                
                while (!finished)
                {
                	// The chunk is the last one when it takes everything that remains.
                	if(chunkSize == output.getCount() - outputOffset)
                    {
                		finished = true;
                    }
                	if(_produceVerboseLoggingForSCTP)
                    {
                        Log.debugFormat("Adding a new DATA chunk with TSN {0} to the outgoing queue at {1}.", 
                        		LongExtensions.toString(_associationState.getNextTSNToSend()), 
                        		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
                    }
                    SCTPDataChunk dataChunk = new SCTPDataChunk(unordered, beginningChunk, finished, _associationState.getNextTSNToSend(),
                            channelNumber, _associationState.getOutboundChannels().getChannel(channelNumber).getNextSSN(), sctpPayload,
                            output.getRange(outputOffset, chunkSize));                          
                    dataChunk.setSendArgs(args);
                    dataChunk.setAcked(false);
                    _sendDATAQueue.add(dataChunk);
                    outputOffset  += chunkSize;                   
                    chunkSize = MathAssistant.min(output.getCount() - outputOffset, 950);      
                    _associationState.setNextTSNToSend(SCTPAuxilary.incrementTSN(_associationState.getNextTSNToSend()));
                    //begin from here and loop until finishing the queue-laying process
                    beginningChunk = false;
                }                                   
                // Ordered messages consume one stream sequence number per message, not per chunk;
                // unordered ones leave it unchanged.
                if (!unordered)
                {
                    _associationState.getOutboundChannels().getChannel(channelNumber).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getOutboundChannels().getChannel(channelNumber).getNextSSN()));
                }

                // Flags new data so the outgoing thread's next pass schedules data packets.
                _newDATAAvailable = true;
                _sendLock.pulse();                                            
            }
        }
    }

    /**
     * Serializes the packet and hands it to the component for DTLS encryption and sending. With no
     * component it throws, except after close has begun, when the packet is dropped without error.
     */
    private void sendSCTP(SCTPPacket packet) throws Exception
    {
        if(getComponent() != null)
        {
            if(_produceVerboseLoggingForSCTP)
            {
                Log.debugFormat("SCTP Manager passing an SCTP packet to Ice Component to encrypt and send to peer at {0}", 
                		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
            }

            getComponent().encryptAndSendWithDTLS(packet.getBytes());
        }
        else if(!_shutdownInitated)
        {
            throw new Exception("Component not available");
        }
    }

    /**
     * Moves to ESTABLISHED and invokes the success callback; both callers hold _sendLock, so the
     * callback runs under that lock.
     */
    private void setAssociationEstablished()
    {
        if (_produceVerboseLoggingForSCTP)
        {
            Log.debugFormat("SCTP: Moving into the ESTABLISHED state at {0}.", 
            		LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()));
        }
        else
        {
            Log.debug("SCTP: Moving into the ESTABLISHED state.");
        }

        _associationState.setState(4);
        if (_associationState.getOnAssociationInitiationSuccess() != null)
        	_associationState.getOnAssociationInitiationSuccess().invoke();
    }

    public void setComponent(ICEComponent value)
    {
        _component = value;
    }

    void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value)
    {
        _onSCTPMessage = value;
    }

    /**
     * Closes, resets the association state and invokes the failure callback; every handshake error
     * path and an exhausted initT1Loop come here. Because close detaches the component,
     * setComponent must be called again before this manager can send.
     */
    private void setToClosedOnFailure()
    {
        Log.debug("SCTP: Failure occurred. Proceeding to Close the SCTP Association.");
        close();
        _associationState.resetAssociationState();
        if (_associationState.getOnAssociationInitiationFailure() != null)
        	_associationState.getOnAssociationInitiationFailure().invoke();
    }

    /**
     * A TSN is accepted when its distance after the cumulative TSN, taken modulo 2^32, is at most
     * the advertised window value; cumulative 0xFFFFFFFF and TSN 2 give distance 3. A TSN equal to
     * the cumulative one has distance 0 and passes here, but is later rejected as not newer.
     */
    private boolean isWithinReceiveWindow(long tsn)
    {
        long distance = (tsn - _associationState.getGreatestCumulativeTSNReceived()) & 0xFFFFFFFFL;
        return distance <= _associationState.getARWND();
    }

    /**
     * Maps a bitmap index back to a TSN from the bitmap's first TSN, wrapping past 0xFFFFFFFF when
     * changedRealm is set: index 2 from 0xFFFFFFFE gives 0x100000000, which wraps to 0.
     */
    private long translateIndextoTSN(int index, boolean changedRealm, long lastTSN)
    {
        long mag = index;
        if (!changedRealm)
        {//not changed realm
            return mag + lastTSN;
        }
        else
        {//changed realm
            if (mag + lastTSN > 0xFFFFFFFFL)
            {
                return mag + lastTSN - 0xFFFFFFFFL - 0 - 1;
            }
            else
            {
                return mag + lastTSN;
            }
        }
    }

}
