/*
 * Adds notices about other clients joining and leaving channels, by pairing each channel with a
 * companion channel under the /fm/subscribers prefix. Callbacks stored on SubscribeArgs through
 * setOnClientSubscribe and setOnClientUnsubscribe make subscribe requests also ask for the
 * companion channels. Successful responses strip those companions from both the method args and
 * the response. At subscribe end, the callbacks and dynamic properties are saved on the Client
 * under keys built from the companion channel, and a custom receive handler is installed for it.
 * dispatchReceive parses companion-channel data as a SubscriberChange and calls the stored
 * callback, and a successful unsubscribe removes everything that was saved.
 */
package fm.websync.subscribers;

import fm.AsyncException;
import fm.Global;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.Client;
import fm.websync.ClientSubscribeEndArgs;
import fm.websync.ClientSubscribeRequestArgs;
import fm.websync.ClientSubscribeResponseArgs;
import fm.websync.ClientUnsubscribeRequestArgs;
import fm.websync.ClientUnsubscribeResponseArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeReceiveArgs;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SubscribeArgsExtensions
{

    /**
     * Reads back per-channel state saved by handleSubscribeEnd, using the companion channel name
     * that args.getChannel() returns as the key.
     */
    private static void dispatchReceive(SubscribeReceiveArgs args) throws Exception
    {
        SubscriberChange change = SubscriberSerializer.parseSubscriberChange(args.getDataJson());
        // Changes that describe this same client (matching client ids) are dropped, so a client is
        // not told about its own subscribe or unsubscribe.
        if (!Global.equals(change.getClient().getClientId(), args.getClient().getClientId()))
        {
            HashMap dynamicProperties = (HashMap)Global.tryCast(args.getClient().getDynamicValue(dynamicPropertiesKey(args.getChannel())), HashMap.class);
            if (Global.equals(change.getType(), SubscriberChangeType.Subscribe))
            {
                SingleAction<ClientSubscribeArgs> eventArgs = (SingleAction<ClientSubscribeArgs>)Global.tryCast(args.getClient().getDynamicValue(subscribeActionKey(args.getChannel())), SingleAction.class);
                if (eventArgs != null)
                {
                    // The prefix is cut off to give the plain channel name. For example,
                    // "/fm/subscribers/chat" loses its first 15 characters and becomes "/chat".
                    // The changed client goes into the constructor, and the receiving client is
                    // set just after.
                    ClientSubscribeArgs eventArgsCopy = new ClientSubscribeArgs(args.getChannel().substring(StringExtensions.getLength("/fm/subscribers")), change.getClient());
                    eventArgsCopy.setTimestamp(args.getTimestamp());
                    eventArgsCopy.setClient(args.getClient());
                    eventArgsCopy.setDynamicProperties(dynamicProperties);
                    eventArgsCopy.copyExtensions(args);
                    try
                    {
                        eventArgs.invoke(eventArgsCopy);
                    }
                    catch (Exception ex)
                    {
                        // If the client's unhandled-exception handling does not take the
                        // callback's exception, it is rethrown asynchronously, tagged with the
                        // callback path.
                        if (!args.getClient().raiseUnhandledException(ex))
                            AsyncException.asyncThrow(ex, "Client -> Subscribe -> OnClientSubscribe");
                    }
                }
            }
            else
            {
                SingleAction<ClientUnsubscribeArgs> eventArgs = (SingleAction<ClientUnsubscribeArgs>)Global.tryCast(args.getClient().getDynamicValue(unsubscribeActionKey(args.getChannel())), SingleAction.class);
                if (eventArgs != null)
                {
                    // This mirrors the subscribe branch. Any change type other than Subscribe is
                    // treated as an unsubscribe.
                    ClientUnsubscribeArgs eventArgsCopy = new ClientUnsubscribeArgs(args.getChannel().substring(StringExtensions.getLength("/fm/subscribers")), change.getClient());
                    eventArgsCopy.setTimestamp(args.getTimestamp());
                    eventArgsCopy.setClient(args.getClient());
                    eventArgsCopy.setDynamicProperties(dynamicProperties);
                    eventArgsCopy.copyExtensions(args);
                    try
                    {
                        eventArgs.invoke(eventArgsCopy);
                    }
                    catch (Exception ex)
                    {
                        if (!args.getClient().raiseUnhandledException(ex))
                            AsyncException.asyncThrow(ex, "Client -> Subscribe -> OnClientUnsubscribe");
                    }
                }
            }
        }
    }

    /**
     * Runs only for subscriptions that succeeded and had at least one callback set. Both callback
     * keys are written even when one of them is null.
     */
    private static void handleSubscribeEnd(Client sender, ClientSubscribeEndArgs args) throws Exception
    {
        if (args.getException() == null)
        {
            SingleAction<ClientSubscribeArgs> onClientSubscribe = getOnClientSubscribe(args.getMethodArgs());
            SingleAction<ClientUnsubscribeArgs> onClientUnsubscribe = getOnClientUnsubscribe(args.getMethodArgs());
            if (onClientSubscribe != null || onClientUnsubscribe != null)
                for (String channel : args.getResponse().getChannels())
                {
                    // Response channels are plain names here, so they are prefixed to match the
                    // companion channel that incoming data arrives on. For example, "/chat"
                    // becomes "/fm/subscribers/chat".
                    channel = StringExtensions.concat("/fm/subscribers", channel);
                    sender.setDynamicValue(subscribeActionKey(channel), onClientSubscribe);
                    sender.setDynamicValue(unsubscribeActionKey(channel), onClientUnsubscribe);
                    sender.setDynamicValue(dynamicPropertiesKey(channel), args.getMethodArgs().getDynamicProperties());
                    args.getClient().setCustomOnReceive(channel, new SubscribeReceiveHandler());
                }
        }
    }

    private static void handleSubscribeRequest(Client sender, ClientSubscribeRequestArgs args) throws Exception
    {
        SingleAction<ClientSubscribeArgs> onClientSubscribe = getOnClientSubscribe(args.getMethodArgs());
        SingleAction<ClientUnsubscribeArgs> onClientUnsubscribe = getOnClientUnsubscribe(args.getMethodArgs());
        // The request is left untouched when no callback is set, so plain subscriptions never join
        // companion channels.
        if (onClientSubscribe != null || onClientUnsubscribe != null)
        {
            ArrayList<String> channels = new ArrayList<String>();
            for (String channel : args.getMethodArgs().getChannels())
            {
                // Each channel is followed by its companion. For example, ["/a", "/b"] becomes
                // ["/a", "/fm/subscribers/a", "/b", "/fm/subscribers/b"].
                channels.add(channel);
                channels.add(StringExtensions.concat("/fm/subscribers", channel));
            }
            args.getMethodArgs().setChannels(channels.toArray(new String[0]));
        }
    }

    /**
     * Removes the companion channels added at request time from both the method args and the
     * response, so callers see only the channels they asked for.
     */
    private static void handleSubscribeResponse(Client sender, ClientSubscribeResponseArgs args) throws Exception
    {
        if (args.getException() == null)
        {
            ArrayList<String> channels = new ArrayList<String>();
            for (String channel : args.getResponse().getChannels())
            {
                if (!channel.startsWith("/fm/subscribers/"))
                    channels.add(channel);
            }
            args.getMethodArgs().setChannels(channels.toArray(new String[0]));
            args.getResponse().setChannels(channels.toArray(new String[0]));
        }
    }

    /**
     * Unlike the subscribe request, this adds companions without checking for callbacks, because
     * unsubscribe args carry none in this code.
     */
    private static void handleUnsubscribeRequest(Client sender, ClientUnsubscribeRequestArgs args) throws Exception
    {
        ArrayList<String> channels = new ArrayList<String>();
        for (String channel : args.getMethodArgs().getChannels())
        {
            channels.add(channel);
            channels.add(StringExtensions.concat("/fm/subscribers", channel));
        }
        args.getMethodArgs().setChannels(channels.toArray(new String[0]));
    }

    private static void handleUnsubscribeResponse(Client sender, ClientUnsubscribeResponseArgs args) throws Exception
    {
        if (args.getException() == null)
        {
            // Clears the receive handler and the three stored values for each companion channel
            // before the companions are filtered out of the lists below.
            for (String channel : args.getResponse().getChannels())
                if (channel.startsWith("/fm/subscribers"))
                {
                    args.getClient().unsetCustomOnReceive(channel);
                    args.getClient().unsetDynamicValue(subscribeActionKey(channel));
                    args.getClient().unsetDynamicValue(unsubscribeActionKey(channel));
                    args.getClient().unsetDynamicValue(dynamicPropertiesKey(channel));
                }
            ArrayList<String> channels = new ArrayList<String>();
            for (String channel : args.getResponse().getChannels())
            {
                if (!channel.startsWith("/fm/subscribers/"))
                    channels.add(channel);
            }
            args.getMethodArgs().setChannels(channels.toArray(new String[0]));
            args.getResponse().setChannels(channels.toArray(new String[0]));
        }
    }

    /**
     * The key is the fixed prefix joined directly to the companion channel name, with no
     * separator.
     */
    private static String dynamicPropertiesKey(String channel)
    {
        return StringExtensions.concat("fm.subscribers.dynamicProperties", channel);
    }

    /**
     * This key is used on SubscribeArgs. The per-channel keys built by subscribeActionKey share
     * the same prefix but are stored on the Client, so the two do not clash.
     */
    private static String onClientSubscribeKey = "fm.subscribers.onClientSubscribe";
    public static SingleAction<ClientSubscribeArgs> getOnClientSubscribe(SubscribeArgs subscribeArgs)
    {
        return (SingleAction<ClientSubscribeArgs>)subscribeArgs.getDynamicValue(onClientSubscribeKey);
    }

    private static String subscribeActionKey(String channel)
    {
        return StringExtensions.concat("fm.subscribers.onClientSubscribe", channel);
    }

    private static String onClientUnsubscribeKey = "fm.subscribers.onClientUnsubscribe";
    public static SingleAction<ClientUnsubscribeArgs> getOnClientUnsubscribe(SubscribeArgs subscribeArgs)
    {
        return (SingleAction<ClientUnsubscribeArgs>)subscribeArgs.getDynamicValue(onClientUnsubscribeKey);
    }

    private static String unsubscribeActionKey(String channel)
    {
        return StringExtensions.concat("fm.subscribers.onClientUnsubscribe", channel);
    }

    /**
     * Returns the same args object so the call can be chained.
     */
    public static SubscribeArgs setOnClientSubscribe(SubscribeArgs subscribeArgs, SingleAction<ClientSubscribeArgs> value)
    {
        subscribeArgs.setDynamicValue(onClientSubscribeKey, value);
        return subscribeArgs;
    }

    public static SubscribeArgs setOnClientUnsubscribe(SubscribeArgs subscribeArgs, SingleAction<ClientUnsubscribeArgs> value)
    {
        subscribeArgs.setDynamicValue(onClientUnsubscribeKey, value);
        return subscribeArgs;
    }

    /**
     * The static initializer runs once, when this class is first initialized. It registers a
     * handler on Client for each of five stages: subscribe request, response and end, and
     * unsubscribe request and response.
     */
    static
    {
        Client.addOnSubscribeRequest(new SubscribeRequestHandler());
        Client.addOnSubscribeResponse(new SubscribeResponseHandler());
        Client.addOnSubscribeEnd(new SubscribeEndHandler());
        Client.addOnUnsubscribeRequest(new UnsubscribeRequestHandler());
        Client.addOnUnsubscribeResponse(new UnsubscribeResponseHandler());
    }
}
