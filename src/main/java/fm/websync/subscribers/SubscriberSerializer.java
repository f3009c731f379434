/*
 * Converts subscriber changes, and maps from channel to SubscribedClient arrays, to and from JSON.
 * It passes serializer, deserializer and creator objects to fm.Serializer, while the static
 * helpers here do the per-field and per-entry work. Change types travel as the JSON strings
 * "subscribe" and "unsubscribe".
 */
package fm.websync.subscribers;

import fm.Global;
import fm.HashMapExtensions;
import fm.Serializer;
import fm.websync.SubscribedClient;

import java.util.HashMap;

class SubscriberSerializer
{

    /**
     * Each call returns a new, empty, mutable map.
     */
    static HashMap<String, SubscribedClient[]> newClientsMap()
    {
        return new HashMap<String, SubscribedClient[]>();
    }

    static SubscriberChange newSubscriberChange()
    {
        return new SubscriberChange();
    }

    public SubscriberSerializer()
    {
    }

    public static String clientsMapToJson(final HashMap<String, SubscribedClient[]> value)
    {
        return Serializer.serializeObject(value, new ClientsMapSerializer());
    }

    /**
     * Each key of the source map is written to the output map as the JSON array text of its
     * clients, so the output keeps the same keys.
     */
    static void putClientsJson(final HashMap<String, SubscribedClient[]> value, HashMap<String, String> values)
    {
        for (final String key : HashMapExtensions.getKeys(value))
            HashMapExtensions.getItem(values).put(key, SubscribedClient.toJsonMultiple(HashMapExtensions.getItem(value).get(key)));
    }

    public static String subscriberChangeToJson(final SubscriberChange value)
    {
        return Serializer.serializeObjectFast(value, new SubscriberChangeSerializer());
    }

    /**
     * The "client" field is written only when a client is set, while "type" is always written. A
     * change with no type therefore throws through changeTypeToJson.
     */
    static void putChangeFields(final SubscriberChange value, HashMap<String, String> fields) throws Exception
    {
        if (value.getClient() != null)
            HashMapExtensions.getItem(fields).put("client", SubscribedClient.toJson(value.getClient()));
        HashMapExtensions.getItem(fields).put("type", changeTypeToJson(value.getType()));
    }

    public static String changeTypeToJson(final SubscriberChangeType value) throws Exception
    {
        String jsonValue;
        // The name is chosen by comparing the enum value. Any other value, including null, throws
        // before serialization.
        if (value == SubscriberChangeType.Subscribe)
            jsonValue = "subscribe";
        else if (value == SubscriberChangeType.Unsubscribe)
            jsonValue = "unsubscribe";
        else
            throw new Exception("Unknown subscriber change type.");
        // The plain name is encoded as a JSON string literal, so Subscribe becomes the quoted text
        // "subscribe".
        return Serializer.serializeString(jsonValue);
    }

    public static HashMap<String, SubscribedClient[]> parseClientsMap(String jsonValue) throws Exception
    {
        return (HashMap<String, SubscribedClient[]>)Serializer.deserializeObject(jsonValue, new ClientsMapDeserializer(), new ClientsMapCreator());
    }

    /**
     * Stores the parsed array under the key as given, replacing any array already stored for that
     * key.
     */
    static void putClientsFromJson(HashMap<String, SubscribedClient[]> clients, final String key, final String valueJson) throws Exception
    {
        HashMapExtensions.getItem(clients).put(key, SubscribedClient.fromJsonMultiple(valueJson));
    }

    public static SubscriberChange parseSubscriberChange(String jsonValue) throws Exception
    {
        return (SubscriberChange)Serializer.deserializeObjectFast(jsonValue, new SubscriberChangeDeserializer(), new SubscriberChangeCreator());
    }

    /**
     * Unknown field names and a null name are ignored, so extra JSON fields do not cause a
     * failure.
     */
    static void setChangeField(SubscriberChange subscriberChange, final String name, final String valueJson) throws Exception
    {
        if (name != null)
            if (Global.equals(name, "client"))
                subscriberChange.setClient(SubscribedClient.fromJson(valueJson));
            else if (Global.equals(name, "type"))
                subscriberChange.setType(parseChangeType(valueJson));
    }

    public static SubscriberChangeType parseChangeType(String jsonValue) throws Exception
    {
        String value = Serializer.deserializeString(jsonValue);
        SubscriberChangeType result;
        // The match is exact and case-sensitive, so "Subscribe" throws just like any other unknown
        // value.
        if (value.equals("subscribe"))
            result = SubscriberChangeType.Subscribe;
        else if (value.equals("unsubscribe"))
            result = SubscriberChangeType.Unsubscribe;
        else
            throw new Exception("Unknown subscriber change type.");
        return result;
    }
}
