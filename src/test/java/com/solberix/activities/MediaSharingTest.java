/*
 * Each test runs twice, first in the Lobby and then in the chat with Bob. Alice sends media
 * through the attach menu with a file handed back to the screen the chat started. The test waits
 * for the row, checks that Bob's feed serves the same bytes, posts a reply as Bob to upload.php
 * and taps the new row to check what opens or plays. The fields inRoom and chat point every helper
 * at ChatroomActivity and ChatroomMessage, or at SingleChatActivity and OneOnOneMessage. So open
 * must come before any helper.
 */
package com.solberix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.christlobby.chat.R;
import com.solberix.models.ChatroomMessage;
import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.FileSharing;
import com.solberix.transports.CometserviceOneOnOne;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Alice sends a picture, a file, an audio clip and a video from her app, in the chatroom Lobby and
 * in her chat with Bob; Bob's app, acting on the stand-in, receives each and sends one back, which
 * opens, plays or downloads in Alice's app.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSharingTest extends ChatroomTest {

    private int room;
    /**
     * Bob's session, sent as basedata with his uploads and used to read his feed.
     */
    private String bob;
    /** The chat the test drives: the chatroom, or the chat with Bob. */
    private boolean inRoom;
    private Activity chat;

    @Before
    public void lobby() throws Exception {
        room = server.addChatroom("Lobby", "", null);
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addBuddies("alice", "bob");
        bob = session("bob", "pw");
        as(bob, "joinchatroom.php", "id=" + room);
        login("alice", "secret");
        buddy(2, "Bob", server.cometId("bob"));
        // The device plays any clip for three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The file provider keeps the folders of the first test's device; each test has a device of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void closeChat() {
        CometserviceOneOnOne.unsubscribe();
    }

    private void open(boolean chatroom) {
        // inRoom is set first, so that adapter(), row() and the rest read the same kind of
        // activity as chat.
        inRoom = chatroom;
        chat = chatroom ? openRoom("Lobby", null)
                : Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", 2L)).setup().get();
    }

    private ArrayAdapter<?> adapter() {
        return inRoom ? ((ChatroomActivity) chat).messageAdapter : ((SingleChatActivity) chat).messageAdapter;
    }

    private String type(int position) {
        Object message = adapter().getItem(position);
        return inRoom ? ((ChatroomMessage) message).type : ((OneOnOneMessage) message).type;
    }

    private String message(int position) {
        Object message = adapter().getItem(position);
        return inRoom ? ((ChatroomMessage) message).message : ((OneOnOneMessage) message).message;
    }

    private View row(int position) {
        ListView list = inRoom ? ((ChatroomActivity) chat).messageListView : ((SingleChatActivity) chat).messageListView;
        // A null convertView builds a new row on every call, with listeners for the message as it
        // is now.
        return adapter().getView(position, null, list);
    }

    private TextView text(View row) {
        return (TextView) row.findViewById(inRoom ? R.id.textViewChatroomMessage : R.id.textViewMessage);
    }

    private View picture(View row) {
        // The one-to-one row shows a picture in imageViewMediaPicture, and the chatroom row in its
        // sticker view.
        return row.findViewById(inRoom ? R.id.imageViewChatroomSticker : R.id.imageViewMediaPicture);
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Each loop writes the file again under the same name in the app's external files folder.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 40 by 30 picture; the preview's bitmap width of 40 later shows the reply's bytes
        // were decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** The system's screen that the chat started hands the file back, as a picker would. */
    private void handBack(File file) {
        // The next activity started for a result is the picker or camera, and returning RESULT_OK
        // for that same intent gives the chat the file's URI.
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The attach menu's choice (0 camera, 1 gallery, 2 file, 3 audio, 4 video), with the file handed back. */
    private void attach(int choice, File file) throws Exception {
        // The chatroom has its own attach button, while the one-to-one chat opens the menu from
        // buttonEmptyInput.
        chat.findViewById(inRoom ? R.id.buttonChatroomAttach : R.id.buttonEmptyInput).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        if (choice == 0) {
            // The camera puts its picture where the chat said
            Files.copy(file.toPath(), new File(MediaPickListener.cameraUri.getPath()).toPath());
        }
        handBack(file);
    }

    /** Alice's chat shows one more message. */
    private void shows(int count) {
        // Each check idles the main looper for 500 ms so posted work runs. It holds when the
        // adapter has exactly count rows: 1 after Alice's send and 2 after Bob's reply.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return adapter().getCount() == count;
        });
    }

    /** The newest message of the chat in Bob's feed, whose URL serves the bytes. */
    private void bobGets(String media, byte[] bytes) throws Exception {
        // The last entry of chatroommessages or messages is the newest. Its message field is the
        // file's URL, downloaded here and compared byte for byte.
        JSONArray feed = new JSONObject(as(bob, "receive.php", "timestamp=")).getJSONArray(inRoom ? "chatroommessages" : "messages");
        JSONObject message = feed.getJSONObject(feed.length() - 1);
        assertEquals(media, message.getString("media"));
        assertArrayEquals(bytes, new URL(message.getString("message")).openStream().readAllBytes());
    }

    /** Bob's app sends the file to the chat as the kind of media. */
    private void bobSends(String media, String name, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.siteURL() + "upload.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        String fields = "";
        // For example, {"type","image"} becomes --part, a Content-Disposition line naming type, a
        // blank line and image, each line ending in CRLF. to=1 sends to Alice, and chatroomid
        // sends to the Lobby.
        String[][] form = {{"basedata", bob}, inRoom ? new String[]{"chatroomid", String.valueOf(room)} : new String[]{"to", "1"},
                {"type", media}, {"name", name}};
        for (String[] field : form) {
            fields += "--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n";
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The file part follows the fields, "--part--" closes the body, and the server must
            // answer 200.
            out.write((fields + "--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** What the app that the chat started reads of the device file it opens: the app's file provider serves it, and lets it read. */
    private byte[] read(Intent open) throws Exception {
        // A device file opens through a content URI with read permission granted, as
        // FileOpenIntentHelper does for paths without "://". The bytes are read back through the
        // chat's content resolver.
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return chat.getContentResolver().openInputStream(open.getData()).readAllBytes();
    }

    private static void whilePlaying(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check gives the main looper 250 ms, so the player's progress updates and
            // completion run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void aPictureGoesBothWaysAndOpensInThePreview() throws Exception {
        // The Lobby picks from the gallery, and the chat with Bob takes a camera picture.
        for (boolean chatroom : new boolean[]{true, false}) {
            open(chatroom);
            attach(chatroom ? 1 : 0, file("cat.png", png()));
            shows(1);
            // A sent picture's message is its path on the device.
            String sent = message(0);
            assertEquals(FileSharing.TYPE_IMAGE, type(0));
            bobGets("image", Files.readAllBytes(new File(sent).toPath()));
            picture(row(0)).performClick();
            ImagePreviewActivity preview = next(ImagePreviewActivity.class);
            // The preview gets the sent message's text as its extra.
            assertEquals(sent, preview.getIntent().getStringExtra("INTENT_IMAGE_MESSAGE"));
            preview.findViewById(R.id.buttonClosePreview).performClick();
            assertTrue(preview.isFinishing());

            bobSends("image", "dog.png", png());
            shows(2);
            picture(row(1)).performClick();
            ImageView image = (ImageView) next(ImagePreviewActivity.class).findViewById(R.id.imageViewPreview);
            // The reply's picture loads after the preview opens, so the test waits for a drawable.
            whilePlaying(() -> image.getDrawable() != null);
            assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void aFileGoesBothWaysWhenConfirmedAndOpens() throws Exception {
        byte[] notes = "Agenda".getBytes(StandardCharsets.UTF_8);
        for (boolean chatroom : new boolean[]{true, false}) {
            open(chatroom);
            File picked = file("notes.txt", notes);
            attach(2, picked);
            // The file is sent only after the dialog is confirmed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shows(1);
            View sent = row(0);
            assertEquals("notes.txt", text(sent).getText().toString());
            sent.findViewById(R.id.imageViewMediaAttachment).performClick();
            Intent open = shadowOf(chat).getNextStartedActivity();
            assertArrayEquals(notes, read(open));
            // text/plain comes from the .txt extension.
            assertEquals("text/plain", open.getType());
            bobGets("file", notes);

            bobSends("file", "minutes.pdf", notes);
            shows(2);
            row(1).findViewById(R.id.imageViewMediaAttachment).performClick();
            open = shadowOf(chat).getNextStartedActivity();
            // The reply's file opens at its upload URL on the server, so its type comes from .pdf
            // and no file provider is used.
            assertEquals("application/pdf", open.getType());
            assertTrue(open.getDataString().startsWith(server.siteURL() + "uploads/"));
        }
    }

    @Test
    public void aRecordedClipIsPlayedSentAndPlaysWithItsSeekBarAndTime() throws Exception {
        byte[] clip = "clip".getBytes(StandardCharsets.UTF_8);
        for (boolean chatroom : new boolean[]{true, false}) {
            open(chatroom);
            if (chatroom) {
                ((ChatroomActivity) chat).audioRecordButton.performClick();
                // The chatroom's record button starts the recorder, and the clip handed back is
                // its result.
                handBack(file("clip.3gp", clip));
            } else {
                attach(3, file("clip.3gp", clip));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View preview = shadowOf(dialog).getView();
            // The media info gives every clip 3000 ms, and 3000 / 1000 = 3 s shows as "00:03".
            assertEquals("00:03", ((TextView) preview.findViewById(R.id.textViewAudioPreviewTime)).getText().toString());
            preview.findViewById(R.id.imageViewAudioPreviewPlay).performClick();
            whilePlaying(() -> "00:01".equals(((TextView) preview.findViewById(R.id.textViewAudioPreviewTime)).getText().toString()));
            // A second tap stops the preview, and its seek bar returns to 0.
            preview.findViewById(R.id.imageViewAudioPreviewPlay).performClick();
            assertEquals(0, ((SeekBar) preview.findViewById(R.id.seekBarAudioPreview)).getProgress());
            // Confirming sends the clip.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shows(1);
            assertEquals(FileSharing.TYPE_AUDIO, type(0));
            bobGets("audio", clip);

            bobSends("audio", "reply.3gp", clip);
            shows(2);
            View received = row(1);
            TextView time = text(received);
            SeekBar seekBar = (SeekBar) received.findViewById(R.id.seekBarMediaAudio);
            received.findViewById(R.id.imageViewMediaPlay).performClick();
            whilePlaying(() -> "00:01".equals(time.getText().toString()));
            // At 00:01 the seek bar, which counts milliseconds, is at 1000 or more.
            assertTrue(seekBar.getProgress() >= 1000);
            whilePlaying(() -> "00:03".equals(time.getText().toString()));
            // At the end the time shows the whole length again, and the seek bar returns to 0.
            assertEquals(0, seekBar.getProgress());
            // Played to its end, the clip plays again with the next tap
            received.findViewById(R.id.imageViewMediaPlay).performClick();
            whilePlaying(() -> "00:01".equals(time.getText().toString()));
            // Closed while the clip plays, the chat stops it and its time
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat);
            // Two more seconds of idling would move a running time past 00:01, so a time still at
            // 00:01 shows the updates stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("00:01", time.getText().toString());
        }
    }

    @Test
    public void aVideoGoesBothWaysAndDownloadsAfterAFailedTry() throws Exception {
        byte[] video = "video".getBytes(StandardCharsets.UTF_8);
        for (boolean chatroom : new boolean[]{true, false}) {
            open(chatroom);
            attach(4, file("trip.mp4", video));
            shows(1);
            // The sent video's type becomes TYPE_VIDEO_STORED once the app has stored it, which
            // may happen after the row appears.
            waitFor(() -> FileSharing.TYPE_VIDEO_STORED.equals(type(0)));
            row(0).findViewById(R.id.imageViewMediaAttachment).performClick();
            // video/mp4 comes from the .mp4 extension.
            assertEquals("video/mp4", shadowOf(chat).getNextStartedActivity().getType());
            bobGets("video", video);

            bobSends("video", "beach.mp4", video);
            shows(2);
            TextView link = text(row(1));
            // Bob's video arrives as a download link, not a file.
            assertEquals("Download the video", link.getText().toString());
            // Without a connection the download (from the link, or the download button) fails, and a retry is offered
            ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // With no active network the app sees no connection; the old network info is kept to
            // restore below.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            if (chatroom) {
                Spanned text = (Spanned) link.getText();
                // The chatroom downloads through the link's span, and the chat through the
                // download button.
                text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
            } else {
                row(1).findViewById(R.id.imageViewMediaAttachment).performClick();
            }
            waitFor(() -> FileSharing.TYPE_VIDEO_FAILED.equals(type(1)));
            View failed = row(1);
            assertEquals("The download failed: tap to retry", text(failed).getText().toString());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // With the network back, the retry button downloads again.
            failed.findViewById(R.id.imageViewMediaAttachment).performClick();
            waitFor(() -> FileSharing.TYPE_VIDEO_STORED.equals(type(1)));
            // The stored video's message is now its path on the device, and the file holds Bob's
            // bytes.
            assertArrayEquals(video, Files.readAllBytes(new File(message(1)).toPath()));
            row(1).findViewById(R.id.imageViewMediaAttachment).performClick();
            assertArrayEquals(video, read(shadowOf(chat).getNextStartedActivity()));
        }
    }
}
