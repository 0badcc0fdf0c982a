/*
 * Stand-in for the board's init and its at_sudo service, for the tests: a Robolectric shadow of
 * android.os.ServiceManager, named in src/test/resources/robolectric.properties. Once ctl.start
 * reads at_sudo, init.svc.at_sudo reads running and "cvte.at_sudo" gives a binder that runs each
 * command with sh -c (this machine's shell, without root); every other name is Robolectric's.
 */
package atsudo;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class AtSudoShadowServiceManager extends ShadowServiceManager {

    @Implementation
    protected static IBinder getService(String name) {
        if (!"cvte.at_sudo".equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        if (!"at_sudo".equals(SystemProperties.get("ctl.start", ""))) {
            return null;
        }
        // Real init sets init.svc.at_sudo when ctl.start is written; here it is set only when this
        // lookup runs, and each lookup makes a new binder.
        SystemProperties.set("init.svc.at_sudo", "running");
        return new AtSudoService();
    }

    /** Replies the command's exit status, and for the second code also what it printed. */
    private static class AtSudoService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            int status;
            String output = null;
            try {
                Process process = new ProcessBuilder("sh", "-c", data.readString())
                        .redirectErrorStream(true).start();
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                try (InputStream in = process.getInputStream()) {
                    in.transferTo(printed);
                }
                status = process.waitFor();
                output = printed.toString(StandardCharsets.UTF_8);
            } catch (IOException | InterruptedException e) {
                status = -1;
            }
            reply.writeInt(status);
            if (code == IBinder.FIRST_CALL_TRANSACTION + 1 && status == 0) {
                reply.writeString(output);
            }
            return true;
        }
    }
}
