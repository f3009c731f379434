/*
 * Converts the library's message, notification, publication, advice, record, client and
 * subscription objects to and from JSON text. Each public deserialize method passes the JSON to
 * Serializer together with a factory and a field setter, and each serialize method passes the
 * object to Serializer together with a writer. The package-level create, apply and put helpers
 * each do one job: build an empty object, set one named field from that field's raw JSON, or add
 * the JSON text of each present field to a name-to-JSON map. Nested values such as advice,
 * records, extensions, connection types and timestamps are decoded and encoded by the helpers in
 * this class. All state is held in the objects being converted; the class keeps no fields.
 */
package fm.websync;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.ParseAssistant;
import fm.Serializer;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Has only static members; the public constructor holds no state, so creating an instance gives no
 * extra behaviour.
 */
class BayeuxCodec
{
	public BayeuxCodec() { }

	// MARK: Advice

	static Advice createAdvice() { return new Advice(); }

	/**
	 * Sets one member of top-level advice. The three transport names hold nested advice objects,
	 * and any other name goes to the shared base fields. Nested advice is decoded as BaseAdvice,
	 * so a transport name found inside nested advice is not treated specially again.
	 */
	static void applyAdviceField(Advice targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name.equals("websocket"))
		{
			targetObject.setWebSocket(deserializeBaseAdvice(rawJson));
		}
		else if (name.equals("long-polling"))
		{
			targetObject.setLongPolling(deserializeBaseAdvice(rawJson));
		}
		else if (name.equals("callback-polling"))
		{
			targetObject.setCallbackPolling(deserializeBaseAdvice(rawJson));
		}
		else
		{
			// Unknown names fall through to the base handler, which ignores names it does not
			// know.
			applyBaseAdviceField((BaseAdvice)(targetObject), name, rawJson);
		}
	}

	public static Advice deserializeAdvice(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new AdviceFactory(), new AdviceFieldSetter());
	}

	/**
	 * Writes the base fields first and then each transport's nested advice that is not null. The
	 * nested advice is serialized to its own JSON object text before it goes into the map.
	 */
	static void putAdviceFields(Advice inputObject, HashMap<String, String> targetDictionary)
	{
		putBaseAdviceFields((BaseAdvice)(inputObject), targetDictionary);
		if (inputObject.getWebSocket() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("websocket", serializeBaseAdvice(inputObject.getWebSocket()));
		}
		if (inputObject.getLongPolling() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("long-polling", serializeBaseAdvice(inputObject.getLongPolling()));
		}
		if (inputObject.getCallbackPolling() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("callback-polling", serializeBaseAdvice(inputObject.getCallbackPolling()));
		}
	}

	public static String serializeAdvice(Advice inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new AdviceWriter());
	}

	// MARK: BaseAdvice

	static BaseAdvice createBaseAdvice() { return new BaseAdvice(); }

	/**
	 * Sets "hosts", "interval" or "reconnect" from raw JSON. Any other name, or a null name, is
	 * ignored without error.
	 */
	static void applyBaseAdviceField(BaseAdvice targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name != null)
			switch (name)
			{
			case "hosts":
				targetObject.setHosts(Serializer.deserializeStringArray(rawJson));
			break;
			case "interval":
				targetObject.setInterval(Serializer.deserializeInteger(rawJson));
			break;
			case "reconnect":
				// deserializeReconnect throws on any text other than the three known values. In
				// that case the whole advice decode fails instead of leaving reconnect unset.
				targetObject.setReconnect(new NullableReconnect(deserializeReconnect(rawJson)));
			break;
			}
	}

	public static BaseAdvice deserializeBaseAdvice(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new BaseAdviceFactory(), new BaseAdviceFieldSetter());
	}

	/**
	 * Each field is written only when it has a value. Hosts must be non-null, and interval and
	 * reconnect must report getHasValue, so empty advice gives a map with no entries.
	 */
	static void putBaseAdviceFields(BaseAdvice inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getHosts() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("hosts", Serializer.serializeStringArray(inputObject.getHosts()));
		}
		if (inputObject.getInterval().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("interval", Serializer.serializeInteger(inputObject.getInterval()));
		}
		if (inputObject.getReconnect().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("reconnect", serializeReconnect(inputObject.getReconnect().getValue()));
		}
	}

	public static String serializeBaseAdvice(BaseAdvice inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new BaseAdviceWriter());
	}

	// MARK: ConnectionType

	public static ConnectionType deserializeConnectionType(String jsonValue) throws java.lang.Exception
	{
		String temp = null;
		// The raw JSON is first unquoted as a string, and that text is then compared against the
		// known transport names.
		temp = Serializer.deserializeString(jsonValue);
		ConnectionType enumValue;
		if (temp.equals("long-polling"))
		{
			enumValue = ConnectionType.LongPolling;
		}
		else if (temp.equals("callback-polling"))
		{
			enumValue = ConnectionType.CallbackPolling;
		}
		else if (temp.equals("websocket"))
		{
			enumValue = ConnectionType.WebSocket;
		}
		else if (temp.equals("iframe"))
		{
			enumValue = ConnectionType.IFrame;
		}
		else if (temp.equals("flash"))
		{
			enumValue = ConnectionType.Flash;
		}
		else
		{
			// Any unrecognised name maps to Unknown instead of throwing. This differs from
			// deserializeReconnect, which throws on unknown values.
			enumValue = ConnectionType.Unknown;
		}
		return enumValue;
	}

	// MARK: ConnectionType[]

	public static ConnectionType[] deserializeConnectionTypes(String jsonValue) throws java.lang.Exception
	{
		// The result stays null for null, empty, the literal "null", or text that is not wrapped
		// in square brackets. For example, "websocket" with no brackets returns null, not a
		// one-element array.
		ConnectionType[] outputArray = null;
		if (!StringExtensions.isNullOrEmpty(jsonValue) && !Global.equals(jsonValue, "null") && StringExtensions.getLength(jsonValue) >= 2 && jsonValue.charAt(0) == '[' && jsonValue.charAt(StringExtensions.getLength(jsonValue) - 1) == ']')
		{
			// The inner text is split on every comma with no regard to quoting. Each piece is then
			// decoded as one connection type, so the output has one entry per piece.
			String[] pairs = StringExtensions.split(StringExtensions.substring(jsonValue, 1, StringExtensions.getLength(jsonValue) - 2), new char[] { ',' });

			// The output array is sized from the split result, so the element count of the output
			// always equals the number of comma-separated pieces.
			outputArray = new ConnectionType[ArrayExtensions.getLength(pairs)];
			for (int i = 0; i < ArrayExtensions.getLength(pairs); i++)
			{
				outputArray[i] = deserializeConnectionType(pairs[i]);
			}
		}
		return outputArray;
	}

	/**
	 * Maps each named transport to its text and passes that text to serializeString. Unknown, and
	 * any other value, leaves the text null, so null reaches serializeString.
	 */
	public static String serializeConnectionType(ConnectionType enumValue)
	{
		String temp = null;
		if (enumValue == ConnectionType.WebSocket)
		{
			temp = "websocket";
		}
		else if (enumValue == ConnectionType.LongPolling)
		{
			temp = "long-polling";
		}
		else if (enumValue == ConnectionType.CallbackPolling)
		{
			temp = "callback-polling";
		}
		else if (enumValue == ConnectionType.IFrame)
		{
			temp = "iframe";
		}
		else if (enumValue == ConnectionType.Flash)
		{
			temp = "flash";
		}
		return Serializer.serializeString(temp);
	}

	// MARK: ConnectionType[]

	public static String serializeConnectionTypes(ConnectionType[] enumValues)
	{
		String temp = null;
		// The array length is read through ArrayExtensions, and the same call bounds the loop, so
		// the output holds exactly one string per input element.
		String[] tempArray = new String[ArrayExtensions.getLength(enumValues)];
		for (int i = 0; i < ArrayExtensions.getLength(enumValues); i++)
		{
			tempArray[i] = serializeConnectionType(enumValues[i]);
		}
		// The already-quoted strings are joined with commas and wrapped in brackets. For example,
		// WebSocket and LongPolling give a bracketed list of two quoted names.
		temp = StringExtensions.concat("[", StringExtensions.join(",", tempArray), "]");
		return temp;
	}

	// MARK: Extensions

	static Extensions createExtensions() { return new Extensions(); }

	/**
	 * Extensions accept any member name. Each field's raw JSON is stored under its own name
	 * without being interpreted here.
	 */
	static void applyExtensionsField(Extensions targetObject, String name, String rawJson) throws java.lang.Exception
	{
		targetObject.setValueJson(name, Serializer.deserializeRaw(rawJson), false);
	}

	public static Extensions deserializeExtensions(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new ExtensionsFactory(), new ExtensionsFieldSetter());
	}

	/**
	 * Writes back every stored name with its raw JSON, so field names and values pass through
	 * unchanged between decode and encode.
	 */
	static void putExtensionsFields(Extensions inputObject, HashMap<String, String> targetDictionary)
	{
		for (String name : inputObject.getNames())
		{
			HashMapExtensions.getItem(targetDictionary).put(name, Serializer.serializeRaw(inputObject.getValueJson(name)));
		}
	}

	public static String serializeExtensions(Extensions inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new ExtensionsWriter());
	}

	// MARK: Message

	static Message createMessage() { return new Message(); }

	/**
	 * Sets one message field from raw JSON. Validation on the message is switched off while the
	 * field is set and switched on again afterwards. The switch back on happens only when the
	 * chosen decode step returns normally.
	 */
	static void applyMessageField(Message targetObject, String name, String rawJson) throws java.lang.Exception
	{
		targetObject.setValidate(false);
		if (name.equals("advice"))
		{
			targetObject.setAdvice(deserializeAdvice(rawJson));
		}
		else if (name.equals("binding"))
		{
			// The JSON member is named "binding", but its array of records is stored through
			// setRecords.
			targetObject.setRecords(deserializeRecords(rawJson));
		}
		else if (name.equals("channel"))
		{
			targetObject.setBayeuxChannel(Serializer.deserializeString(rawJson));
		}
		else if (name.equals("clientId"))
		{
			// The client id is decoded into a nullable GUID, so a missing or null value does not
			// throw here.
			targetObject.setClientId(Serializer.deserializeGuid(rawJson));
		}
		else if (name.equals("connectionType"))
		{
			// Unlike reconnect, an unrecognised connection type does not fail the decode; it is
			// stored as Unknown inside the nullable wrapper.
			targetObject.setConnectionType(new NullableConnectionType(deserializeConnectionType(rawJson)));
		}
		else if (name.equals("data"))
		{
			// The data member is kept as raw JSON text, and its structure is not interpreted at
			// this level.
			targetObject.setDataJson(Serializer.deserializeRaw(rawJson));
		}
		else if (name.equals("error"))
		{
			targetObject.setError(Serializer.deserializeString(rawJson));
		}
		else if (name.equals(""))
		{
			targetObject.setExtensions(deserializeExtensions(rawJson));
		}
		else if (name.equals(""))
		{
			targetObject.setId(Serializer.deserializeString(rawJson));
		}
		else if (name.equals("minimumVersion"))
		{
			targetObject.setMinimumVersion(Serializer.deserializeString(rawJson));
		}
		else if (name.equals("subscription"))
		{
			// Special: The subscription field MAY be a String or a String[], so deal with the two cases specially.
			if (!rawJson.startsWith("["))
			{
				// For example, a subscription given as the string "/a" becomes a one-element
				// channel array holding "/a". A null or empty string leaves the channels
				// unchanged.
				String temp = Serializer.deserializeString(rawJson);
				if (!StringExtensions.isNullOrEmpty(temp))
				{
					targetObject.setChannels(new String[] { temp });
				}
			}
			else
			{
				// Text that starts with "[" is taken as an array of channel names and decoded in
				// one step.
				targetObject.setChannels(Serializer.deserializeStringArray(rawJson));
			}
		}
		else if (name.equals("successful"))
		{
			NullableBoolean temp = Serializer.deserializeBoolean(rawJson);
			// A missing or null boolean becomes false, so successful is true only when the JSON
			// holds a real true.
			targetObject.setSuccessful(temp.hasValue() && temp.getValue());
		}
		else if (name.equals("supportedConnectionTypes"))
		{
			targetObject.setSupportedConnectionTypes(deserializeConnectionTypes(rawJson));
		}
		else if (name.equals("timestamp"))
		{
			// deserializeTimestamp falls back to the current UTC time when the text cannot be
			// parsed. A bad timestamp therefore still sets a value here instead of leaving it
			// empty.
			targetObject.setTimestamp(new NullableDate(deserializeTimestamp(rawJson)));
		}
		else if (name.equals("version"))
		{
			targetObject.setVersion(Serializer.deserializeString(rawJson));
		}
		// Turns validation back on only after the field has been applied, so the object is checked
		// with its new value in place.
		targetObject.setValidate(true);
	}

	public static Message deserializeMessage(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new MessageFactory(), new MessageFieldSetter());
	}

	// MARK: Message[]

	public static Message[] deserializeMessages(String jsonValue) throws java.lang.Exception
	{
		ArrayList<Message> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new MessageArrayFactory(), new MessageArrayFieldSetter());
		// A null list from Serializer is passed on as null, not turned into an empty array.
		// Otherwise toArray with a zero-length array returns a new array sized to the list.
		return tempArrayList == null ? null : tempArrayList.toArray(new Message[0]);
	}

	/**
	 * Builds the name-to-JSON map for a message. Each field is added only when it is present, so
	 * absent values produce no member at all. The output uses the same member names that
	 * applyMessageField reads.
	 */
	static void putMessageFields(Message inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getClientId().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("clientId", Serializer.serializeGuid(inputObject.getClientId()));
		}
		if (inputObject.getTimestamp().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("timestamp", serializeTimestamp(inputObject.getTimestamp()));
		}
		if (inputObject.getAdvice() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("advice", serializeAdvice(inputObject.getAdvice()));
		}
		// Records are written under "binding" only for Bind and Unbind messages. Records on any
		// other message type are left out of the output.
		if (inputObject.getRecords() != null && (Global.equals(inputObject.getType(), MessageType.Bind) || Global.equals(inputObject.getType(), MessageType.Unbind)))
		{
			HashMapExtensions.getItem(targetDictionary).put("binding", serializeRecords(inputObject.getRecords()));
		}
		if (inputObject.getBayeuxChannel() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("channel", Serializer.serializeString(inputObject.getBayeuxChannel()));
		}
		if (inputObject.getConnectionType().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("connectionType", serializeConnectionType(inputObject.getConnectionType().getValue()));
		}
		if (inputObject.getDataJson() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("data", Serializer.serializeRaw(inputObject.getDataJson()));
		}
		if (inputObject.getError() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("error", Serializer.serializeString(inputObject.getError()));
		}
		// Extensions are written only when at least one entry exists, so an empty extensions
		// object adds nothing to the output.
		if (inputObject.getExtensions().getCount() > 0)
		{
			HashMapExtensions.getItem(targetDictionary).put("", serializeExtensions(inputObject.getExtensions()));
		}
		if (inputObject.getId() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("", Serializer.serializeString(inputObject.getId()));
		}
		if (inputObject.getMinimumVersion() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("minimumVersion", Serializer.serializeString(inputObject.getMinimumVersion()));
		}
		// Channels are written only for Subscribe and Unsubscribe messages, and always as an
		// array, even when the input held a single string.
		if (inputObject.getChannels() != null && (Global.equals(inputObject.getType(), MessageType.Subscribe) || Global.equals(inputObject.getType(), MessageType.Unsubscribe)))
		{
			HashMapExtensions.getItem(targetDictionary).put("subscription", Serializer.serializeStringArray(inputObject.getChannels()));
		}
		// Only true is written. A false successful flag is left out, and decoding an absent flag
		// gives false again.
		if (inputObject.getSuccessful())
		{
			HashMapExtensions.getItem(targetDictionary).put("successful", Serializer.serializeBoolean(new NullableBoolean(inputObject.getSuccessful())));
		}
		if (inputObject.getSupportedConnectionTypes() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("supportedConnectionTypes", serializeConnectionTypes(inputObject.getSupportedConnectionTypes()));
		}
		if (inputObject.getVersion() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("version", Serializer.serializeString(inputObject.getVersion()));
		}
	}

	public static String serializeMessage(Message inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new MessageWriter());
	}

	// MARK: Message[]

	public static String serializeMessages(Message[] inputObjects)
	{
		// Serializer writes the whole array, with each message produced by the array writer.
		return Serializer.serializeObjectArrayFast(inputObjects, new MessageArrayWriter());
	}

	// MARK: Notification

	static Notification createNotification() { return new Notification(); }

	/**
	 * Uses the same validation bracketing as applyMessageField. Names outside the handled cases,
	 * including a null name, leave the notification unchanged apart from the validation toggle.
	 */
	static void applyNotificationField(Notification targetObject, String name, String rawJson) throws java.lang.Exception
	{
		targetObject.setValidate(false);
		if (name != null)
			switch (name)
			{
			case "data":
				targetObject.setDataJson(Serializer.deserializeRaw(rawJson));
			break;
			case "":
				targetObject.setExtensions(deserializeExtensions(rawJson));
			break;
			case "successful":
			{
				NullableBoolean temp = Serializer.deserializeBoolean(rawJson);
				// A missing or null boolean becomes false.
				targetObject.setSuccessful(temp.hasValue() && temp.getValue());
			}
			break;
			case "error":
				targetObject.setError(Serializer.deserializeString(rawJson));
			break;
			case "timestamp":
				targetObject.setTimestamp(new NullableDate(deserializeTimestamp(rawJson)));
			break;
			}
		targetObject.setValidate(true);
	}

	public static Notification deserializeNotification(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new NotificationFactory(), new NotificationFieldSetter());
	}

	// MARK: Notification[]

	public static Notification[] deserializeNotifications(String jsonValue) throws java.lang.Exception
	{
		// Passes a null list on as null instead of returning an empty array.
		ArrayList<Notification> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new NotificationArrayFactory(), new NotificationArrayFieldSetter());
		return tempArrayList == null ? null : tempArrayList.toArray(new Notification[0]);
	}

	/**
	 * Writes error, successful (only when true), timestamp, non-empty extensions and data, each
	 * only when present.
	 */
	static void putNotificationFields(Notification inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getError() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("error", Serializer.serializeString(inputObject.getError()));
		}
		if (inputObject.getSuccessful())
		{
			HashMapExtensions.getItem(targetDictionary).put("successful", Serializer.serializeBoolean(new NullableBoolean(inputObject.getSuccessful())));
		}
		if (inputObject.getTimestamp().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("timestamp", serializeTimestamp(inputObject.getTimestamp()));
		}
		if (inputObject.getExtensions().getCount() > 0)
		{
			HashMapExtensions.getItem(targetDictionary).put("", serializeExtensions(inputObject.getExtensions()));
		}
		if (inputObject.getDataJson() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("data", Serializer.serializeRaw(inputObject.getDataJson()));
		}
	}

	public static String serializeNotification(Notification inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new NotificationWriter());
	}

	// MARK: Notification[]

	public static String serializeNotifications(Notification[] inputObjects)
	{
		return Serializer.serializeObjectArrayFast(inputObjects, new NotificationArrayWriter());
	}

	// MARK: NotifyingClient

	static NotifyingClient createNotifyingClient() { return new NotifyingClient(); }

	/**
	 * Sets the client id or the bound records. Any other name is ignored.
	 */
	static void applyNotifyingClientField(NotifyingClient targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name != null)
			switch (name)
			{
			case "clientId":
				targetObject.setClientId(Serializer.deserializeGuid(rawJson));
			break;
			case "boundRecords":
				// Bound records come from a JSON object whose member names become the record keys;
				// see deserializeRecordMap.
				targetObject.setBoundRecords(deserializeRecordMap(rawJson));
			break;
			}
	}

	public static NotifyingClient deserializeNotifyingClient(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new NotifyingClientFactory(), new NotifyingClientFieldSetter());
	}

	/**
	 * Each field is written only when present: the client id when it has a value, and the bound
	 * records when not null.
	 */
	static void putNotifyingClientFields(NotifyingClient inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getClientId().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("clientId", Serializer.serializeGuid(inputObject.getClientId()));
		}
		if (inputObject.getBoundRecords() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("boundRecords", serializeRecordMap(inputObject.getBoundRecords()));
		}
	}

	public static String serializeNotifyingClient(NotifyingClient inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new NotifyingClientWriter());
	}

	// MARK: Publication

	static Publication createPublication() { return new Publication(); }

	/**
	 * Sets one publication field with validation switched off, the same way as for notifications.
	 * The channel is decoded as a plain string.
	 */
	static void applyPublicationField(Publication targetObject, String name, String rawJson) throws java.lang.Exception
	{
		targetObject.setValidate(false);
		if (name != null)
			switch (name)
			{
			case "channel":
				targetObject.setChannel(Serializer.deserializeString(rawJson));
			break;
			case "data":
				targetObject.setDataJson(Serializer.deserializeRaw(rawJson));
			break;
			case "":
				targetObject.setExtensions(deserializeExtensions(rawJson));
			break;
			case "successful":
			{
				NullableBoolean temp = Serializer.deserializeBoolean(rawJson);
				// A missing or null boolean becomes false.
				targetObject.setSuccessful(temp.hasValue() && temp.getValue());
			}
			break;
			case "error":
				targetObject.setError(Serializer.deserializeString(rawJson));
			break;
			case "timestamp":
				targetObject.setTimestamp(new NullableDate(deserializeTimestamp(rawJson)));
			break;
			}
		targetObject.setValidate(true);
	}

	public static Publication deserializePublication(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new PublicationFactory(), new PublicationFieldSetter());
	}

	// MARK: Publication[]

	public static Publication[] deserializePublications(String jsonValue) throws java.lang.Exception
	{
		// Passes a null list on as null instead of returning an empty array.
		ArrayList<Publication> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new PublicationArrayFactory(), new PublicationArrayFieldSetter());
		return tempArrayList == null ? null : tempArrayList.toArray(new Publication[0]);
	}

	/**
	 * Writes channel, error, successful (only when true), timestamp, non-empty extensions and
	 * data, each only when present.
	 */
	static void putPublicationFields(Publication inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getChannel() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("channel", Serializer.serializeString(inputObject.getChannel()));
		}
		if (inputObject.getError() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("error", Serializer.serializeString(inputObject.getError()));
		}
		if (inputObject.getSuccessful())
		{
			HashMapExtensions.getItem(targetDictionary).put("successful", Serializer.serializeBoolean(new NullableBoolean(inputObject.getSuccessful())));
		}
		if (inputObject.getTimestamp().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("timestamp", serializeTimestamp(inputObject.getTimestamp()));
		}
		if (inputObject.getExtensions().getCount() > 0)
		{
			HashMapExtensions.getItem(targetDictionary).put("", serializeExtensions(inputObject.getExtensions()));
		}
		if (inputObject.getDataJson() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("data", Serializer.serializeRaw(inputObject.getDataJson()));
		}
	}

	public static String serializePublication(Publication inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new PublicationWriter());
	}

	// MARK: Publication[]

	public static String serializePublications(Publication[] inputObjects)
	{
		return Serializer.serializeObjectArrayFast(inputObjects, new PublicationArrayWriter());
	}

	// MARK: PublishingClient

	static PublishingClient createPublishingClient() { return new PublishingClient(); }

	/**
	 * Handles the same two fields as the notifying client, the client id and the bound records;
	 * any other name is ignored.
	 */
	static void applyPublishingClientField(PublishingClient targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name != null)
			switch (name)
			{
			case "clientId":
				targetObject.setClientId(Serializer.deserializeGuid(rawJson));
			break;
			case "boundRecords":
				targetObject.setBoundRecords(deserializeRecordMap(rawJson));
			break;
			}
	}

	public static PublishingClient deserializePublishingClient(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new PublishingClientFactory(), new PublishingClientFieldSetter());
	}

	/**
	 * Each field is written only when present, the same as for the notifying client.
	 */
	static void putPublishingClientFields(PublishingClient inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getClientId().getHasValue())
		{
			HashMapExtensions.getItem(targetDictionary).put("clientId", Serializer.serializeGuid(inputObject.getClientId()));
		}
		if (inputObject.getBoundRecords() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("boundRecords", serializeRecordMap(inputObject.getBoundRecords()));
		}
	}

	public static String serializePublishingClient(PublishingClient inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new PublishingClientWriter());
	}

	// MARK: Reconnect

	public static Reconnect deserializeReconnect(String jsonValue) throws java.lang.Exception
	{
		String temp = null;
		// The raw JSON is unquoted first, and the resulting text is then matched exactly against
		// the three reconnect values.
		temp = Serializer.deserializeString(jsonValue);
		Reconnect enumValue;
		if (temp.equals("retry"))
		{
			enumValue = Reconnect.Retry;
		}
		else if (temp.equals("handshake"))
		{
			enumValue = Reconnect.Handshake;
		}
		else if (temp.equals("none"))
		{
			enumValue = Reconnect.None;
		}
		else
		{
			// Unknown reconnect text throws instead of mapping to a default. That aborts any
			// advice decode that includes it.
			throw new Exception("Unknown reconnect advice.");
		}
		return enumValue;
	}

	/**
	 * Each of the three values maps to its text. Any other value, including null, leaves the text
	 * null before it is passed to serializeString.
	 */
	public static String serializeReconnect(Reconnect enumValue)
	{
		String temp = null;
		if (enumValue == Reconnect.Retry)
		{
			temp = "retry";
		}
		else if (enumValue == Reconnect.Handshake)
		{
			temp = "handshake";
		}
		else if (enumValue == Reconnect.None)
		{
			temp = "none";
		}
		return Serializer.serializeString(temp);
	}

	// MARK: Record

	static Record createRecord() throws java.lang.Exception { return new Record("key"); }

	/**
	 * Sets one record field with validation switched off. The record is built by createRecord with
	 * the key "key", and that key stays unless a "key" field is applied.
	 */
	static void applyRecordField(Record targetObject, String name, String rawJson) throws java.lang.Exception
	{
		targetObject.setValidating(false);
		if (name != null)
			switch (name)
			{
			case "key":
				targetObject.setKey(Serializer.deserializeString(rawJson));
			break;
			case "private":
			{
				NullableBoolean temp = Serializer.deserializeBoolean(rawJson);
				// A missing or null boolean becomes false, so private is true only when the JSON
				// holds a real true.
				targetObject.setPrivate(temp.hasValue() && temp.getValue());
			}
			break;
			case "value":
				targetObject.setValueJson(Serializer.deserializeRaw(rawJson));
			break;
			}
		// Validation comes back on only after the field is set; if a decode step throws, this line
		// is not reached.
		targetObject.setValidating(true);
	}

	public static Record deserializeRecord(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new RecordFactory(), new RecordFieldSetter());
	}

	// MARK: Record[]

	public static Record[] deserializeRecords(String jsonValue) throws java.lang.Exception
	{
		// Passes a null list on as null instead of returning an empty array.
		ArrayList<Record> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new RecordArrayFactory(), new RecordArrayFieldSetter());
		return tempArrayList == null ? null : tempArrayList.toArray(new Record[0]);
	}

	/**
	 * Writes the key when it is not null, private only when true, and value when it is not null.
	 */
	static void putRecordFields(Record inputObject, HashMap<String, String> targetDictionary)
	{
		if (inputObject.getKey() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("key", Serializer.serializeString(inputObject.getKey()));
		}
		if (inputObject.getPrivate())
		{
			HashMapExtensions.getItem(targetDictionary).put("private", Serializer.serializeBoolean(new NullableBoolean(inputObject.getPrivate())));
		}
		if (inputObject.getValueJson() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("value", Serializer.serializeRaw(inputObject.getValueJson()));
		}
	}

	public static String serializeRecord(Record inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new RecordWriter());
	}

	// MARK: Record[]

	public static String serializeRecords(Record[] inputObjects)
	{
		return Serializer.serializeObjectArrayFast(inputObjects, new RecordArrayWriter());
	}

	// MARK: HashMap<String,Record>

	static HashMap<String, Record> createRecordMap() { return new HashMap<String, Record>(); }

	/**
	 * Each member of a record-map object becomes one entry. For example, a member named "a" with
	 * the value 5 gives map key "a" and a record whose key is "a" and whose value JSON is 5. A
	 * repeated name replaces the earlier entry.
	 */
	static void putRecordEntry(HashMap<String, Record> targetDictionary, String name, String rawJson) throws java.lang.Exception
	{
		HashMapExtensions.getItem(targetDictionary).put(name, new Record(name, Serializer.deserializeRaw(rawJson)));
	}

	/**
	 * Uses Serializer.deserializeObject, not the Fast variant used elsewhere, with the map factory
	 * and the map field setter.
	 */
	public static HashMap<String, Record> deserializeRecordMap(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObject(jsonValue, new RecordMapFactory(), new RecordMapFieldSetter());
	}

	/**
	 * Writes each entry's value JSON under its map key, so only key and value go out. A record's
	 * private flag is not written in this map form.
	 */
	static void putRecordMapFields(HashMap<String, Record> inputObject, HashMap<String, String> targetDictionary)
	{
		for (String key : HashMapExtensions.getKeys(inputObject))
		{
			// The value is read as a Record, and only its value JSON is written.
			HashMapExtensions.getItem(targetDictionary).put(key, Serializer.serializeRaw((HashMapExtensions.getItem(inputObject).get(key)).getValueJson()));
		}
	}

	public static String serializeRecordMap(HashMap<String, Record> inputObject)
	{
		return Serializer.serializeObject(inputObject, new RecordMapWriter());
	}

	// MARK: SubscribedClient

	static SubscribedClient createSubscribedClient() { return new SubscribedClient(); }

	/**
	 * Sets the client id or the bound records; any other name is ignored.
	 */
	static void applySubscribedClientField(SubscribedClient targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name != null)
			switch (name)
			{
			case "clientId":
				// The nullable GUID is unwrapped with getValue, so this client type stores a plain
				// GUID instead of a nullable one.
				targetObject.setClientId(Serializer.deserializeGuid(rawJson).getValue());
			break;
			case "boundRecords":
				targetObject.setBoundRecords(deserializeRecordMap(rawJson));
			break;
			}
	}

	public static SubscribedClient deserializeSubscribedClient(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new SubscribedClientFactory(), new SubscribedClientFieldSetter());
	}

	// MARK: SubscribedClient[]

	public static SubscribedClient[] deserializeSubscribedClients(String jsonValue) throws java.lang.Exception
	{
		ArrayList<SubscribedClient> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new SubscribedClientArrayFactory(), new SubscribedClientArrayFieldSetter());
		return tempArrayList == null ? null : tempArrayList.toArray(new SubscribedClient[0]);
	}

	static void putSubscribedClientFields(SubscribedClient inputObject, HashMap<String, String> targetDictionary)
	{
		// The client id is always written, wrapped back into a nullable GUID, unlike the notifying
		// and publishing clients, which skip an empty id.
		HashMapExtensions.getItem(targetDictionary).put("clientId", Serializer.serializeGuid(new NullableGuid(inputObject.getClientId())));
		if (inputObject.getBoundRecords() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("boundRecords", serializeRecordMap(inputObject.getBoundRecords()));
		}
	}

	public static String serializeSubscribedClient(SubscribedClient inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new SubscribedClientWriter());
	}

	// MARK: SubscribedClient[]

	public static String serializeSubscribedClients(SubscribedClient[] inputObjects)
	{
		return Serializer.serializeObjectArrayFast(inputObjects, new SubscribedClientArrayWriter());
	}

	// MARK: Subscription

	static Subscription createSubscription() throws java.lang.Exception { return new Subscription("/"); }

	/**
	 * Sets the channel or the tag. The subscription is built by createSubscription with the
	 * channel "/", and that channel stays unless a "channel" field is applied.
	 */
	static void applySubscriptionField(Subscription targetObject, String name, String rawJson) throws java.lang.Exception
	{
		if (name != null)
			switch (name)
			{
			case "channel":
				targetObject.setChannel(Serializer.deserializeString(rawJson));
			break;
			case "tag":
				targetObject.setTag(Serializer.deserializeString(rawJson));
			break;
			}
	}

	public static Subscription deserializeSubscription(String jsonValue) throws java.lang.Exception
	{
		return Serializer.deserializeObjectFast(jsonValue, new SubscriptionFactory(), new SubscriptionFieldSetter());
	}

	// MARK: Subscription[]

	public static Subscription[] deserializeSubscriptions(String jsonValue) throws java.lang.Exception
	{
		ArrayList<Subscription> tempArrayList = Serializer.deserializeObjectArrayFast(jsonValue, new SubscriptionArrayFactory(), new SubscriptionArrayFieldSetter());
		return tempArrayList == null ? null : tempArrayList.toArray(new Subscription[0]);
	}

	static void putSubscriptionFields(Subscription inputObject, HashMap<String, String> targetDictionary)
	{
		// The channel is always written, even when null, while the tag is written only when it is
		// not null.
		HashMapExtensions.getItem(targetDictionary).put("channel", Serializer.serializeString(inputObject.getChannel()));
		if (inputObject.getTag() != null)
		{
			HashMapExtensions.getItem(targetDictionary).put("tag", Serializer.serializeString(inputObject.getTag()));
		}
	}

	public static String serializeSubscription(Subscription inputObject)
	{
		return Serializer.serializeObjectFast(inputObject, new SubscriptionWriter());
	}

	// MARK: Subscription[]

	public static String serializeSubscriptions(Subscription[] inputObjects)
	{
		return Serializer.serializeObjectArrayFast(inputObjects, new SubscriptionArrayWriter());
	}

	// MARK: Timestamp

	static Date deserializeTimestamp(String rawJson) throws java.lang.Exception
	{
		// The timestamp arrives as a JSON string and is unquoted before it is split into date and
		// time parts.
		String timestamp = Serializer.deserializeString(rawJson);
		// The current UTC time is the fallback. It is returned unchanged when the text is null or
		// empty, when any part has the wrong number of pieces, or when any number fails to parse.
		java.util.Date date = DateExtensions.getUtcNow();
		// The date and time parts are split apart and parsed one by one; the current time is kept if any part fails.
		if (!StringExtensions.isNullOrEmpty(timestamp))
		{
			// The whole text must split into exactly two pieces, the date part and the time part;
			// any other count keeps the fallback.
			String[] wholeParts = StringExtensions.split(timestamp, new char[] { });
			if (ArrayExtensions.getLength(wholeParts) == 2)
			{
				String part0 = wholeParts[0];
				String part1 = wholeParts[1];
				// The date part must split into exactly three pieces, which are read in order as
				// year, month and day.
				wholeParts = StringExtensions.split(part0, new char[] { });
				if (ArrayExtensions.getLength(wholeParts) == 3)
				{
					String part00 = wholeParts[0];
					String part01 = wholeParts[1];
					String part02 = wholeParts[2];
					// The time part must split into exactly three pieces, which are read in order
					// as hour, minute and a final piece that still holds the seconds.
					wholeParts = StringExtensions.split(part1, new char[] { });
					if (ArrayExtensions.getLength(wholeParts) == 3)
					{
						String part10 = wholeParts[0];
						String part11 = wholeParts[1];
						String part12 = wholeParts[2];
						// The final piece must split into exactly two, and only the first of these
						// is used, as the seconds. The second is not read.
						wholeParts = StringExtensions.split(part12, new char[] { });
						if (ArrayExtensions.getLength(wholeParts) == 2)
						{
							String part120 = wholeParts[0];
							IntegerHolder yearHolder = new IntegerHolder(0);
							boolean yearParsed = ParseAssistant.tryParseIntegerValue(part00, yearHolder);
							int year = yearHolder.getValue();
							IntegerHolder monthHolder = new IntegerHolder(0);
							boolean monthParsed = ParseAssistant.tryParseIntegerValue(part01, monthHolder);
							int month = monthHolder.getValue();
							IntegerHolder dayHolder = new IntegerHolder(0);
							boolean dayParsed = ParseAssistant.tryParseIntegerValue(part02, dayHolder);
							int day = dayHolder.getValue();
							IntegerHolder hourHolder = new IntegerHolder(0);
							boolean hourParsed = ParseAssistant.tryParseIntegerValue(part10, hourHolder);
							int hour = hourHolder.getValue();
							IntegerHolder minuteHolder = new IntegerHolder(0);
							boolean minuteParsed = ParseAssistant.tryParseIntegerValue(part11, minuteHolder);
							int minute = minuteHolder.getValue();
							IntegerHolder secondHolder = new IntegerHolder(0);
							boolean secondParsed = ParseAssistant.tryParseIntegerValue(part120, secondHolder);
							int second = secondHolder.getValue();
							// All six parse results are checked together. For example, if only the
							// month fails to parse, none of the values are used and the fallback
							// time is returned.
							if (yearParsed && monthParsed && dayParsed && hourParsed && minuteParsed && secondParsed)
							{
								// The date has been successfully parsed.
								date = DateExtensions.createDate(year, month, day, hour, minute, second);
							}
						}
					}
				}
			}
		}
		return date;
	}

	// MARK: Timestamp

	static String serializeTimestamp(NullableDate inputObject)
	{
		// The result stays null when the date has no value, so null is passed to serializeString.
		String timestamp = null;
		if (inputObject.getHasValue())
		{
			// Each date part is zero-padded to a fixed width.
			String year = IntegerExtensions.toString(DateExtensions.getYear(inputObject.getValue()));
			String month = IntegerExtensions.toString(DateExtensions.getMonth(inputObject.getValue()));
			String day = IntegerExtensions.toString(DateExtensions.getDay(inputObject.getValue()));
			String hour = IntegerExtensions.toString(DateExtensions.getHour(inputObject.getValue()));
			String minute = IntegerExtensions.toString(DateExtensions.getMinute(inputObject.getValue()));
			String second = IntegerExtensions.toString(DateExtensions.getSecond(inputObject.getValue()));
			// The year is padded with leading zeros to at least four digits, so 987 becomes
			// "0987". Years with more digits are not cut down.
			while (StringExtensions.getLength(year) < 4)
			{
				year = StringExtensions.concat("0", year);
			}
			// Month, day, hour, minute and second are each padded to at least two digits, so a
			// month of 3 becomes "03" and a second of 0 becomes "00".
			while (StringExtensions.getLength(month) < 2)
			{
				month = StringExtensions.concat("0", month);
			}
			while (StringExtensions.getLength(day) < 2)
			{
				day = StringExtensions.concat("0", day);
			}
			while (StringExtensions.getLength(hour) < 2)
			{
				hour = StringExtensions.concat("0", hour);
			}
			while (StringExtensions.getLength(minute) < 2)
			{
				minute = StringExtensions.concat("0", minute);
			}
			while (StringExtensions.getLength(second) < 2)
			{
				second = StringExtensions.concat("0", second);
			}
			// The six padded parts are passed to format in the order year, month, day, hour,
			// minute, second, matching the order in which deserializeTimestamp reads them.
			timestamp = StringExtensions.format("", new Object[] { year, month, day, hour, minute, second });
		}
		// The formatted timestamp is quoted as a JSON string, the same form that
		// deserializeTimestamp unquotes on input.
		return Serializer.serializeString(timestamp);
	}
}
