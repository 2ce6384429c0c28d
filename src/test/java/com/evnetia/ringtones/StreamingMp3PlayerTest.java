/*
 * Drives the StreamingMp3Player screen under Robolectric: playback through the shadow media
 * player, moving between tones, and saving a tone to ToneBox on external storage and registering
 * it as ringtone or alarm. open() builds the screen from an intent as Main does and gives every
 * URL a 20 s media info, while a create listener captures whichever MediaPlayer the screen makes.
 * Downloads reach a local HttpServer whose handler can be held by a latch or cut mid-body, and
 * serveTone repoints the current tone's URL at it. Background work is awaited by idling the main
 * looper until the progress dialog closes.
 */
package com.evnetia.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import phone.OpenMediaStore;

@RunWith(RobolectricTestRunner.class)
public class StreamingMp3PlayerTest {

    /**
     * The last MediaPlayer the screen created; each new one replaces it through the create
     * listener.
     */
    private MediaPlayer player;
    private ActivityController<StreamingMp3Player> controller;
    private StreamingMp3Player screen;
    private HttpServer server;
    /**
     * Requests that reached the server, so a repeated download can be told from one answered by
     * the file already on disk.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Filled on the first serve; a saved file must equal it byte for byte.
     */
    private final byte[] tone = new byte[5000];
    /** The server answers once this is counted down. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /** While set, the server sends only the first 1000 bytes and drops the connection. */
    private volatile boolean cut;

    /**
     * Opens the screen as Main does, every tone 20 s long to the host's player, which (as a
     * phone's does) throws on a call made in the wrong state.
     */
    private void open(int name) {
        // Must be in place before setup(), since the screen can create its player while it is
        // being built.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        });
        controller = Robolectric.buildActivity(StreamingMp3Player.class,
                new Intent(Intent.ACTION_VIEW).putExtra("name", name)).setup();
        screen = controller.get();
        // MediaInfo(20000, 0) gives a 20 000 ms duration and no preparation delay, so a prepare
        // completes at once.
        for (String url : screen.urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(20000, 0));
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click posted, and any delayed callbacks now due, before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean playing(String url) {
        // Compares data sources as the shadow stores them, so it checks both that playback runs
        // and that it is the expected tone.
        return player.isPlaying() && shadowOf(player).getDataSource().equals(DataSource.toDataSource(url));
    }

    /** Serves the tone's bytes on this machine and points the current tone's URL at them. */
    private void serveTone() throws Exception {
        // The server and bytes are set up once per test; a later call only repoints the current
        // tone's URL.
        if (server == null) {
            for (int i = 0; i < tone.length; i++) {
                // The cast wraps modulo 256, e.g. i = 40 gives 280, kept as 24; the pattern
                // varies, so a short or zero-filled file cannot match.
                tone[i] = (byte) (i * 7);
            }
            // Port 0 lets the system choose a free port, read back through getAddress() when the
            // URL is built; backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/tone.mp3", exchange -> {
                // Counted before the wait, so a held request is counted too.
                served.incrementAndGet();
                try {
                    // Blocks the server's thread, not the test; the initial latch has count 0, so
                    // it returns at once.
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (cut) {
                    // Length 0 means a chunked body with no declared size, so the header cannot
                    // show the body is short; throwing then drops the connection after 1000 of
                    // 5000 bytes.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(tone, 0, 1000);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection lost");
                }
                // The declared length equals the body, so a complete download is exactly 5000
                // bytes.
                exchange.sendResponseHeaders(200, tone.length);
                exchange.getResponseBody().write(tone);
                exchange.close();
            });
            server.start();
        }
        screen.urls[StreamingMp3Player.toneIndex] =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
    }

    /** Runs the main looper until the download's progress dialog is dismissed. */
    private void awaitDownload() throws InterruptedException {
        // The click must have shown a ProgressDialog; this fails at once if it did not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // Polls for at most 10 s of real time: the download runs on another thread, so each pass
        // sleeps, then idles the main looper so work posted back from that thread can run and
        // close the dialog.
        for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if 10 s passed with the dialog still open.
        assertFalse(dialog.isShowing());
    }

    /** Opens the tone, serves its bytes, taps the button and awaits its download. */
    private void tapAndAwaitDownload(int name, int button) throws Exception {
        open(name);
        serveTone();
        click(button);
        awaitDownload();
    }

