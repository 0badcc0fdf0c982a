/*
 * Drives one serial port through a native descriptor as a process-wide singleton. open gets a
 * FileDescriptor from portopen, wraps it in input and output streams, sets isSerialWorking and
 * starts a receive thread; sendData writes through the same descriptor, and close shuts both
 * streams and the native port, which ends the thread's loop. The thread gathers bytes and, once
 * none have arrived for more than DEF_TIME_OUT ms, hands them to the listener as one frame if
 * there are at least mindatalen of them. open must come before sendData, and close before the next
 * open.
 */
package com.evrebex.at.platform;

import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialManager {
    private static String TAG = "SerialManager";
    /**
     * volatile so the double-checked locking in getInstance does not hand out a half-built object.
     */
    private volatile static SerialManager instance = null;

    /**
     * Shared between the calling thread and the receive thread; volatile so the loop sees close
     * clear it.
     */
    private volatile boolean isSerialWorking = false;

    //定义接口
    public interface ISerialListener {
        boolean onRecv(byte[] recvBuffer);
    }

    private ISerialListener uartlistener = null;

    //默认波特率
    private static final int DEF_BAUDRATE = 115200;
    private static final int DEF_READ_BUFF_LEN = 520;
    private static final int DEF_TIME_OUT = 30;

    /**
     * Frames shorter than this are dropped, not delivered; default 5 bytes.
     */
    private int mindatalen = 5;

    //获取单例方法
    public static SerialManager getInstance() {
        if (null == instance) {
            synchronized (SerialManager.class) {
                if (null == instance) {
                    instance = new SerialManager();
                }
            }
        }
        return instance;
    }

    public boolean setUartListener(ISerialListener iUartListener) {
        uartlistener = iUartListener;
        return true;
    }

    public boolean open(String comName) {
        return open(comName, DEF_BAUDRATE);
    }

    public boolean open(String comName, int baudrate) {
        if (isSerialWorking) {
            Log.e(TAG, "serial had open, open fail.");
            return false;
        }

        FileDescriptor mSerialPortFD = portopen(comName, baudrate);
        if (mSerialPortFD == null) {
            return false;
        }

        inputStream = new FileInputStream(mSerialPortFD);
        outputStream = new FileOutputStream(mSerialPortFD);
        isSerialWorking = true;
        startReceiver();
        return true;
    }

    public boolean close() {
        if (!isSerialWorking) {
            Log.e(TAG, "serial had close.");
            return false;
        }
        // The listener is cleared on close, so it must be set again before the next open to
        // receive frames.
        uartlistener = null;
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            portclose();
            // Only reached when both streams and the port have closed; after an IOException the
            // flag stays true, so later open calls are refused.
            isSerialWorking = false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean sendData(byte[] sendData) {
        if (!isSerialWorking) {
            Log.e(TAG, "serial not open.");
            return false;
        } else {
            try {
                if (outputStream != null) {
                    outputStream.write(sendData);
                    outputStream.flush();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, "send data error.");
                return false;
            }
        }
        return true;
    }

    public void setMinDataLength(int len) {
        // Read at each frame end, so a change applies to the next frame; with 0 or less every
        // non-empty frame is delivered.
        mindatalen = len;
    }

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private void startReceiver() {
        if (receiveTask == null) {
            return;
        }
        new Thread(receiveTask).start();
    }

    private Runnable receiveTask = new Runnable() {
        @Override
        public void run() {
            byte[] tmp_buff = new byte[DEF_READ_BUFF_LEN];
            byte[] total_buff = new byte[0];
            long time_old = 0;

            while (isSerialWorking) {
                if (inputStream == null) {
                    return;
                }
                try {

                    if (inputStream.available() > 0) {
                        int size = inputStream.read(tmp_buff);
                        if (size > 0) {
                            // Stamped on every chunk, so a frame ends DEF_TIME_OUT ms after its
                            // last byte, not its first.
                            time_old = SystemClock.uptimeMillis();
                            total_buff = Arrays.copyOf(total_buff, total_buff.length + size);
                            // Grows the buffer then appends: holding 10 bytes and reading 6 gives
                            // a 16-byte array with the new bytes copied to offsets 10 to 15.
                            System.arraycopy(tmp_buff, 0, total_buff, total_buff.length - size, size);
                        }
                    } else if (SystemClock.uptimeMillis() - time_old > DEF_TIME_OUT && total_buff.length > 0) {
                        // 超过超时时间无新数据，视为一帧结束
                        if (total_buff.length >= mindatalen) {
                            if (uartlistener != null) uartlistener.onRecv(total_buff);
                        }
                        // Cleared even when too short to deliver, so stray bytes below mindatalen
                        // never join the next frame.
                        total_buff = new byte[0];
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //方法实现在本地代码中 C&C++
    static {
        System.loadLibrary("serial_port");
    }

    private static native FileDescriptor portopen(String port, int baudrate);

    private native void portclose();
}
