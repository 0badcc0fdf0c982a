/*
 * Robolectric tests of the UartManager singleton, which sends and delivers frames as int arrays,
 * against a mkfifo pipe standing in as a looped device. start points it at the pipe, runs init
 * with the application context and registers a listener that queues each frame. destroy ends the
 * manager after every test and resets the minimum length, because the same instance carries its
 * settings into the next test.
 */
package com.evrebex.at.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UartManagerTest {
    private final BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();
    private final File loopback = new File("target", "uart-loopback");

    @Before
    public void makeLoopback() throws Exception {
        loopback.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", loopback.getPath()).start().waitFor());
    }

    @After
    public void destroy() {
        UartManager.getInstance().Destroy();
        // 1 is needed by the one-element frames of initAgainAfterDestroyReceives;
        // framesShorterThanTheMinimumAreDropped sets 3.
        UartManager.getInstance().setUartTransMinLen(1);
    }

    private UartManager start() throws InterruptedException {
        UartManager uart = UartManager.getInstance();
        uart.setDevicePath(loopback.getPath());
        assertTrue(uart.init(RuntimeEnvironment.getApplication()));
        uart.setUartListener(frames::add);
        // init binds the UDP port on a thread of its own; a datagram sent before that is lost.
        Thread.sleep(300);
        return uart;
    }

    private int[] receive(long millis) throws InterruptedException {
        return frames.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void repliesComeBackWholeAsUnsignedInts() throws Exception {
        UartManager uart = start();
        assertTrue(uart.sendData(new int[] {0x01, 0xf0, 0xff}));
        // 0xf0 and 0xff come back as 240 and 255, not -16 and -1, so received bytes are read
        // unsigned.
        assertArrayEquals(new int[] {1, 240, 255}, receive(2000));
        assertTrue(uart.sendData(new int[] {0x80, 2, 3, 4, 5, 6, 7}));
        assertArrayEquals(new int[] {128, 2, 3, 4, 5, 6, 7}, receive(2000));
    }

    @Test
    public void framesShorterThanTheMinimumAreDropped() throws Exception {
        UartManager uart = start();
        uart.setUartTransMinLen(3);
        assertTrue(uart.sendData(new int[] {1, 2}));
        // Waiting 300 ms decides the two-element frame was dropped; a later delivery would instead
        // be caught by the next receive and fail its compare.
        assertNull(receive(300));
        assertTrue(uart.sendData(new int[] {3, 4, 5}));
        assertArrayEquals(new int[] {3, 4, 5}, receive(2000));
    }

    @Test
    public void sendDataFailsBeforeInitAndWithNull() throws Exception {
        // The After hook has destroyed the manager and nothing has called init, so this send must
        // fail; then null is refused even after a good init.
        assertFalse(UartManager.getInstance().sendData(new int[] {1}));
        assertFalse(start().sendData(null));
    }

    @Test
    public void initFailsWhenTheDeviceCannotBeOpened() {
        UartManager uart = UartManager.getInstance();
        uart.setDevicePath(new File("target", "no-such-port").getPath());
        // init reports an unopenable device by returning false rather than throwing.
        assertFalse(uart.init(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void initAgainAfterDestroyReceives() throws Exception {
        assertTrue(start().sendData(new int[] {1}));
        assertArrayEquals(new int[] {1}, receive(2000));
        // Destroy then start on the same singleton checks that init can open the device and bind
        // the UDP port a second time.
        UartManager.getInstance().Destroy();

        assertTrue(start().sendData(new int[] {2}));
        assertArrayEquals(new int[] {2}, receive(2000));
    }
}
