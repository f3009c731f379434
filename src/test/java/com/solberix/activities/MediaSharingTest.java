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
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.plugins.FileSharing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Alice sends a picture, a file, an audio clip and a video from her app; Bob's app, acting on the
 * stand-in, receives each and sends one back, which opens, plays or downloads in Alice's app.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSharingTest extends ChatroomTest {

    private int room;
    private String bob;

    @Before
    public void lobby() throws Exception {
        room = server.addChatroom("Lobby", "", null);
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addBuddies("alice", "bob");
        bob = session("bob", "pw");
        as(bob, "joinchatroom.php", "id=" + room);
        login("alice", "secret");
        // The device plays any clip for three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** The system's screen that the chat started hands the file back, as a picker would. */
    private static void handBack(Activity chat, File file) {
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The attach menu's choice (0 camera, 1 gallery, 2 file, 3 audio, 4 video), with the file handed back. */
    private static void attach(ChatroomActivity chat, int choice, File file) {
        chat.findViewById(R.id.buttonChatroomAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        handBack(chat, file);
    }

    private static View row(ChatroomActivity chat, int position) {
        return chat.messageAdapter.getView(position, null, chat.messageListView);
    }

    /** The newest message of the chatroom in Bob's feed, whose URL serves the bytes. */
    private JSONObject bobGets(String media, byte[] bytes) throws Exception {
        JSONArray feed = new JSONObject(as(bob, "receive.php", "timestamp=")).getJSONArray("chatroommessages");
        JSONObject message = feed.getJSONObject(feed.length() - 1);
        assertEquals(media, message.getString("media"));
        assertArrayEquals(bytes, new URL(message.getString("message")).openStream().readAllBytes());
        return message;
    }

    /** Bob's app sends the file to the chatroom as the kind of media. */
    private void bobSends(String media, String name, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.siteURL() + "upload.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        String fields = "";
        for (String[] field : new String[][]{{"basedata", bob}, {"chatroomid", String.valueOf(room)}, {"type", media}, {"name", name}}) {
            fields += "--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n";
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write((fields + "--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private static void whilePlaying(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void aPictureGoesToTheChatroomAndOpensInThePreview() throws Exception {
        ChatroomActivity chat = openRoom("Lobby", null);
        attach(chat, 1, file("cat.png", png()));
        waitFor(() -> chat.messageAdapter.getCount() == 1);
        String sent = chat.messageAdapter.getItem(0).message;
        assertEquals(FileSharing.TYPE_IMAGE, chat.messageAdapter.getItem(0).type);
        bobGets("image", Files.readAllBytes(new File(sent).toPath()));
        row(chat, 0).findViewById(R.id.imageViewChatroomSticker).performClick();
        ImagePreviewActivity preview = next(ImagePreviewActivity.class);
        assertEquals(sent, preview.getIntent().getStringExtra("INTENT_IMAGE_MESSAGE"));
        preview.findViewById(R.id.buttonClosePreview).performClick();
        assertTrue(preview.isFinishing());

        bobSends("image", "dog.png", png());
        nextUpdate(() -> chat.messageAdapter.getCount() == 2);
        row(chat, 1).findViewById(R.id.imageViewChatroomSticker).performClick();
        ImageView picture = (ImageView) next(ImagePreviewActivity.class).findViewById(R.id.imageViewPreview);
        whilePlaying(() -> picture.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFileGoesToTheChatroomWhenConfirmedAndOpens() throws Exception {
        ChatroomActivity chat = openRoom("Lobby", null);
        byte[] notes = "Agenda".getBytes(StandardCharsets.UTF_8);
        attach(chat, 2, file("notes.txt", notes));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> chat.messageAdapter.getCount() == 1);
        View sent = row(chat, 0);
        assertEquals("notes.txt", ((TextView) sent.findViewById(R.id.textViewChatroomMessage)).getText().toString());
        sent.findViewById(R.id.imageViewMediaAttachment).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(chat.shareFilePath)), open.getData());
        assertEquals("text/plain", open.getType());
        bobGets("file", notes);

        bobSends("file", "minutes.pdf", notes);
        nextUpdate(() -> chat.messageAdapter.getCount() == 2);
        row(chat, 1).findViewById(R.id.imageViewMediaAttachment).performClick();
        open = shadowOf(chat).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().startsWith(server.siteURL() + "uploads/"));
    }

    @Test
    public void aRecordedClipIsPlayedSentAndPlaysWithItsSeekBarAndTime() throws Exception {
        ChatroomActivity chat = openRoom("Lobby", null);
        byte[] clip = "clip".getBytes(StandardCharsets.UTF_8);
        chat.audioRecordButton.performClick();
        handBack(chat, file("clip.3gp", clip));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View preview = shadowOf(dialog).getView();
        assertEquals("00:03", ((TextView) preview.findViewById(R.id.textViewAudioPreviewTime)).getText().toString());
        preview.findViewById(R.id.imageViewAudioPreviewPlay).performClick();
        assertTrue(chat.isAudioPlaying);
        preview.findViewById(R.id.imageViewAudioPreviewPlay).performClick();
        assertTrue(!chat.isAudioPlaying);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> chat.messageAdapter.getCount() == 1);
        assertEquals(FileSharing.TYPE_AUDIO, chat.messageAdapter.getItem(0).type);
        bobGets("audio", clip);

        bobSends("audio", "reply.3gp", clip);
        nextUpdate(() -> chat.messageAdapter.getCount() == 2);
        View received = row(chat, 1);
        TextView time = (TextView) received.findViewById(R.id.textViewChatroomMessage);
        SeekBar seekBar = (SeekBar) received.findViewById(R.id.seekBarMediaAudio);
        received.findViewById(R.id.imageViewMediaPlay).performClick();
        whilePlaying(() -> "00:01".equals(time.getText().toString()));
        assertTrue(seekBar.getProgress() >= 1000);
        whilePlaying(() -> "00:03".equals(time.getText().toString()));
        assertEquals(0, seekBar.getProgress());
        // Played to its end, the clip plays again with the next tap
        received.findViewById(R.id.imageViewMediaPlay).performClick();
        whilePlaying(() -> "00:01".equals(time.getText().toString()));
    }

    @Test
    public void aVideoGoesToTheChatroomAndDownloadsAfterAFailedTry() throws Exception {
        ChatroomActivity chat = openRoom("Lobby", null);
        byte[] video = "video".getBytes(StandardCharsets.UTF_8);
        attach(chat, 4, file("trip.mp4", video));
        waitFor(() -> chat.messageAdapter.getCount() == 1);
        row(chat, 0).findViewById(R.id.imageViewMediaAttachment).performClick();
        assertEquals("video/mp4", shadowOf(chat).getNextStartedActivity().getType());
        bobGets("video", video);

        bobSends("video", "beach.mp4", video);
        nextUpdate(() -> chat.messageAdapter.getCount() == 2);
        TextView link = (TextView) row(chat, 1).findViewById(R.id.textViewChatroomMessage);
        assertEquals("Download the video", link.getText().toString());
        // Without a connection the download fails, and a retry is offered
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        waitFor(() -> FileSharing.TYPE_VIDEO_FAILED.equals(chat.messageAdapter.getItem(1).type));
        View failed = row(chat, 1);
        assertEquals("The download failed: tap to retry", ((TextView) failed.findViewById(R.id.textViewChatroomMessage)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        failed.findViewById(R.id.imageViewMediaAttachment).performClick();
        waitFor(() -> FileSharing.TYPE_VIDEO_STORED.equals(chat.messageAdapter.getItem(1).type));
        assertArrayEquals(video, Files.readAllBytes(new File(chat.messageAdapter.getItem(1).message).toPath()));
        row(chat, 1).findViewById(R.id.imageViewMediaAttachment).performClick();
        assertEquals(Uri.fromFile(new File(chat.messageAdapter.getItem(1).message)), shadowOf(chat).getNextStartedActivity().getData());
    }
}
