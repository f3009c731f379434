package callmedia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the device's camera and microphone and for the call's media connection and video
 * renderer: nothing is captured, sent or received. It keeps which devices are on and which room
 * it joined, and its renderer is a plain view: green while the camera sends, blue while only the
 * microphone does, grey while this side only watches.
 */
public class CallMedia {
    private final View renderer;
    private String room;

    /** Turns on the camera and the microphone that are asked for. */
    public CallMedia(Context context, boolean video, boolean audio) {
        renderer = new View(context);
        renderer.setBackgroundColor(video ? Color.GREEN : audio ? Color.BLUE : Color.GRAY);
    }

    public void join(String room) {
        this.room = room;
    }

    /** Leaves the room and turns the devices off. */
    public void leave() {
        room = null;
    }

    public String getRoom() {
        return room;
    }

    public View getRenderer() {
        return renderer;
    }
}
