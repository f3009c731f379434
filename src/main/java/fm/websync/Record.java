package fm.websync;

import fm.Dynamic;
import fm.Global;
import fm.Serializer;

/**
Represents a key-value pair whose value is stored as JSON.
*/
public class Record extends Dynamic
{

    /**
     * Never null once constructed, because every public constructor passes through setKey, which
     * rejects null.
     */
    private String key;
    public String getKey()
    {
        return key;
    }
    /**
    Sets the key associated with the record.
     @param value The key to set.
    */
    public void setKey(String value) throws Exception
    {
        // Rejecting null keeps hashCode and duplicate working from a key that is always present.
        if (value == null)
            throw new Exception("key cannot be null.");
        key = value;
        // Each setter marks the record dirty, so any change after construction is flagged as well
        // as the initial assignments.
        super.setIsDirty(true);
    }

    private boolean privateFlag;
    public boolean getPrivate()
    {
        return privateFlag;
    }
    /**
    Sets whether the record is private.
     @param value Whether the record is private.
    */
    public void setPrivate(boolean value)
    {
        privateFlag = value;
        super.setIsDirty(true);
    }

    private String valueJson;
    public String getValueJson()
    {
        return valueJson;
    }
    /**
    Sets the record's value.
     @param value the JSON value associated with the record.
    */
    public void setValueJson(String value) throws Exception
    {
        // JSON is checked only while validating is on, and null is always accepted as "no value".
        // Turning validating off lets unchecked text through unchanged.
        if (isValidating() && value != null && !Serializer.isValidJson(value))
            throw new Exception("value is not valid JSON.");
        valueJson = value;
        super.setIsDirty(true);
    }

    /**
     * Defaults to false; the private constructor switches it on before any setter runs, so public
     * constructors always validate.
     */
    private boolean validating;
    boolean isValidating()
    {
        return validating;
    }
    void setValidating(boolean value)
    {
        validating = value;
    }
    /**
    Creates a duplicate of the object.
     @return A copy of the source object.
    */
    public Record duplicate() throws Exception
    {
        // Goes through the public constructor, so the copy's value is validated again and the copy
        // starts out dirty.
        return new Record(getKey(), getValueJson(), getPrivate());
    }

    /**
    Indicates whether this object is equal to another.
     @param obj The object to compare to.
     @return Whether the object is equal to the other object.
    */
    public boolean equals(Object obj)
    {
        // Equality is delegated to Global.equals. A non-Record argument is passed in as whatever
        // tryCast yields for a failed cast.
        return Global.equals((Record)Global.tryCast(obj, Record.class), this);
    }

    /**
    Converts the specified JSON string to a new instance.
     @param itemJson The JSON value to convert.
     @return A new instance parsed from the JSON value.
    */
    public static Record fromJson(String itemJson) throws Exception
    {
        return JsonSerializer.deserializeRecord(itemJson);
    }

    /**
    Converts the specified JSON string to new instances.
     @param itemsJson The JSON value to convert.
     @return The instances parsed from the JSON value.
    */
    public static Record[] fromJsonMultiple(String itemsJson) throws Exception
    {
        return JsonSerializer.deserializeRecords(itemsJson);
    }

    /**
    Returns a hash code for the current instance.
     @return A hash code for the current instance.
    */
    public int hashCode()
    {
        // Null key or value is skipped rather than hashed. For example, key "a" with null JSON and
        // private false hashes as (17*23 + "a".hashCode())*23 + Boolean.FALSE.hashCode().
        int result = 17;
        if (getKey() != null)
            result = result * 23 + getKey().hashCode();
        if (getValueJson() != null)
            result = result * 23 + getValueJson().hashCode();
        result = result * 23 + new Boolean(getPrivate()).hashCode();
        return result;
    }

    /**
    Initializes a new instance with the specified parameters.
     @param key The key associated with the record.
     @param valueJson The JSON value associated with the record.
     @param privateFlag Whether the record is private.
    */
    public Record(String key, String valueJson, boolean privateFlag) throws Exception
    {
        // Must come first so validating is on before setValueJson is called.
        this();
        setKey(key);
        // Validation can throw here, after the key has already been set; the partly built object
        // is then discarded.
        setValueJson(valueJson);
        setPrivate(privateFlag);
    }

    /**
    Initializes a public instance with the specified parameters.
     @param key The key associated with the record.
     @param valueJson The JSON value associated with the record.
    */
    public Record(String key, String valueJson) throws Exception
    {
        this(key, valueJson, false);
    }

    /**
     * Private so that a record cannot exist without going through setKey.
     */
    private Record()
    {
        setValidating(true);
    }

    /**
    Initializes a public instance with the specified parameters.
     @param key The key associated with the record.
    */
    public Record(String key) throws Exception
    {
        // Null JSON passes validation, so a record can be created with a key alone.
        this(key, null);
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
    public static String toJson(Record item)
    {
        return JsonSerializer.serializeRecord(item);
    }

    /**
    Converts the value of the current array to JSON.
     @param items The array to serialize to JSON.
     @return The JSON representation of the current array.
    */
    public static String toJsonMultiple(Record[] items)
    {
        return JsonSerializer.serializeRecords(items);
    }

    /**
    Returns a string that represents the current object.
     @return A string that represents the current object.
    */
    public String toString()
    {
        return toJson();
    }
}
