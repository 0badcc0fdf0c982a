/*
 * Robolectric tests of the SerialManager singleton against a mkfifo pipe, so bytes written to the
 * port are read back from it as if looped. Each test opens the pipe, registers a listener that
 * queues every frame delivered, sends bytes and polls for them. closePort runs after each test,
 * closing the port and putting the minimum length back, since one instance serves all tests.
 */
package com.evrebex.at.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialManagerTest {
    private final SerialManager serial = SerialManager.getInstance();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final File loopback = new File("target", "serial-loopback");

    @Before
    public void makeLoopback() throws Exception {
        loopback.delete();
        // The old path is deleted first because mkfifo fails when the path already exists.
        assertEquals(0, new ProcessBuilder("mkfifo", loopback.getPath()).start().waitFor());
    }

    @After
    public void closePort() {
        serial.close();
        // The singleton keeps this setting between tests, so the 4 set by
        // framesShorterThanTheMinimumAreDropped is put back to 5.
        serial.setMinDataLength(5);
    }

    private void openWithListener() {
        assertTrue(serial.open(loopback.getPath()));
        serial.setUartListener(frames::add);
    }

    /** Moves Robolectric's still clock on while waiting, so that the receiver can end a frame. */
    private byte[] receive(int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            // Each try moves the clock 40 ms and waits 20 ms of real time, so receive(100) allows
            // about 2 s real and 4 s of clock.
            SystemClock.sleep(40);
            byte[] frame = frames.poll(20, TimeUnit.MILLISECONDS);
            if (frame != null) return frame;
        }
        return null;
    }

    @Test
    public void sentFramesComeBackWholeToTheListener() throws Exception {
        openWithListener();
        byte[] first = {0x55, (byte) 0xaa, 1, 2, 3};
        // Longer than the first and ending in 0x80, checking that frames arrive separately and the
        // high byte survives.
        byte[] second = {9, 8, 7, 6, 5, 4, 3, (byte) 0x80};
        assertTrue(serial.sendData(first));
        assertArrayEquals(first, receive(100));
        assertTrue(serial.sendData(second));
        assertArrayEquals(second, receive(100));
    }

    @Test
    public void framesShorterThanTheMinimumAreDropped() throws Exception {
        serial.setMinDataLength(4);
        openWithListener();
        assertTrue(serial.sendData(new byte[] {1, 2, 3}));
        // Ten tries, about 200 ms real, is all the wait that shows the 3-byte frame was dropped
        // rather than late.
        assertNull(receive(10));
        assertTrue(serial.sendData(new byte[] {4, 5, 6, 7}));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, receive(100));
    }

    @Test
    public void openOfAMissingPortFails() {
        assertFalse(serial.open(new File("target", "no-such-port").getPath()));
    }

    @Test
    public void portOpensAgainAfterClose() throws Exception {
        // Opening without a listener and closing checks that close frees the port for a second
        // open on the same instance.
        assertTrue(serial.open(loopback.getPath()));
        assertTrue(serial.close());
        openWithListener();
        assertTrue(serial.sendData(new byte[] {1, 2, 3, 4, 5}));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, receive(100));
    }
}
