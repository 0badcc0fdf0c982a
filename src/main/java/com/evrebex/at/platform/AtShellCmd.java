/*
 * Runs shell commands either through a helper service or as a plain child process. Sudo and
 * SudoWithOutput first call checkStartService, which asks init to start the at_sudo service when
 * its state is stopped or unset, then polls every 100 ms for up to WAIT_SERVICE_TIMEOUT until the
 * state reads running and the binder is registered. Each then sends the command string in a Parcel
 * transaction and reads back an int status where 0 means success, plus an output string for
 * SudoWithOutput. runtimeExec skips the service and starts sh -c as a child of the calling
 * process.
 */
package com.evrebex.at.platform;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 执行系统root命令，使用system权限执行
 */
public class AtShellCmd {
    private static final String TAG = "AtShellCmd";

    private static final String INIT_SERVICE_NAME = "at_sudo";
    /**
     * init publishes each service's state in the property init.svc.<name>; it is read both to
     * decide whether to start the service and to wait for it.
     */
    private static final String INIT_SERVICE_PROP = "init.svc." + INIT_SERVICE_NAME;

    private static final int WAIT_SERVICE_TIMEOUT = 10000;

    private static final String BINDER_SERVICE_NAME = "cvte.at_sudo";
    /**
     * Two transaction codes: the first returns only a status, the second a status followed by
     * output; the service must handle both the same way.
     */
    private static final int BINDER_CMD_SUDO_CMD = IBinder.FIRST_CALL_TRANSACTION;
    private static final int BINDER_CMD_SUDO_CMD_RET = BINDER_CMD_SUDO_CMD + 1;

    private static boolean checkStartService() {
        int time = WAIT_SERVICE_TIMEOUT;
        String service_state = SystemProperties.get(INIT_SERVICE_PROP, "");
        IBinder binder = ServiceManager.getService(BINDER_SERVICE_NAME);

        // Only stopped or unset states trigger a start; any other state, such as running, just
        // falls through to the wait loop.
        if ("stopped".equals(service_state) || "".equals(service_state)) {
            SystemProperties.set("ctl.start", INIT_SERVICE_NAME);
        }
        while (!"running".equals(service_state) || binder == null) {
            Log.d(TAG, INIT_SERVICE_NAME + " is not running, waiting...");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            time -= 100;
            if (time <= 0) {
                Log.d(TAG, INIT_SERVICE_NAME + " checkStartService timeout...");
                return false;
            }
            service_state = SystemProperties.get(INIT_SERVICE_PROP, "");
            binder = ServiceManager.getService(BINDER_SERVICE_NAME);
        }
        return true;
    }

    public static boolean Sudo(String cmd) {
        if (!checkStartService()){
            return false;
        }
        IBinder binder = ServiceManager.getService(BINDER_SERVICE_NAME);
        if (binder != null) {
            Parcel data = Parcel.obtain();
            data.writeString(cmd);

            Parcel reply = Parcel.obtain();
            // Starts at -1 so a transaction that throws leaves a non-zero result and the method
            // returns false.
            int result = -1;
            try {
                binder.transact(BINDER_CMD_SUDO_CMD, data, reply, 0);
                result = reply.readInt();
            } catch (Exception e) {
                Log.d(TAG, "transact failed");
            }
            data.recycle();
            reply.recycle();

            return result == 0;
        }
        return false;
    }

    public static String SudoWithOutput(String cmd) {
        if (!checkStartService()){
            return null;
        }
        IBinder binder = ServiceManager.getService(BINDER_SERVICE_NAME);
        if (binder != null) {
            Parcel data = Parcel.obtain();
            data.writeString(cmd);

            Parcel reply = Parcel.obtain();
            int result = -1;
            String output = null;
            try {
                // Output is read only for status 0, so a null return covers service start failure,
                // non-zero status and transaction errors alike.
                binder.transact(BINDER_CMD_SUDO_CMD_RET, data, reply, 0);
                result = reply.readInt();
                if (result == 0) {
                    output = reply.readString();
                }
            } catch (Exception e) {
                Log.d(TAG, "transact failed");
            }
            data.recycle();
            reply.recycle();

            return output;
        }
        return null;
    }

    public static boolean runtimeExec(String command) {
        Process ps = null;
        try {
            //执行linux命令，并返回process类型的变量ps
            String[] cmd ={"sh", "-c", command};
            // Output goes to /dev/null, so a command that prints a lot never blocks on a full pipe.
            ps = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start();
            if (ps != null) {
                //等待，直到linux命令执行完成
                ps.waitFor();
                //销毁
                ps.destroy();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
