/*
 * Sends data to a serial device through native code and delivers returned data that arrives as UDP
 * datagrams on a local port. init opens the device named by SERIAL_DEV_NAME with initSerial and
 * starts a thread that binds port_recv, turns each datagram into an int array of unsigned byte
 * values and passes it to the listener. sendData forwards int arrays to uartSendData while
 * initialized is true. Destroy stops the thread, uninitializes the device and drops the singleton,
 * so the next getInstance builds a new object that needs init again.
 */
package com.evrebex.at.platform;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * 通过JNI串口收发数据，回传数据经本地UDP端口接收后交给回调处理
 */

public class UartManager {
    private static UartManager instance = null;
    private boolean initialized = false;
    private final String TAG = "UartManager";
    /**
     * Datagram buffer size; a longer datagram is cut to this many bytes by the socket.
     */
    private static final int RECV_DATA_LENGTH = 1024;
    private int port_send = 10484;
    private int port_recv = 10485;
    private boolean stopThread = false;
    DatagramSocket datagramSocket = null;
    private IRecvListener iRecvListener = null;
    /**
     * init reads this, so setDevicePath only matters when called before init.
     */
    private String SERIAL_DEV_NAME = "/dev/ttyS0";

    /**
     * 回传接口回调
     */
    public interface IRecvListener {
        /** 串口回传数据
         *
         * @param recvBuffer 回传数据
         *
         * @return true：回传处理成功，false：回传处理失败.
         */
        boolean onRecv(int [] recvBuffer);
    }

    /**
     * 加载JNI so
     */
    static{
        System.loadLibrary("cvteuartudpjni");
    }

    private native static int initSerial(String devName);

    private native static void unInitSerial();

    private native static void uartSendData(int[] cmds);

    private native static void setUartMinLen(int minLen);

    /**
     * 获取单例方法
     *
     */
    public static UartManager getInstance() {
        if (null == instance) {
            synchronized (UartManager.class) {
                if (null == instance) {
                    instance = new UartManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化方法
     *
     */
    public boolean init(Context context) {
        Log.d(TAG, "UartManager init");
        // A second init returns false without reopening the device; Destroy must run first.
        if (initialized) {
            return false;
        }
        if (initSerial(SERIAL_DEV_NAME) < 0) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                UdpRecv();
            }
        }.start();

        // Set only after the receive thread starts, and never if initSerial fails, so sendData
        // refuses until the device is open.
        initialized = true;
        return true;
    }

    private void UdpRecv() {
        Log.d(TAG, "UartManager UdpRecv-Start");
        try {
            // If the bind fails, datagramSocket stays null and the thread ends after logging,
            // without receiving anything.
            datagramSocket = new DatagramSocket(port_recv);
        } catch (
                SocketException e) {
            e.printStackTrace();
        }
        if (datagramSocket != null) {
            byte[] msg = new byte[RECV_DATA_LENGTH];
            for (int i = 0; i < msg.length; i++) {
                msg[i] = 0;
            }
            DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length);
            try {
                // Destroy closes the socket, so a receive under way fails and the loop ends.
                while (!stopThread) {
                    datagramSocket.receive(datagramPacket);
                    int length = datagramPacket.getLength();
                    byte[] recvAll = datagramPacket.getData();
                    int[] data = new int[length];
                    for (int i = 0; i < length; i++) {
                        // Masks to 0..255 so signed bytes become unsigned values, e.g. byte -1
                        // becomes 255.
                        data[i] = recvAll[i] & 0xff;
                    }

                    // Without a listener each datagram is logged and dropped.
                    if(iRecvListener != null){
                        iRecvListener.onRecv(data);
                    }else{
                        Log.d(TAG, "iUartListener is null");
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "error:" + e);
                e.printStackTrace();
            }
            datagramSocket.close();
        }
    }

    public boolean setUartListener(IRecvListener iUartListener) {
        iRecvListener = iUartListener;
        return true;
    }

    public boolean sendData(int[] sendData) {
        // Uses the same class lock as getInstance, so concurrent sends reach the native side one
        // at a time.
        synchronized (UartManager.class) {
            if (!initialized) {
                return false;
            }
            if (sendData == null) {
                return false;
            }
            uartSendData(sendData);
            return true;
        }
    }

    /**
     * 设置UART数据传输最小长度
     *
     * @param minLen 最小长度
     */
    public void setUartTransMinLen(int minLen) {
        // Passed straight to native code without checking initialized.
        setUartMinLen(minLen);
    }

    /**
     * 设置串口设备路径
     *
     * @param sDevName 串口设备路径
     */
    public void setDevicePath(String sDevName) {
        SERIAL_DEV_NAME = sDevName;
    }

    /**
     * 销毁
     */
    public void Destroy() {
        Log.d(TAG, "UartManager Destroy");
        if (!initialized) {
            return;
        }
        stopThread = true;
        initialized = false;
        if (datagramSocket != null) datagramSocket.close();
        unInitSerial();
        try {
            instance.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Callers still holding the old object see initialized false, so their sendData calls
        // return false.
        instance = null;
        iRecvListener = null;
    }
}