    private File toneFile(int name) {
        // Named after the tone's title, e.g. row 4 gives ToneBox/ followed by values[4] and .mp3.
        return new File(Environment.getExternalStorageDirectory(), "ToneBox/" + screen.values[name] + ".mp3");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Native graphics measure text as a phone does, so the layout is the one a user sees. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensOnTheTitleOfTheGivenRow() {
        open(3);
        // Row 3's title as Main's list shows it.
        assertEquals("-  Adaweya", text(R.id.toptext));
        assertEquals(screen.getString(R.string.testsong_20_sec), text(R.id.EditTextSongURL));
        View alarm = screen.findViewById(R.id.alram);
        int[] at = new int[2];
        alarm.getLocationInWindow(at);
        // The alarm button must get its full height and end inside the window, not be pushed below
        // it by the views above.
        assertTrue(alarm.getHeight() >= alarm.getMinimumHeight());
        assertTrue(at[1] + alarm.getHeight() <= screen.getWindow().getDecorView().getHeight());
    }

    @Test
    public void playsPausesAndFollowsPlayback() {
        open(0);
        SeekBar seekBar = screen.findViewById(R.id.SeekBarTestPlay);
        ImageButton playPause = screen.findViewById(R.id.ButtonTestPlayPause);

        // pusebutton starts playback, hides itself and shows playbutton, which pauses.
        click(R.id.pusebutton);
        assertTrue(playing(screen.urls[0]));
        assertEquals(View.GONE, screen.findViewById(R.id.pusebutton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playbutton).getVisibility());
        assertEquals(R.drawable.puse, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // 5 s into a 20 s tone: 5000 / 20000 × 100 = 25, so the seek bar tracks the position in
        // percent through work run while the looper advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(25, seekBar.getProgress());
        // The listener the screen registered is read from MediaPlayer's field and called directly
        // with 60 percent; the secondary progress must take that value unchanged.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 60);
        assertEquals(60, seekBar.getSecondaryProgress());

        click(R.id.playbutton);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pusebutton).getVisibility());

        // ButtonTestPlayPause toggles: from paused it resumes and shows puse, tapped again it
        // pauses and shows play.
        click(R.id.ButtonTestPlayPause);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.puse, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        click(R.id.ButtonTestPlayPause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        click(R.id.pusebutton);
        // 20 s is more than the 15 s left, so the shadow completes playback and the start button
        // must return while playbutton hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pusebutton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.playbutton).getVisibility());
    }

    @Test
    public void aToneThatCannotBeFetchedIsReported() {
        open(2);
        // Makes setting this URL as data source throw, as an unreachable host would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen.urls[2]), new IOException("unreachable"));
        click(R.id.pusebutton);
        assertEquals("Can't play this tone", ShadowToast.getTextOfLatestToast());
        // After the failure the buttons stay as they are when nothing plays.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pusebutton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.playbutton).getVisibility());

        ShadowToast.reset();
        // The play-pause button must report the same failure and leave the player stopped.
        click(R.id.ButtonTestPlayPause);
        assertEquals("Can't play this tone", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
    }

    @Test
    public void touchingTheSeekBarSeeksToThatShare() {
        open(0);
        click(R.id.pusebutton);
        SeekBar seekBar = screen.findViewById(R.id.SeekBarTestPlay);
        // x lies 75% along the track; padding is left out because the bar maps only the area
        // between its paddings to 0..100.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // One step of slack allows for rounding the touch point to a whole step.
        assertTrue(Math.abs(seekBar.getProgress() - 75) <= 1);
        // 20 000 ms / 100 steps = 200 ms per step, so progress 75 must seek to 15 000 ms.
        assertEquals(200 * seekBar.getProgress(), player.getCurrentPosition());
    }

    @Test
    public void nextAndBackMoveOneTone() {
        open(5);
        // Next moves from row 5 to row 6 and starts that tone at once.
        click(R.id.next);
        assertEquals(screen.values[6], text(R.id.toptext));
        assertTrue(playing(screen.urls[6]));
        click(R.id.back);
        assertEquals(screen.values[5], text(R.id.toptext));
        assertTrue(playing(screen.urls[5]));
    }

    @Test
    public void nextAndBackStopAtTheEnds() {
        open(0);
        // At row 0 back is refused with a toast and the title stays.
        click(R.id.back);
        assertEquals("NO More Tone Back", ShadowToast.getTextOfLatestToast());
        assertEquals(screen.values[0], text(R.id.toptext));

        // A second activity is built; screen and player now refer to it, and 173 is the last of
        // 174 rows.
        open(173);
        click(R.id.next);
        assertEquals("NO More Tone Next", ShadowToast.getTextOfLatestToast());
        assertEquals(screen.values[173], text(R.id.toptext));
    }

    @Test
    public void downloadsTheToneOnceIntoToneBox() throws Exception {
        tapAndAwaitDownload(4, R.id.dl);
        // Two toasts: the word "Path" and the saved file's path.
        assertTrue(ShadowToast.showedToast("Path"));
        assertTrue(ShadowToast.showedToast(toneFile(4).getPath()));
        assertArrayEquals(tone, Files.readAllBytes(toneFile(4).toPath()));

        // The second tap must find the file and make no request, leaving the count unchanged.
        int requests = served.get();
        ShadowToast.reset();
        click(R.id.dl);
        assertTrue(ShadowToast.showedToast("Already exist"));
        assertEquals(requests, served.get());
    }

    @Test
    public void aBrokenDownloadIsReportedAndFetchedAgain() throws Exception {
        cut = true;
        tapAndAwaitDownload(4, R.id.dl);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // No partial file may remain, or the retry would end at "Already exist".
        assertFalse(toneFile(4).exists());

        cut = false;
        // The retry shows the same dialog and now gets the full body.
        click(R.id.dl);
        awaitDownload();
        assertArrayEquals(tone, Files.readAllBytes(toneFile(4).toPath()));
    }

    @Test
    public void nextDuringOrAfterADownloadKeepsEachToneApart() throws Exception {
        // Registers the open store under the "media" authority, so the screen's media-store writes
        // land in its rows.
        OpenMediaStore store = Robolectric.setupContentProvider(OpenMediaStore.class, "media");
        open(4);
        serveTone();
        // Holds the server so the download is still running when next is tapped.
        hold = new CountDownLatch(1);
        click(R.id.ring);
        click(R.id.next);
        hold.countDown();
        awaitDownload();
        // The file and media row belong to tone 4, the tone tapped, not to tone 5, shown when the
        // download finished.
        assertArrayEquals(tone, Files.readAllBytes(toneFile(4).toPath()));
        assertFalse(toneFile(5).exists());
        ContentValues row = store.rows.values().iterator().next();
        assertEquals(toneFile(4).getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(screen.values[4], row.getAsString(MediaStore.MediaColumns.TITLE));

        // Repoints the URL for the now current tone 5; tone 4's file must not make tone 5 look
        // downloaded.
        serveTone();
        ShadowToast.reset();
        click(R.id.dl);
        awaitDownload();
        assertFalse(ShadowToast.showedToast("Already exist"));
        assertTrue(ShadowToast.showedToast(toneFile(5).getPath()));
        assertArrayEquals(tone, Files.readAllBytes(toneFile(5).toPath()));
    }

    @Test
    public void setsTheToneAsTheDefaultRingtone() throws Exception {
        OpenMediaStore store = Robolectric.setupContentProvider(OpenMediaStore.class, "media");
        tapAndAwaitDownload(7, R.id.ring);
        // ring on a tone not yet on disk downloads it and writes a row whose size is the 5000
        // bytes.
        assertEquals(tone.length, (long) store.rows.values().iterator().next().getAsLong(MediaStore.MediaColumns.SIZE));
        // A second tap with the file present must leave exactly one row for it.
        click(R.id.ring);

        assertEquals(1, store.rows.size());
        long id = store.rows.keySet().iterator().next();
        ContentValues row = store.rows.get(id);
        assertEquals(toneFile(7).getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(screen.values[7], row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("ToneBox", row.getAsString(MediaStore.Audio.Media.ARTIST));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone setting must point at that row's id.
        assertEquals(id, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void setsTheToneAsTheDefaultAlarm() throws Exception {
        OpenMediaStore store = Robolectric.setupContentProvider(OpenMediaStore.class, "media");
        tapAndAwaitDownload(8, R.id.alram);

        // Id 1 is the first row the store inserted, since its ids start at 1.
        ContentValues row = store.rows.get(1L);
        assertEquals(toneFile(8).getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(tone.length, (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void leavingStopsPlayback() {
        open(0);
        click(R.id.pusebutton);
        // Back must finish the screen and stop playback.
        screen.onBackPressed();
        assertFalse(player.isPlaying());
        assertTrue(screen.isFinishing());

        open(1);
        click(R.id.pusebutton);
        // Pausing the activity must stop playback.
        controller.pause();
        assertFalse(player.isPlaying());
        // After stop, restart and resume the player must still take a pause and a new start;
        // EMULATE would throw on a call made in a wrong state.
        controller.stop().restart().start().resume();
        click(R.id.playbutton);
        click(R.id.pusebutton);
        assertTrue(playing(screen.urls[1]));
        // After a second full cycle, the play-pause button must also start playback.
        controller.pause().stop().restart().start().resume();
        click(R.id.ButtonTestPlayPause);
        assertTrue(playing(screen.urls[1]));
    }
}
