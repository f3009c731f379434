/*
 * Converts the signaling argument types, ICE candidates, offer/answer pairs, streams, stream
 * formats and several enums to and from serialized text through fm.Serializer. Each object type
 * has a public serializeX/deserializeX pair that hands fm.Serializer the object or text plus
 * nested helper objects. It also has package-private callbacks that hold the per-property work:
 * one writes named entries into a string map, the other sets one property for a key and its raw
 * value. Nested values recurse through toJson/fromJson or the enum and array methods here. The
 * class holds no state, so calls need no particular order.
 */
package fm.icelink;

import fm.Global;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;

/**
 * Every member except the public no-argument constructor is static. The create-style factories
 * return new, unfilled instances, and the serialize/deserialize methods pair each type with its
 * callbacks.
 */
class Serializer
{
	/**
	 * The AcceptArgs instance is built around a fresh, empty OfferAnswer because its construction
	 * here takes one; a later setOfferAnswer replaces it. This is the only factory declaring a
	 * checked exception, which comes from that constructor call.
	 */
	static AcceptArgs acceptAcceptArgs()
		throws java.lang.Exception
	{
		return new AcceptArgs(new OfferAnswer());

	}
	/**
	 * Like the factories that follow, this returns a new instance on each call with no properties
	 * set, so two objects being filled never share state.
	 */
	static AcceptCompleteArgs acceptAcceptCompleteArgs()
	{
		return new AcceptCompleteArgs();

	}
	static AcceptFailureArgs acceptAcceptFailureArgs()
	{
		return new AcceptFailureArgs();

	}
	static AcceptSuccessArgs acceptAcceptSuccessArgs()
	{
		return new AcceptSuccessArgs();

	}
	static CloseArgs closeCloseArgs()
	{
		return new CloseArgs();

	}
	static CloseCompleteArgs closeCloseCompleteArgs()
	{
		return new CloseCompleteArgs();

	}
	static Candidate createCandidate()
	{
		return new Candidate();

	}
	static CreateCompleteArgs createCompleteCreateCompleteArgs()
	{
		return new CreateCompleteArgs();

	}
	static CreateArgs createCreateArgs()
	{
		return new CreateArgs();

	}
	static CreateFailureArgs createCreateFailureArgs()
	{
		return new CreateFailureArgs();

	}
	static CreateSuccessArgs createCreateSuccessArgs()
	{
		return new CreateSuccessArgs();

	}
	static LinkCandidateArgs createLinkCandidateArgs()
	{
		return new LinkCandidateArgs();

	}
	static LinkDownArgs createLinkDownArgs()
	{
		return new LinkDownArgs();

	}
	static LinkInitArgs createLinkInitArgs()
	{
		return new LinkInitArgs();

	}
	static LinkOfferAnswerArgs createLinkOfferAnswerArgs()
	{
		return new LinkOfferAnswerArgs();

	}
	static LinkUpArgs createLinkUpArgs()
	{
		return new LinkUpArgs();

	}
	static OfferAnswer createOfferAnswer()
	{
		return new OfferAnswer();

	}
	static Stream createStream()
	{
		return new Stream();

	}
	static StreamFormat createStreamFormat()
	{
		return new StreamFormat();

	}
	/**
	 * fm.Serializer.deserializeObject receives the raw text, an AcceptArgsCreate to obtain the
	 * instance and an AcceptArgsDeserialize for the per-key work; what comes back for empty or
	 * null text is decided inside fm.Serializer.
	 */
	public static AcceptArgs deserializeAcceptArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.AcceptArgsCreate(), new Serializer.AcceptArgsDeserialize());
	}

	 /**
	  * Only the offerAnswer key has an effect, and a null key changes nothing. Its value is the
	  * nested object's own serialized text, so it is parsed with OfferAnswer.fromJson rather than
	  * decoded as a string.
	  */
	 static void deserializeAcceptArgsCallback(AcceptArgs acceptArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				acceptArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
		}
		
	}

	public static AcceptCompleteArgs deserializeAcceptCompleteArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.AcceptCompleteArgsCreate(), new Serializer.AcceptCompleteArgsDeserialize());
	}

	 /**
	  * Same shape as the AcceptArgs callback: offerAnswer is parsed through OfferAnswer.fromJson,
	  * and every other key, including a null one, is ignored.
	  */
	 static void deserializeAcceptCompleteArgsCallback(AcceptCompleteArgs acceptCompleteArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				acceptCompleteArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
		}
		
	}

	public static AcceptFailureArgs deserializeAcceptFailureArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.AcceptFailureArgsCreate(), new Serializer.AcceptFailureArgsDeserialize());
	}

	 /**
	  * Besides offerAnswer, only an exception message is carried: the value is decoded as a string
	  * and wrapped in a new Exception, so the exception's original type and stack trace do not
	  * survive the round trip. Keys can arrive in any order because each sets a separate property.
	  */
	 static void deserializeAcceptFailureArgsCallback(AcceptFailureArgs acceptFailureArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				acceptFailureArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
			else if (Global.equals(key, "exceptionMessage")){
				acceptFailureArgs.setException(new Exception(fm.Serializer.deserializeString(value)));
			}
		}
		
	}

	public static AcceptSuccessArgs deserializeAcceptSuccessArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.AcceptSuccessArgsCreate(), new Serializer.AcceptSuccessArgsDeserialize());
	}

	 /**
	  * Only offerAnswer is read; AcceptSuccessArgs carries no exception message, unlike the
	  * failure variant.
	  */
	 static void deserializeAcceptSuccessArgsCallback(AcceptSuccessArgs acceptSuccessArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				acceptSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
		}
		
	}

	public static Candidate deserializeCandidate(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CandidateCreate(), new Serializer.CandidateDeserialize());
	}

	/**
	 * Candidate arrays use deserializeObjectArray, while Stream and StreamFormat arrays use the
	 * Fast variant. A null list from fm.Serializer becomes a null array; otherwise the list is
	 * copied in order into a Candidate array of the same length.
	 */
	public static Candidate[] deserializeCandidateArray(String value)
		throws java.lang.Exception
	{
		java.util.ArrayList<Candidate> candidateArrayList = fm.Serializer.deserializeObjectArray(value, new Serializer.CandidateArrayCreate(), new Serializer.CandidateArrayDeserialize());
		return candidateArrayList == null ? null : candidateArrayList.toArray(new Candidate[0]);
	}

	 /**
	  * Reads sdpCandidateAttribute and sdpMediaIndex. Unknown keys and a null key are ignored.
	  */
	 static void deserializeCandidateCallback(Candidate candidate, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "sdpCandidateAttribute")){
				// The attribute is normalised to begin with "a=": a decoded "candidate:1 1 udp
				// ..." is stored as "a=candidate:1 1 udp ...", and a value already starting with
				// "a=" is kept as is. A null decoded string leaves the candidate's attribute
				// unchanged.
				String sdpCandidateAttribute = fm.Serializer.deserializeString(value);
		
				if (sdpCandidateAttribute != null){
					if (!sdpCandidateAttribute.startsWith("a=")){
						sdpCandidateAttribute = fm.StringExtensions.concat("a=",sdpCandidateAttribute);
					}
		
					candidate.setSdpCandidateAttribute(sdpCandidateAttribute);
				}
			}
			else if (Global.equals(key, "sdpMediaIndex")){
				// The nullable integer from the decoder is stored as the wrapper itself, without
				// the getValue unwrapping that the StreamFormat integers go through.
				candidate.setSdpMediaIndex(fm.Serializer.deserializeInteger(value));
			}
		}
		
	}

	/**
	 * The value is first decoded as a serialized string, then matched exactly and case-sensitively
	 * against "early" and "late". Any other name throws, so a new CandidateMode needs a branch
	 * here and in serializeCandidateMode.
	 */
	public static CandidateMode deserializeCandidateMode(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("early")){
			return CandidateMode.Early;
		}
		else if (stringValue.equals("late")){
			return CandidateMode.Late;
		}
		else {
			throw new Exception("Unknown candidate mode.");
		}
	}

	/**
	 * Returns null rather than an empty array when the text is null, empty, the unquoted literal
	 * null, shorter than two characters, or not both opened with '[' and closed with ']'.
	 * Otherwise the inside is split into one piece per element and each piece is decoded on its
	 * own, so a single unknown name throws and no partial array is returned.
	 */
	public static CandidateMode[] deserializeCandidateModeArray(String value)
		throws java.lang.Exception
	{
		String[] mediaParts = null;
		CandidateMode[] media = null;
		
		if (!fm.StringExtensions.isNullOrEmpty(value) && !Global.equals(value, "null")){
			if (fm.StringExtensions.getLength(value) >= 2){
				if (value.charAt(0) == '[' && value.charAt(fm.StringExtensions.getLength(value) - 1) == ']'){
					// The split is on every comma with no regard for quoting, which works because
					// the mode names contain no commas; the result array gets exactly one slot per
					// piece, filled in the same order.
					mediaParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[] {','});
					media = new CandidateMode[fm.ArrayExtensions.getLength(mediaParts)];
		
					for (int mediaPartIndex = 0; mediaPartIndex < fm.ArrayExtensions.getLength(mediaParts); mediaPartIndex++){
						media[mediaPartIndex] = Serializer.deserializeCandidateMode(mediaParts[mediaPartIndex]);
					}
				}
			}
		}
		
		return media;
	}

	/**
	 * Three names map to the three candidate types; anything else, including a different letter
	 * case, throws.
	 */
	public static CandidateType deserializeCandidateType(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("private")){
			return CandidateType.Private;
		}
		else if (stringValue.equals("public")){
			return CandidateType.Public;
		}
		else if (stringValue.equals("relay")){
			return CandidateType.Relay;
		}
		else {
			throw new Exception("Unknown candidate type.");
		}
	}

	/**
	 * Same bracket checks and per-piece decoding as deserializeCandidateModeArray, with each piece
	 * passed to deserializeCandidateType.
	 */
	public static CandidateType[] deserializeCandidateTypeArray(String value)
		throws java.lang.Exception
	{
		String[] mediaParts = null;
		CandidateType[] media = null;
		
		if (!fm.StringExtensions.isNullOrEmpty(value) && !Global.equals(value, "null")){
			if (fm.StringExtensions.getLength(value) >= 2){
				if (value.charAt(0) == '[' && value.charAt(fm.StringExtensions.getLength(value) - 1) == ']'){
					mediaParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[] {','});
					media = new CandidateType[fm.ArrayExtensions.getLength(mediaParts)];
		
					for (int mediaPartIndex = 0; mediaPartIndex < fm.ArrayExtensions.getLength(mediaParts); mediaPartIndex++){
						media[mediaPartIndex] = Serializer.deserializeCandidateType(mediaParts[mediaPartIndex]);
					}
				}
			}
		}
		
		return media;
	}

	public static CloseArgs deserializeCloseArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CloseArgsCreate(), new Serializer.CloseArgsDeserialize());
	}

	 /**
	  * reason is decoded as a plain string and may end up null; other keys are ignored.
	  */
	 static void deserializeCloseArgsCallback(CloseArgs closeArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "reason")){
				closeArgs.setReason(fm.Serializer.deserializeString(value));
			}
		}
		
	}

	public static CloseCompleteArgs deserializeCloseCompleteArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CloseCompleteArgsCreate(), new Serializer.CloseCompleteArgsDeserialize());
	}

	 /**
	  * reason and exceptionMessage set separate properties, and the message becomes a new
	  * Exception holding only that text.
	  */
	 static void deserializeCloseCompleteArgsCallback(CloseCompleteArgs closeCompleteArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "reason")){
				closeCompleteArgs.setReason(fm.Serializer.deserializeString(value));
			}
			else if (Global.equals(key, "exceptionMessage")){
				closeCompleteArgs.setException(new Exception(fm.Serializer.deserializeString(value)));
			}
		}
		
	}

	public static CreateArgs deserializeCreateArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CreateArgsCreate(), new Serializer.CreateArgsDeserialize());
	}

	 /**
	  * CreateArgs has no serialized properties, so every key is ignored and the result is whatever
	  * instance the creator supplies.
	  */
	 static void deserializeCreateArgsCallback(CreateArgs createArgs, String key, String value)
	{
	}

	public static CreateCompleteArgs deserializeCreateCompleteArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CreateCompleteArgsCreate(), new Serializer.CreateCompleteArgsDeserialize());
	}

	 /**
	  * No properties are read for CreateCompleteArgs; the serializer side writes none either.
	  */
	 static void deserializeCreateCompleteArgsCallback(CreateCompleteArgs createCompleteArgs, String key, String value)
	{
	}

	public static CreateFailureArgs deserializeCreateFailureArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CreateFailureArgsCreate(), new Serializer.CreateFailureArgsDeserialize());
	}

	 /**
	  * Only exceptionMessage is read, and it is wrapped in a new Exception built from the decoded
	  * text.
	  */
	 static void deserializeCreateFailureArgsCallback(CreateFailureArgs createFailureArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "exceptionMessage")){
				createFailureArgs.setException(new Exception(fm.Serializer.deserializeString(value)));
			}
		}
		
	}

	public static CreateSuccessArgs deserializeCreateSuccessArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.CreateSuccessArgsCreate(), new Serializer.CreateSuccessArgsDeserialize());
	}

	 /**
	  * offerAnswer is parsed from its nested text with OfferAnswer.fromJson.
	  */
	 static void deserializeCreateSuccessArgsCallback(CreateSuccessArgs createSuccessArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				createSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
		}
		
	}

	/**
	 * The wire names differ from the enum constants: "aes128Strong" maps to EncryptionMode.Default
	 * and the string "null" to EncryptionMode.Null. serializeEncryptionMode writes the same names
	 * back, so both tables must change together or values will not round-trip.
	 */
	public static EncryptionMode deserializeEncryptionMode(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("aes128Strong")){
			return EncryptionMode.Default;
		}
		else if (stringValue.equals("aes128Weak")){
			return EncryptionMode.Aes128Weak;
		}
		else if (stringValue.equals("null")){
			return EncryptionMode.Null;
		}
		else if (stringValue.equals("nullStrong")){
			return EncryptionMode.NullStrong;
		}
		else if (stringValue.equals("nullWeak")){
			return EncryptionMode.NullWeak;
		}
		else {
			throw new Exception("Unknown encryption mode.");
		}
	}

	/**
	 * A bracketed list containing the null name yields an array holding EncryptionMode.Null,
	 * whereas an unbracketed literal null as the whole value yields no array at all. Otherwise the
	 * checks and per-piece decoding match the other enum array readers.
	 */
	public static EncryptionMode[] deserializeEncryptionModeArray(String value)
		throws java.lang.Exception
	{
		String[] mediaParts = null;
		EncryptionMode[] media = null;
		
		if (!fm.StringExtensions.isNullOrEmpty(value) && !Global.equals(value, "null")){
			if (fm.StringExtensions.getLength(value) >= 2){
				if (value.charAt(0) == '[' && value.charAt(fm.StringExtensions.getLength(value) - 1) == ']'){
					mediaParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[] {','});
					media = new EncryptionMode[fm.ArrayExtensions.getLength(mediaParts)];
		
					for (int mediaPartIndex = 0; mediaPartIndex < fm.ArrayExtensions.getLength(mediaParts); mediaPartIndex++){
						media[mediaPartIndex] = Serializer.deserializeEncryptionMode(mediaParts[mediaPartIndex]);
					}
				}
			}
		}
		
		return media;
	}

	/**
	 * "actpass" maps to EncryptionRole.Default, while "active" and "passive" map to the constants
	 * of the same name.
	 */
	public static EncryptionRole deserializeEncryptionRole(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("active")){
			return EncryptionRole.Active;
		}
		else if (stringValue.equals("actpass")){
			return EncryptionRole.Default;
		}
		else if (stringValue.equals("passive")){
			return EncryptionRole.Passive;
		}
		else {
			throw new Exception("Unknown encryption role.");
		}
	}

	/**
	 * Same bracket checks as the other enum array readers, with each piece decoded by
	 * deserializeEncryptionRole.
	 */
	public static EncryptionRole[] deserializeEncryptionRoleArray(String value)
		throws java.lang.Exception
	{
		String[] mediaParts = null;
		EncryptionRole[] media = null;
		
		if (!fm.StringExtensions.isNullOrEmpty(value) && !Global.equals(value, "null")){
			if (fm.StringExtensions.getLength(value) >= 2){
				if (value.charAt(0) == '[' && value.charAt(fm.StringExtensions.getLength(value) - 1) == ']'){
					mediaParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[] {','});
					media = new EncryptionRole[fm.ArrayExtensions.getLength(mediaParts)];
		
					for (int mediaPartIndex = 0; mediaPartIndex < fm.ArrayExtensions.getLength(mediaParts); mediaPartIndex++){
						media[mediaPartIndex] = Serializer.deserializeEncryptionRole(mediaParts[mediaPartIndex]);
					}
				}
			}
		}
		
		return media;
	}

	public static LinkCandidateArgs deserializeLinkCandidateArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.LinkCandidateArgsCreate(), new Serializer.LinkCandidateArgsDeserialize());
	}

	 /**
	  * The candidate value is nested serialized text and goes through Candidate.fromJson, so the
	  * "a=" normalisation in the candidate callback applies to it as well.
	  */
	 static void deserializeLinkCandidateArgsCallback(LinkCandidateArgs linkCandidateArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "candidate")){
				linkCandidateArgs.setCandidate(Candidate.fromJson(value));
			}
		}
		
	}

	public static LinkDownArgs deserializeLinkDownArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.LinkDownArgsCreate(), new Serializer.LinkDownArgsDeserialize());
	}

	 /**
	  * Each boolean flag is applied only when the decoded NullableBoolean holds a value, so a null
	  * flag leaves the field at the instance's current value instead of forcing false.
	  * exceptionMessage becomes a new Exception holding just the decoded text.
	  */
	 static void deserializeLinkDownArgsCallback(LinkDownArgs linkDownArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "exceptionMessage")){
				linkDownArgs.setException(new Exception(fm.Serializer.deserializeString(value)));
			}
			else if (Global.equals(key, "timedOut")){
				NullableBoolean nullableTimedOut = fm.Serializer.deserializeBoolean(value);
		
				if (nullableTimedOut.getHasValue()){
					linkDownArgs.setTimedOut(nullableTimedOut.getValue());
				}
			}
			else if (Global.equals(key, "isSwitchingRoles")){
				NullableBoolean nullableIsSwitchingRoles = fm.Serializer.deserializeBoolean(value);
		
				if (nullableIsSwitchingRoles.getHasValue()){
					linkDownArgs.setIsSwitchingRoles(nullableIsSwitchingRoles.getValue());
				}
			}
			else if (Global.equals(key, "deadStreamDetected")){
				NullableBoolean nullableDeadStreamDetected = fm.Serializer.deserializeBoolean(value);
		
				if (nullableDeadStreamDetected.getHasValue()){
					linkDownArgs.setDeadStreamDetected(nullableDeadStreamDetected.getValue());
				}
			}
			else if (Global.equals(key, "relayFailureDetected")){
				NullableBoolean nullableRelayFailureDetected = fm.Serializer.deserializeBoolean(value);
		
				if (nullableRelayFailureDetected.getHasValue()){
					linkDownArgs.setRelayFailureDetected(nullableRelayFailureDetected.getValue());
				}
			}
			else if (Global.equals(key, "newOfferReceived")){
				NullableBoolean nullableNewOfferReceived = fm.Serializer.deserializeBoolean(value);
		
				if (nullableNewOfferReceived.getHasValue()){
					linkDownArgs.setNewOfferReceived(nullableNewOfferReceived.getValue());
				}
			}
		}
		
	}

	public static LinkInitArgs deserializeLinkInitArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.LinkInitArgsCreate(), new Serializer.LinkInitArgsDeserialize());
	}

	 /**
	  * initiator follows the same rule as the LinkDownArgs flags: a decoded value with no content
	  * leaves the field unchanged.
	  */
	 static void deserializeLinkInitArgsCallback(LinkInitArgs linkInitArgs, String key, String value)
	{
		if (key != null){
			if (Global.equals(key, "initiator")){
				NullableBoolean nullableInitiator = fm.Serializer.deserializeBoolean(value);
		
				if (nullableInitiator.getHasValue()){
					linkInitArgs.setInitiator(nullableInitiator.getValue());
				}
			}
		}
		
	}

	public static LinkOfferAnswerArgs deserializeLinkOfferAnswerArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.LinkOfferAnswerArgsCreate(), new Serializer.LinkOfferAnswerArgsDeserialize());
	}

	 /**
	  * offerAnswer is parsed with OfferAnswer.fromJson; other keys are ignored.
	  */
	 static void deserializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs linkAnswerArgs, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "offerAnswer")){
				linkAnswerArgs.setOfferAnswer(OfferAnswer.fromJson(value));
			}
		}
		
	}

	public static LinkUpArgs deserializeLinkUpArgs(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.LinkUpArgsCreate(), new Serializer.LinkUpArgsDeserialize());
	}

	 /**
	  * LinkUpArgs carries no serialized properties, so this callback ignores every key.
	  */
	 static void deserializeLinkUpArgsCallback(LinkUpArgs linkUpArgs, String key, String value)
	{
	}

	public static OfferAnswer deserializeOfferAnswer(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.OfferAnswerCreate(), new Serializer.OfferAnswerDeserialize());
	}

	 /**
	  * sdpMessage and tieBreaker are stored as decoded strings.
	  */
	 static void deserializeOfferAnswerCallback(OfferAnswer offerAnswer, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "sdpMessage")){
				offerAnswer.setSdpMessage(fm.Serializer.deserializeString(value));
			}
			else if (Global.equals(key, "tieBreaker")){
				offerAnswer.setTieBreaker(fm.Serializer.deserializeString(value));
			}
			else if (Global.equals(key, "isOffer")){
				// isOffer becomes true only when the value decodes to a present true; a missing or
				// false value stores false, unlike the LinkDownArgs flags, which are left
				// untouched. The text is decoded twice, once for the presence check and once for
				// the value.
				offerAnswer.setIsOffer((fm.Serializer.deserializeBoolean(value).hasValue() && fm.Serializer.deserializeBoolean(value).getValue()) ? true : false);
			}
		}
		
	}

	/**
	 * "rtp" and "sctp" are the only accepted names; anything else throws.
	 */
	public static StreamProtocol deserializeProtocol(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("rtp")){
			return StreamProtocol.Rtp;
		}
		else if (stringValue.equals("sctp")){
			return StreamProtocol.Sctp;
		}
		else {
			throw new Exception("Unknown stream protocol.");
		}
	}

	/**
	 * "basic" and "extended" are the only accepted names; anything else throws.
	 */
	public static RtpMode deserializeRtpMode(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("basic")){
			return RtpMode.Basic;
		}
		else if (stringValue.equals("extended")){
			return RtpMode.Extended;
		}
		else {
			throw new Exception("Unknown RTP mode.");
		}
	}

	public static Stream deserializeStream(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.StreamCreate(), new Serializer.StreamDeserialize());
	}

	/**
	 * Uses deserializeObjectArrayFast, as StreamFormat arrays do; a null list becomes a null
	 * array, otherwise the order is kept.
	 */
	public static Stream[] deserializeStreamArray(String value)
		throws java.lang.Exception
	{
		java.util.ArrayList<Stream> streamArrayList = fm.Serializer.deserializeObjectArrayFast(value, new Serializer.StreamArrayCreate(), new Serializer.StreamArrayDeserialize());
		return streamArrayList == null ? null : streamArrayList.toArray(new Stream[0]);
	}

	 /**
	  * Dispatches on key: enum keys decode through the enum readers here, which throw on an
	  * unknown name, and the two array keys go through the bracketed-list and object-array
	  * readers. Boolean and integer keys are unwrapped with getValue, and unlisted keys are
	  * ignored.
	  */
	 static void deserializeStreamCallback(Stream stream, String key, String value)
		throws java.lang.Exception
	{
		if (key.equals("type")){
			stream.setType(deserializeStreamType(value));
		}
		else if (key.equals("protocol")){
			stream.setProtocol(deserializeProtocol(value));
		}
		else if (key.equals("rtpMode")){
			stream.setRtpMode(deserializeRtpMode(value));
		}
		else if (key.equals("offerDtls")){
			stream.setOfferDtls(fm.Serializer.deserializeBoolean(value).getValue());
		}
		else if (key.equals("multiplexRtpRtcp")){
			stream.setMultiplexRtpRtcp(fm.Serializer.deserializeBoolean(value).getValue());
		}
		else if (key.equals("encryptionModes")){
			// The modes can end up null when the value is not a bracketed list, since
			// deserializeEncryptionModeArray returns null in that case.
			stream.setEncryptionModes(deserializeEncryptionModeArray(value));
		}
		else if (key.equals("formats")){
			// Format entries are read as a nested object array, each through the StreamFormat
			// helpers.
			stream.setFormats(deserializeStreamFormatArray(value));
		}
		else if (key.equals("maxQueuedPackets")){
			stream.setMaxQueuedPackets(fm.Serializer.deserializeInteger(value).getValue());
		}
		else if (key.equals("encryptionRole")){
			stream.setEncryptionRole(deserializeEncryptionRole(value));
		}
		
	}

	public static StreamFormat deserializeStreamFormat(String value)
		throws java.lang.Exception
	{
		return fm.Serializer.deserializeObject(value, new Serializer.StreamFormatCreate(), new Serializer.StreamFormatDeserialize());
	}

	/**
	 * Uses the Fast object-array reader; a null list becomes a null array.
	 */
	public static StreamFormat[] deserializeStreamFormatArray(String value)
		throws java.lang.Exception
	{
		java.util.ArrayList<StreamFormat> streamFormatArrayList = fm.Serializer.deserializeObjectArrayFast(value, new Serializer.StreamFormatArrayCreate(), new Serializer.StreamFormatArrayDeserialize());
		return streamFormatArrayList == null ? null : streamFormatArrayList.toArray(new StreamFormat[0]);
	}

	 /**
	  * payloadType and clockRate are unwrapped to plain values with getValue, while encodingName
	  * and encodingParameters are kept as decoded strings. Unknown keys and a null key are
	  * ignored.
	  */
	 static void deserializeStreamFormatCallback(StreamFormat streamFormat, String key, String value)
		throws java.lang.Exception
	{
		if (key != null){
			if (Global.equals(key, "payloadType")){
				streamFormat.setPayloadType(fm.Serializer.deserializeInteger(value).getValue());
			}
			else if (Global.equals(key, "encodingName")){
				streamFormat.setEncodingName(fm.Serializer.deserializeString(value));
			}
			else if (Global.equals(key, "clockRate")){
				streamFormat.setClockRate(fm.Serializer.deserializeInteger(value).getValue());
			}
			else if (Global.equals(key, "encodingParameters")){
				streamFormat.setEncodingParameters(fm.Serializer.deserializeString(value));
			}
		}
		
	}

	/**
	 * Five names map to the five stream types; any other name throws, so additions must also be
	 * added to serializeStreamType.
	 */
	public static StreamType deserializeStreamType(String value)
		throws java.lang.Exception
	{
		String stringValue = fm.Serializer.deserializeString(value);
		
		if (stringValue.equals("application")){
			return StreamType.Application;
		}
		else if (stringValue.equals("audio")){
			return StreamType.Audio;
		}
		else if (stringValue.equals("message")){
			return StreamType.Message;
		}
		else if (stringValue.equals("text")){
			return StreamType.Text;
		}
		else if (stringValue.equals("video")){
			return StreamType.Video;
		}
		else {
			throw new Exception("Unknown stream type.");
		}
	}

	/**
	 * Same bracket checks and per-piece decoding as the other enum array readers, with each piece
	 * passed to deserializeStreamType.
	 */
	public static StreamType[] deserializeStreamTypeArray(String value)
		throws java.lang.Exception
	{
		String[] mediaParts = null;
		StreamType[] media = null;
		
		if (!fm.StringExtensions.isNullOrEmpty(value) && !Global.equals(value, "null")){
			if (fm.StringExtensions.getLength(value) >= 2){
				if (value.charAt(0) == '[' && value.charAt(fm.StringExtensions.getLength(value) - 1) == ']'){
					mediaParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[] {','});
					media = new StreamType[fm.ArrayExtensions.getLength(mediaParts)];
		
					for (int mediaPartIndex = 0; mediaPartIndex < fm.ArrayExtensions.getLength(mediaParts); mediaPartIndex++){
						media[mediaPartIndex] = Serializer.deserializeStreamType(mediaParts[mediaPartIndex]);
					}
				}
			}
		}
		
		return media;
	}

	public static String serializeAcceptArgs(AcceptArgs acceptArgs)
	{
		// fm.Serializer.serializeObject gets the instance and an AcceptArgsSerialize helper; the
		// property map it turns into text is filled by the matching callback below.
		return fm.Serializer.serializeObject(acceptArgs, new Serializer.AcceptArgsSerialize());
	}

	 static void serializeAcceptArgsCallback(AcceptArgs acceptArgs, java.util.HashMap<String,String> properties)
	{
		if (acceptArgs.getOfferAnswer() != null){
			// offerAnswer is written only when set, as the nested object's own serialized text
			// from toJson rather than through serializeString, mirroring fromJson on the read
			// side.
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(acceptArgs.getOfferAnswer()));
		}
		
	}

	public static String serializeAcceptCompleteArgs(AcceptCompleteArgs acceptCompleteArgs)
	{
		return fm.Serializer.serializeObject(acceptCompleteArgs, new Serializer.AcceptCompleteArgsSerialize());
	}

	 static void serializeAcceptCompleteArgsCallback(AcceptCompleteArgs acceptCompleteArgs, java.util.HashMap<String,String> properties)
	{
		if (acceptCompleteArgs.getOfferAnswer() != null){
			// Same as the AcceptArgs writer: offerAnswer is emitted only when present.
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(acceptCompleteArgs.getOfferAnswer()));
		}
		
	}

	public static String serializeAcceptFailureArgs(AcceptFailureArgs acceptFailureArgs)
	{
		return fm.Serializer.serializeObject(acceptFailureArgs, new Serializer.AcceptFailureArgsSerialize());
	}

	 static void serializeAcceptFailureArgsCallback(AcceptFailureArgs acceptFailureArgs, java.util.HashMap<String,String> properties)
	{
		if (acceptFailureArgs.getOfferAnswer() != null){
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(acceptFailureArgs.getOfferAnswer()));
		}
		
		// Only the exception's message is written, and only when an exception is set; the reader
		// rebuilds a new Exception from that text alone.
		if (acceptFailureArgs.getException() != null){
			HashMapExtensions.getItem(properties).put("exceptionMessage", fm.Serializer.serializeString(acceptFailureArgs.getException().getMessage()));
		}
		
	}

	public static String serializeAcceptSuccessArgs(AcceptSuccessArgs acceptSuccessArgs)
	{
		return fm.Serializer.serializeObject(acceptSuccessArgs, new Serializer.AcceptSuccessArgsSerialize());
	}

	 static void serializeAcceptSuccessArgsCallback(AcceptSuccessArgs acceptSuccessArgs, java.util.HashMap<String,String> properties)
	{
		// offerAnswer is emitted only when present, so a missing one stays unset after reading.
		if (acceptSuccessArgs.getOfferAnswer() != null){
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(acceptSuccessArgs.getOfferAnswer()));
		}
		
	}

	public static String serializeCandidate(Candidate candidate)
	{
		return fm.Serializer.serializeObject(candidate, new Serializer.CandidateSerialize());
	}

	/**
	 * Candidate arrays use serializeObjectArray, not the Fast variant used for streams and
	 * formats, matching deserializeCandidateArray.
	 */
	public static String serializeCandidateArray(Candidate[] candidateArray)
	{
		return fm.Serializer.serializeObjectArray(candidateArray, new Serializer.CandidateArraySerialize());
	}

	 static void serializeCandidateCallback(Candidate candidate, java.util.HashMap<String,String> properties)
	{
		// The attribute gets the same "a=" prefixing as on read, so stored and sent forms agree:
		// "candidate:..." is written as "a=candidate:...". A null attribute is left out of the
		// map.
		String sdpCandidateAttribute = candidate.getSdpCandidateAttribute();
		
		if (sdpCandidateAttribute != null){
			if (!sdpCandidateAttribute.startsWith("a=")){
				sdpCandidateAttribute = fm.StringExtensions.concat("a=",sdpCandidateAttribute);
			}
		
			HashMapExtensions.getItem(properties).put("sdpCandidateAttribute", fm.Serializer.serializeString(sdpCandidateAttribute));
		}

		// sdpMediaIndex is always written, even when the attribute was skipped, and the nullable
		// wrapper is passed straight to serializeInteger.
		HashMapExtensions.getItem(properties).put("sdpMediaIndex", fm.Serializer.serializeInteger(candidate.getSdpMediaIndex()));
	}

	public static String serializeCandidateMode(CandidateMode candidateMode)
	{
		// A value matching none of the branches, including null, leaves stringValue null, and
		// serializeString decides what that produces.
		String stringValue = null;
		
		if (candidateMode == CandidateMode.Early){
			stringValue = "early";
		}
		else if (candidateMode == CandidateMode.Late){
			stringValue = "late";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeCandidateModeArray(CandidateMode[] candidateModeArray)
	{
		// Builds "[" + the element strings joined with "," + "]". For {Early, Late} the two parts
		// are the serializeCandidateMode results in that order, which
		// deserializeCandidateModeArray splits back apart.
		String[] parts = new String[fm.ArrayExtensions.getLength(candidateModeArray)];
		
		for (int i = 0; i < fm.ArrayExtensions.getLength(candidateModeArray); i++){
			parts[i] = Serializer.serializeCandidateMode(candidateModeArray[i]);
		}
		
		return fm.StringExtensions.concat("[", fm.StringExtensions.join(",",parts), "]");
	}

	public static String serializeCandidateType(CandidateType candidateType)
	{
		// private, public and relay are the only names written; any other value reaches
		// serializeString as null.
		String stringValue = null;
		
		if (candidateType == CandidateType.Private){
			stringValue = "private";
		}
		else if (candidateType == CandidateType.Public){
			stringValue = "public";
		}
		else if (candidateType == CandidateType.Relay){
			stringValue = "relay";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeCandidateTypeArray(CandidateType[] candidateTypeArray)
	{
		// Same bracketed, comma-joined form as the other enum array writers, with each element
		// written by serializeCandidateType.
		String[] parts = new String[fm.ArrayExtensions.getLength(candidateTypeArray)];
		
		for (int i = 0; i < fm.ArrayExtensions.getLength(candidateTypeArray); i++){
			parts[i] = Serializer.serializeCandidateType(candidateTypeArray[i]);
		}
		
		return fm.StringExtensions.concat("[", fm.StringExtensions.join(",",parts), "]");
	}

	public static String serializeCloseArgs(CloseArgs closeArgs)
	{
		return fm.Serializer.serializeObject(closeArgs, new Serializer.CloseArgsSerialize());
	}

	 static void serializeCloseArgsCallback(CloseArgs closeArgs, java.util.HashMap<String,String> properties)
	{
		// reason is written only when non-null, so a null reason reads back as unset.
		if (closeArgs.getReason() != null){
			HashMapExtensions.getItem(properties).put("reason", fm.Serializer.serializeString(closeArgs.getReason()));
		}
		
	}

	public static String serializeCloseCompleteArgs(CloseCompleteArgs closeCompleteArgs)
	{
		return fm.Serializer.serializeObject(closeCompleteArgs, new Serializer.CloseCompleteArgsSerialize());
	}

	 static void serializeCloseCompleteArgsCallback(CloseCompleteArgs closeCompleteArgs, java.util.HashMap<String,String> properties)
	{
		// reason and exceptionMessage are each written only when present; the exception
		// contributes just its message.
		if (closeCompleteArgs.getReason() != null){
			HashMapExtensions.getItem(properties).put("reason", fm.Serializer.serializeString(closeCompleteArgs.getReason()));
		}
		
		if (closeCompleteArgs.getException() != null){
			HashMapExtensions.getItem(properties).put("exceptionMessage", fm.Serializer.serializeString(closeCompleteArgs.getException().getMessage()));
		}
		
	}

	public static String serializeCreateArgs(CreateArgs createArgs)
	{
		return fm.Serializer.serializeObject(createArgs, new Serializer.CreateArgsSerialize());
	}

	 /**
	  * Writes nothing, so a serialized CreateArgs has no properties.
	  */
	 static void serializeCreateArgsCallback(CreateArgs createArgs, java.util.HashMap<String,String> properties)
	{
	}

	public static String serializeCreateCompleteArgs(CreateCompleteArgs createCompleteArgs)
	{
		return fm.Serializer.serializeObject(createCompleteArgs, new Serializer.CreateCompleteArgsSerialize());
	}

	 /**
	  * Writes nothing; the matching reader also ignores every key.
	  */
	 static void serializeCreateCompleteArgsCallback(CreateCompleteArgs createCompleteArgs, java.util.HashMap<String,String> properties)
	{
	}

	public static String serializeCreateFailureArgs(CreateFailureArgs createFailureArgs)
	{
		return fm.Serializer.serializeObject(createFailureArgs, new Serializer.CreateFailureArgsSerialize());
	}

	 static void serializeCreateFailureArgsCallback(CreateFailureArgs createFailureArgs, java.util.HashMap<String,String> properties)
	{
		// Only the exception message is written, and only when an exception is set.
		if (createFailureArgs.getException() != null){
			HashMapExtensions.getItem(properties).put("exceptionMessage", fm.Serializer.serializeString(createFailureArgs.getException().getMessage()));
		}
		
	}

	public static String serializeCreateSuccessArgs(CreateSuccessArgs createSuccessArgs)
	{
		return fm.Serializer.serializeObject(createSuccessArgs, new Serializer.CreateSuccessArgsSerialize());
	}

	 static void serializeCreateSuccessArgsCallback(CreateSuccessArgs createSuccessArgs, java.util.HashMap<String,String> properties)
	{
		// offerAnswer is emitted as nested toJson text only when present.
		if (createSuccessArgs.getOfferAnswer() != null){
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(createSuccessArgs.getOfferAnswer()));
		}
		
	}

	public static String serializeEncryptionMode(EncryptionMode encryptionMode)
	{
		// Mirrors deserializeEncryptionMode: Default is written as "aes128Strong" and Null as
		// "null". A value with no branch reaches serializeString as null.
		String stringValue = null;
		
		if (encryptionMode == EncryptionMode.Null){
			stringValue = "null";
		}
		else if (encryptionMode == EncryptionMode.Default){
			stringValue = "aes128Strong";
		}
		else if (encryptionMode == EncryptionMode.Aes128Weak){
			stringValue = "aes128Weak";
		}
		else if (encryptionMode == EncryptionMode.NullStrong){
			stringValue = "nullStrong";
		}
		else if (encryptionMode == EncryptionMode.NullWeak){
			stringValue = "nullWeak";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeEncryptionModeArray(EncryptionMode[] encryptionModeArray)
	{
		// Each mode is written by serializeEncryptionMode and the parts are wrapped as "[" +
		// joined + "]", the form deserializeEncryptionModeArray expects.
		String[] parts = new String[fm.ArrayExtensions.getLength(encryptionModeArray)];
		
		for (int i = 0; i < fm.ArrayExtensions.getLength(encryptionModeArray); i++){
			parts[i] = Serializer.serializeEncryptionMode(encryptionModeArray[i]);
		}
		
		return fm.StringExtensions.concat("[", fm.StringExtensions.join(",",parts), "]");
	}

	public static String serializeEncryptionRole(EncryptionRole encryptionRole)
	{
		// Default is written as "actpass", matching what deserializeEncryptionRole maps back to
		// Default.
		String stringValue = null;
		
		if (encryptionRole == EncryptionRole.Active){
			stringValue = "active";
		}
		else if (encryptionRole == EncryptionRole.Passive){
			stringValue = "passive";
		}
		else if (encryptionRole == EncryptionRole.Default){
			stringValue = "actpass";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeEncryptionRoleArray(EncryptionRole[] encryptionRoleArray)
	{
		// Same bracketed, comma-joined form as the other enum array writers.
		String[] parts = new String[fm.ArrayExtensions.getLength(encryptionRoleArray)];
		
		for (int i = 0; i < fm.ArrayExtensions.getLength(encryptionRoleArray); i++){
			parts[i] = Serializer.serializeEncryptionRole(encryptionRoleArray[i]);
		}
		
		return fm.StringExtensions.concat("[", fm.StringExtensions.join(",",parts), "]");
	}

	public static String serializeLinkCandidateArgs(LinkCandidateArgs linkCandidateArgs)
	{
		return fm.Serializer.serializeObject(linkCandidateArgs, new Serializer.LinkCandidateArgsSerialize());
	}

	 static void serializeLinkCandidateArgsCallback(LinkCandidateArgs linkCandidateArgs, java.util.HashMap<String,String> properties)
	{
		// The candidate goes in as nested text from Candidate.toJson, only when set.
		if (linkCandidateArgs.getCandidate() != null){
			HashMapExtensions.getItem(properties).put("candidate", Candidate.toJson(linkCandidateArgs.getCandidate()));
		}
		
	}

	public static String serializeLinkDownArgs(LinkDownArgs linkDownArgs)
	{
		return fm.Serializer.serializeObject(linkDownArgs, new Serializer.LinkDownArgsSerialize());
	}

	 static void serializeLinkDownArgsCallback(LinkDownArgs linkDownArgs, java.util.HashMap<String,String> properties)
	{
		// The exception contributes only its message, and only when present.
		if (linkDownArgs.getException() != null){
			HashMapExtensions.getItem(properties).put("exceptionMessage", fm.Serializer.serializeString(linkDownArgs.getException().getMessage()));
		}
		
		// The five flags are always written, each wrapped in a NullableBoolean built from the
		// current value, so the reader's presence checks find a value for every flag.
		HashMapExtensions.getItem(properties).put("timedOut", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getTimedOut())));
		HashMapExtensions.getItem(properties).put("isSwitchingRoles", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getIsSwitchingRoles())));
		HashMapExtensions.getItem(properties).put("deadStreamDetected", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getDeadStreamDetected())));
		HashMapExtensions.getItem(properties).put("relayFailureDetected", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getRelayFailureDetected())));
		HashMapExtensions.getItem(properties).put("newOfferReceived", fm.Serializer.serializeBoolean(new NullableBoolean(linkDownArgs.getNewOfferReceived())));
	}

	public static String serializeLinkInitArgs(LinkInitArgs linkInitArgs)
	{
		return fm.Serializer.serializeObject(linkInitArgs, new Serializer.LinkInitArgsSerialize());
	}

	 static void serializeLinkInitArgsCallback(LinkInitArgs linkStartArgs, java.util.HashMap<String,String> properties)
	{
		// initiator is always written, so the reader's presence check sees a value.
		HashMapExtensions.getItem(properties).put("initiator", fm.Serializer.serializeBoolean(new NullableBoolean(linkStartArgs.getInitiator())));
	}

	public static String serializeLinkOfferAnswerArgs(LinkOfferAnswerArgs linkOfferAnswerArgs)
	{
		return fm.Serializer.serializeObject(linkOfferAnswerArgs, new Serializer.LinkOfferAnswerArgsSerialize());
	}

	 static void serializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs linkOfferAnswerArgs, java.util.HashMap<String,String> properties)
	{
		// offerAnswer is written only when present, as nested toJson text.
		if (linkOfferAnswerArgs.getOfferAnswer() != null){
			HashMapExtensions.getItem(properties).put("offerAnswer", OfferAnswer.toJson(linkOfferAnswerArgs.getOfferAnswer()));
		}
		
	}

	public static String serializeLinkUpArgs(LinkUpArgs linkUpArgs)
	{
		return fm.Serializer.serializeObject(linkUpArgs, new Serializer.LinkUpArgsSerialize());
	}

	 /**
	  * Writes nothing; LinkUpArgs has no serialized properties.
	  */
	 static void serializeLinkUpArgsCallback(LinkUpArgs linkUpArgs, java.util.HashMap<String,String> properties)
	{
	}

	public static String serializeOfferAnswer(OfferAnswer offerAnswer)
	{
		return fm.Serializer.serializeObject(offerAnswer, new Serializer.OfferAnswerSerialize());
	}

	 static void serializeOfferAnswerCallback(OfferAnswer offerAnswer, java.util.HashMap<String,String> properties)
	{
		// sdpMessage and tieBreaker are written only when non-null; isOffer is always written, so
		// both true and false read back as written.
		if (offerAnswer.getSdpMessage() != null){
			HashMapExtensions.getItem(properties).put("sdpMessage", fm.Serializer.serializeString(offerAnswer.getSdpMessage()));
		}
		
		if (offerAnswer.getTieBreaker() != null){
			HashMapExtensions.getItem(properties).put("tieBreaker", fm.Serializer.serializeString(offerAnswer.getTieBreaker()));
		}
		
		HashMapExtensions.getItem(properties).put("isOffer", fm.Serializer.serializeBoolean(new NullableBoolean(offerAnswer.getIsOffer())));
	}

	public static String serializeProtocol(StreamProtocol streamProtocol)
	{
		// Only Rtp and Sctp have names; any other value reaches serializeString as null.
		String stringValue = null;
		
		if (streamProtocol == StreamProtocol.Rtp){
			stringValue = "rtp";
		}
		else if (streamProtocol == StreamProtocol.Sctp){
			stringValue = "sctp";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	/**
	 * There are no fields to set up; every other member is static.
	 */
	public Serializer (){super();}

	public static String serializeRtpMode(RtpMode rtpMode)
	{
		// Only Basic and Extended have names; any other value reaches serializeString as null.
		String stringValue = null;
		
		if (rtpMode == RtpMode.Basic){
			stringValue = "basic";
		}
		else if (rtpMode == RtpMode.Extended){
			stringValue = "extended";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeStream(Stream stream)
	{
		return fm.Serializer.serializeObject(stream, new Serializer.StreamSerialize());
	}

	public static String serializeStreamArray(Stream[] streamArray)
	{
		// Uses the Fast array writer, the counterpart of deserializeStreamArray.
		return fm.Serializer.serializeObjectArrayFast(streamArray, new Serializer.StreamArraySerialize());
	}

	 static void serializeStreamCallback(Stream stream, java.util.HashMap<String,String> properties)
	{
		// type, protocol, rtpMode, both booleans, maxQueuedPackets and encryptionRole are always
		// written, and each enum goes through its writer here.
		HashMapExtensions.getItem(properties).put("type", serializeStreamType(stream.getType()));
		HashMapExtensions.getItem(properties).put("protocol", serializeProtocol(stream.getProtocol()));
		HashMapExtensions.getItem(properties).put("rtpMode", serializeRtpMode(stream.getRtpMode()));
		HashMapExtensions.getItem(properties).put("offerDtls", fm.Serializer.serializeBoolean(new NullableBoolean(stream.getOfferDtls())));
		HashMapExtensions.getItem(properties).put("multiplexRtpRtcp", fm.Serializer.serializeBoolean(new NullableBoolean(stream.getMultiplexRtpRtcp())));

		// The two arrays are written only when non-null, so after a round trip a missing array
		// stays unset on the new Stream.
		if (stream.getEncryptionModes() != null){
			HashMapExtensions.getItem(properties).put("encryptionModes", Serializer.serializeEncryptionModeArray(stream.getEncryptionModes()));
		}

		if (stream.getFormats() != null){
			HashMapExtensions.getItem(properties).put("formats", Serializer.serializeStreamFormatArray(stream.getFormats()));
		}

		// maxQueuedPackets is wrapped in a NullableInteger holding the current value, which the
		// reader unwraps with getValue.
		HashMapExtensions.getItem(properties).put("maxQueuedPackets", fm.Serializer.serializeInteger(new NullableInteger(stream.getMaxQueuedPackets())));
		HashMapExtensions.getItem(properties).put("encryptionRole", serializeEncryptionRole(stream.getEncryptionRole()));
	}

	public static String serializeStreamFormat(StreamFormat streamFormat)
	{
		return fm.Serializer.serializeObject(streamFormat, new Serializer.StreamFormatSerialize());
	}

	public static String serializeStreamFormatArray(StreamFormat[] streamFormatArray)
	{
		// Uses the Fast array writer, matching deserializeStreamFormatArray.
		return fm.Serializer.serializeObjectArrayFast(streamFormatArray, new Serializer.StreamFormatArraySerialize());
	}

	 static void serializeStreamFormatCallback(StreamFormat streamFormat, java.util.HashMap<String,String> properties)
	{
		// payloadType and clockRate are always written as wrapped integers; encodingName and
		// encodingParameters only when non-null.
		HashMapExtensions.getItem(properties).put("payloadType", fm.Serializer.serializeInteger(new NullableInteger(streamFormat.getPayloadType())));
		
		if (streamFormat.getEncodingName() != null){
			HashMapExtensions.getItem(properties).put("encodingName", fm.Serializer.serializeString(streamFormat.getEncodingName()));
		}
		
		HashMapExtensions.getItem(properties).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(streamFormat.getClockRate())));
		
		if (streamFormat.getEncodingParameters() != null){
			HashMapExtensions.getItem(properties).put("encodingParameters", fm.Serializer.serializeString(streamFormat.getEncodingParameters()));
		}
		
	}

	public static String serializeStreamType(StreamType streamType)
	{
		// Writes the same five names that deserializeStreamType accepts; a value with no branch
		// reaches serializeString as null.
		String stringValue = null;
		
		if (streamType == StreamType.Audio){
			stringValue = "audio";
		}
		else if (streamType == StreamType.Video){
			stringValue = "video";
		}
		else if (streamType == StreamType.Text){
			stringValue = "text";
		}
		else if (streamType == StreamType.Application){
			stringValue = "application";
		}
		else if (streamType == StreamType.Message){
			stringValue = "message";
		}
		
		return fm.Serializer.serializeString(stringValue);
	}

	public static String serializeStreamTypeArray(StreamType[] streamTypeArray)
	{
		// Each type is written by serializeStreamType and the parts are wrapped as "[" + joined +
		// "]", the form deserializeStreamTypeArray splits back apart.
		String[] parts = new String[fm.ArrayExtensions.getLength(streamTypeArray)];
		
		for (int i = 0; i < fm.ArrayExtensions.getLength(streamTypeArray); i++){
			parts[i] = Serializer.serializeStreamType(streamTypeArray[i]);
		}
		
		return fm.StringExtensions.concat("[", fm.StringExtensions.join(",",parts), "]");
	}
}
