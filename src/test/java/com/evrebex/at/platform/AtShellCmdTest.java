/*
 * Robolectric tests of AtShellCmd: Sudo and SudoWithOutput go through the at_sudo service, which
 * the ServiceManager shadow runs with the local sh, and runtimeExec runs commands without it.
 */
package com.evrebex.at.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtShellCmdTest {

    private static File freshFile(String name) {
        File file = new File("target", name);
        file.delete();
        return file;
    }

    @Test
    public void sudoStartsTheServiceAndRunsTheCommand() {
        File made = freshFile("sudo-made");
        assertTrue(AtShellCmd.Sudo("touch " + made.getPath()));
        assertTrue(made.exists());
        assertFalse(AtShellCmd.Sudo("exit 3"));
    }

    @Test
    public void sudoWithOutputReturnsAllLinesOrNullOnFailure() {
        assertEquals("one\ntwo\nthree\n", AtShellCmd.SudoWithOutput("printf 'one\\ntwo\\nthree\\n'"));
        // partial is printed before false, so null shows output is dropped whenever the exit
        // status is non-zero.
        assertNull(AtShellCmd.SudoWithOutput("echo partial; false"));
    }

    @Test(timeout = 20000)
    public void runtimeExecRunsLocally() {
        File made = freshFile("exec-made");
        assertTrue(AtShellCmd.runtimeExec("echo x > " + made.getPath()));
        assertTrue(made.exists());
        // About a megabyte on each of stdout and stderr; the 20 s timeout catches runtimeExec
        // hanging if a full pipe is not drained.
        assertTrue(AtShellCmd.runtimeExec("head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2"));
    }
}
