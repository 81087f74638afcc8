package com.garmevan.musictune;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * A private smbd on loopback for the tests, started once for the test run and stopped by its PID when the run
 * finishes (before jcifs's shutdown hooks log off, which otherwise wait out the response timeout): share "music" lets
 * guests in, share "private" only USER with PASS. Files are written straight into their folders.
 */
public final class Smb extends RunListener {
    static final String USER = "mtuser", PASS = "mt-Secret-9";

    @Override public void testRunFinished(Result result) throws Exception {
        stop();
        Thread.sleep(500);   // lets jcifs see its connections closed
    }

    private static void stop() {
        String pid = System.getProperty("mt.smbd.pid");
        if (pid == null) return;
        System.clearProperty("mt.smbd.pid");
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            try { p.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception ignored) {}
        });
    }

    /** The folder behind a share; starts the server on first use. */
    static synchronized File share(String name) throws Exception {
        String root = System.getProperty("mt.smbd");
        if (root == null) root = start();
        return new File(root, name);
    }

    private static String start() throws Exception {
        File dir = new File("/tmp/mt-smbd-" + ProcessHandle.current().pid());
        for (String sub : new String[]{ "music", "private", "state/private", "state/run", "state/lock" }) {
            File d = new File(dir, sub);
            if (!d.mkdirs() && !d.isDirectory()) throw new IOException("cannot make " + d);
        }
        // guests map to nobody, and every parent of a share must be traversable
        for (File d : new File[]{ dir, new File(dir, "music"), new File(dir, "private") }) {
            d.setReadable(true, false);
            d.setExecutable(true, false);
        }
        String s = dir + "/state";
        File conf = new File(dir, "smb.conf");
        Files.writeString(conf.toPath(), String.join("\n",
                "[global]", "server role = standalone server", "interfaces = lo", "bind interfaces only = yes",
                "smb ports = 445", "disable netbios = yes", "map to guest = Bad User", "passdb backend = tdbsam",
                "lock directory = " + s + "/lock", "state directory = " + s, "cache directory = " + s,
                "private dir = " + s + "/private", "pid directory = " + s + "/run", "log file = " + s + "/log",
                "[music]", "path = " + dir + "/music", "guest ok = yes", "read only = yes",
                "[private]", "path = " + dir + "/private", "valid users = " + USER, "read only = yes", ""));
        if (run("id", USER) != 0) run("useradd", "-M", USER);
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", USER).start();
        pw.getOutputStream().write((PASS + "\n" + PASS + "\n").getBytes());
        pw.getOutputStream().close();
        if (pw.waitFor() != 0) throw new IOException("smbpasswd failed");
        Process smbd = new ProcessBuilder("smbd", "-s", conf.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        System.setProperty("mt.smbd.pid", String.valueOf(smbd.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(Smb::stop));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", 445)) { break; }
            catch (IOException e) {
                if (i > 200 || !smbd.isAlive()) throw new IOException("smbd did not start, see " + dir, e);
                Thread.sleep(50);
            }
        }
        System.setProperty("mt.smbd", dir.getPath());
        return dir.getPath();
    }

    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }
}
