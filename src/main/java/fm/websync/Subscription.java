package fm.websync;

import fm.Dynamic;
import fm.Global;
import fm.StringExtensions;

/**
Represents a subscription to a channel, with an optional tag.
*/
public class Subscription extends Dynamic
{

    /**
     * Never null: both constructors call setChannel, which rejects null.
     */
    private String channel;
    public String getChannel()
    {
        return channel;
    }
    /**
    Sets the channel that the <see cref="Client"/> subscribes to.
    */
    public void setChannel(String value) throws Exception
    {
        if (value == null)
            throw new Exception("channel cannot be null.");
        channel = value;
        super.setIsDirty(true);
    }

    /**
     * Stays null if the one-argument constructor is used; getTag hides that by returning the empty
     * string.
     */
    private String tag;
    public String getTag()
    {
        // Callers never see null, so hashCode, duplicate and serialization can treat the tag as
        // always present.
        return tag != null ? tag : StringExtensions.empty;
    }
    /**
    Sets a user-defined tag; null is stored as an empty string.
    */
    public void setTag(String value)
    {
        tag = value == null ? StringExtensions.empty : value;
        super.setIsDirty(true);
    }

    /**
    Creates a duplicate of the object.
     @return A copy of the source object.
    */
    public Subscription duplicate() throws Exception
    {
        // A copy of a subscription built without a tag gets an empty-string tag, so its tag field
        // is set rather than null.
        return new Subscription(getChannel(), getTag());
    }

    /**
    Indicates whether this object is equal to another.
     @param obj The object to compare to.
     @return Whether the object is equal to the other object.
    */
    public boolean equals(Object obj)
    {
        return Global.equals((Subscription)Global.tryCast(obj, Subscription.class), this);
    }

    /**
    Converts the specified JSON string to a new instance.
     @param itemJson The JSON value to convert.
     @return A new instance parsed from the JSON value.
    */
    public static Subscription fromJson(String itemJson) throws Exception
    {
        return JsonSerializer.deserializeSubscription(itemJson);
    }

    /**
    Converts the specified JSON string to new instances.
     @param itemsJson The JSON value to convert.
     @return The instances parsed from the JSON value.
    */
    public static Subscription[] fromJsonMultiple(String itemsJson) throws Exception
    {
        return JsonSerializer.deserializeSubscriptions(itemsJson);
    }

    /**
    Returns a hash code for the current instance.
     @return A hash code for the current instance.
    */
    public int hashCode()
    {
        int result = 17;
        // Needs no null check because channel cannot be null after construction.
        result = result * 23 + getChannel().hashCode();
        // Always true, since getTag never returns null; a missing tag and an empty tag therefore
        // hash the same.
        if (getTag() != null)
            result = result * 23 + getTag().hashCode();
        return result;
    }

    /**
    Initializes a public instance with the specified parameters.
     @param channel The channel that the <c><see cref="Client"/></c> subscribes to.
    */
    public Subscription(String channel) throws Exception
    {
        // Leaves the tag unset, and the subscription is still marked dirty by setChannel.
        setChannel(channel);
    }

    /**
    Initializes a new instance with the specified parameters.
     @param channel The channel that the <c><see cref="Client"/></c> subscribes to.
     @param tag A user-defined tag.
    */
    public Subscription(String channel, String tag) throws Exception
    {
        setChannel(channel);
        setTag(tag);
    }

    /**
    Converts the value of the current instance to JSON.
     @return The JSON representation of the current instance.
    */
    public String toJson()
    {
        return toJson(this);
    }

    /**
    Converts the value of the current instance to JSON.
     @param item The item to serialize to JSON.
     @return The JSON representation of the current instance.
    */
    public static String toJson(Subscription item)
    {
        return JsonSerializer.serializeSubscription(item);
    }

    /**
    Converts the value of the current array to JSON.
     @param items The array to serialize to JSON.
     @return The JSON representation of the current array.
    */
    public static String toJsonMultiple(Subscription[] items)
    {
        return JsonSerializer.serializeSubscriptions(items);
    }
}
