/*
 * Holds the candidate pairs of one check list in the order they were added, behind a private lock,
 * plus a state value that callers set. Every lookup scans that list under the lock and returns the
 * first match or null. getCandidatePairs returns an array snapshot so callers can iterate without
 * the lock.
 */
package fm.icelink;

class ICECheckList {
	
	/* Fields */	
	private java.util.ArrayList<fm.icelink.ICECandidatePair> __candidatePairs;
	private Object __candidatePairsLock;
	/**
	 * Not covered by the pair lock.
	 */
	private fm.icelink.ICECheckListState _state;
	
	public ICECheckList() {
		__candidatePairs = new java.util.ArrayList<fm.icelink.ICECandidatePair>();
		__candidatePairsLock = new Object();
	}
	
	public fm.icelink.ICECheckListState getState() {
		return _state;
	}
	public void setState(final fm.icelink.ICECheckListState state) {
		_state = state;
	}

	public void addCandidatePair(final fm.icelink.ICECandidatePair candidatePair) {
		synchronized (__candidatePairsLock) {
			// No duplicate check, so a repeated pair is kept and the lookups return the earliest
			// one.
			__candidatePairs.add(candidatePair);
		}
	}
	
	public fm.icelink.ICECandidatePair[] getCandidatePairs() {
		synchronized (__candidatePairsLock) {
			// Copies into a new array, so pairs added later do not show up in an array already
			// returned.
			return __candidatePairs.toArray(new fm.icelink.ICECandidatePair[0]);
		}
	}

	public fm.icelink.ICECandidatePair findMatchingCandidatePair(final fm.icelink.ICECandidatePair searchPair) {
		synchronized (__candidatePairsLock) {
			for (fm.icelink.ICECandidatePair candidatePair : __candidatePairs) {
				// Uses ICECandidatePair.equals, so a separately built pair with the same
				// candidates finds the stored instance.
				if (candidatePair.equals(searchPair)) {
					return candidatePair;
				}
			}
			return null;
		}
	} 

	public fm.icelink.ICECandidate findMatchingRemoteCandidate(final String ipAddress, final int port) {
		synchronized (__candidatePairsLock) {
			for (fm.icelink.ICECandidatePair candidatePair : __candidatePairs) {
				// The IP is compared with Global.equals and the port exactly; the candidate object
				// from the first matching pair is returned.
				if (fm.Global.equals(candidatePair.getRemoteCandidate().getIPAddress(), ipAddress) && candidatePair.getRemoteCandidate().getPort() == port) {
					return candidatePair.getRemoteCandidate();
				}
			}
			return null;
		}
	}
	
	public fm.icelink.ICECandidate findMatchingLocalCandidate(final String ipAddress, final int port) {
		synchronized (__candidatePairsLock) {
			for (fm.icelink.ICECandidatePair candidatePair : __candidatePairs) {
				if (fm.Global.equals(candidatePair.getLocalCandidate().getIPAddress(), ipAddress) && candidatePair.getLocalCandidate().getPort() == port) {
					return candidatePair.getLocalCandidate();
				}
			}
			return null;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Iterates a snapshot, so no lock is held while each pair formats itself.
		for (fm.icelink.ICECandidatePair candidatePair : getCandidatePairs()) {
			fm.StringBuilderExtensions.append(builder, fm.StringExtensions.concat(candidatePair.toString(), "\n"));
		}
		// The trailing newline is trimmed, and an empty list gives an empty string.
		return fm.StringExtensions.trimEnd(builder.toString(), new char[] { '\n' });
	}
	
}
