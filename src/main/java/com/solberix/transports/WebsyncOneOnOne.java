/*
 * Routes the self-hosted transport through the comet client. A lazily created singleton, holding
 * no state of its own, forwards publish and subscribe to CometserviceOneOnOne.
 */
package com.solberix.transports;

/**
 * The self-hosted comet service (TRANSPORT "cometservice-selfhosted"), a WebSync server on the
 * site. Its channels and messages are those of the comet service, and the stand-in serves both
 * at the site, so it goes through the same client.
 */
public class WebsyncOneOnOne {

    private static WebsyncOneOnOne instance;

    public static synchronized WebsyncOneOnOne getInstance() {
        if (instance == null) {
            instance = new WebsyncOneOnOne();
        }
        return instance;
    }

    public void publish(String channel, String message) {
        CometserviceOneOnOne.sendMessage(channel, message);
    }

    /**
     * Forwards to the shared subscription, so calling it again while subscribed starts no second
     * loop.
     */
    public void subscribe() {
        CometserviceOneOnOne.subscribe();
    }
}
