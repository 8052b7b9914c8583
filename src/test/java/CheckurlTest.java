/*
 * Tests CheckUrl end to end by starting it as a separate java process in a JUnit temporary folder,
 * then reading back its exit status, its console output and the report.html it writes. Each test
 * first writes pages into that folder. It serves them through a local HTTP server built by serve,
 * through an Apache FtpServer, or as plain file paths, then calls run with command-line options
 * and inspects the report with group and page. The server field is shared: a test assigns it
 * before calling url, and stop shuts it down after the test. Each run overwrites status, out and
 * report, so an assertion always reads the latest run.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Runs CheckUrl as a user does: a child java in a temporary folder, against local files and servers. */
class CheckurlTest {

    /**
     * A fresh folder per test; it is both the working directory of the child process and the root
     * of the served pages.
     */
    @TempDir Path dir;
    /**
     * Set by tests that serve HTTP; url reads its port and stop closes it.
     */
    HttpServer server;

    /**
     * Runs after every test; server stays null in tests that start no HTTP server, hence the
     * check, and delay 0 stops it at once.
     */
    @AfterEach void stop() { if (server != null) server.stop(0); }

    /* Serves root: /old answers 301 to /docs/page1.html, files 200, anything else 404. */
    static HttpServer serve(Path root) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            File f = root.resolve(p.substring(1)).toFile();
            if (p.equals("/old")) {
                // The Location is absolute and built from this server's own port, so following it
                // would reach the same server.
                x.getResponseHeaders().set("Location", "http://127.0.0.1:" + s.getAddress().getPort() + "/docs/page1.html");
                // Length -1 sends headers with no body.
                x.sendResponseHeaders(301, -1);
            } else if (f.isFile()) {
                // The type depends only on the extension: every file not ending in .html is
                // labelled image/png.
                x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "image/png");
                x.sendResponseHeaders(200, f.length());
                Files.copy(f.toPath(), x.getResponseBody());
            } else {
                x.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response, so every branch above must reach it.
            x.close();
        });
        s.start();
        return s;
    }

    /**
     * Only valid once server is assigned; before that, server is null and this throws
     * NullPointerException.
     */
    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    void write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        // Creates missing parent folders, so nested names such as a/docs/sub/s.html can be written
        // directly.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /**
     * Results of the latest run call, replaced on each call.
     */
    int status;
    String out, report;
    /**
     * Shell text: by default it expands to the hard open-file limit, so ulimit -n raises the soft
     * limit up to it; a test may set a number such as 30 to force a small limit.
     */
    String limit = "$(ulimit -Hn)";

    /* Runs java Checkurl args in dir, with at most limit open files (by default the hard limit); keeps its exit status, its output and report.html. */
    void run(String... args) throws Exception {
        // The shell applies ulimit, then exec replaces itself with java, taking as "$@" every word
        // after the second "sh", which becomes $0. The child uses this JVM's class path, and the
        // two --add-exports open the JDK's internal file and ftp URL handler packages to
        // class-path code.
        String[] cmd = {"sh", "-c", "ulimit -n " + limit + "; exec \"$@\"", "sh", "java", "-cp", System.getProperty("java.class.path"),
                "--add-exports", "java.base/sun.net.www.protocol.file=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.ftp=ALL-UNNAMED", "Checkurl"};
        // The caller's arguments follow Checkurl, e.g. run("-r", "2", u) ends the command with
        // Checkurl -r 2 u.
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        Path log = dir.resolve("out.log");
        // Stderr is merged into stdout and both go to out.log, so out holds all console text in
        // order.
        Process p = new ProcessBuilder(all).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child still running after two minutes is killed and the test fails instead of
        // blocking.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("CheckUrl did not end");
        }
        status = p.exitValue();
        out = Files.readString(log);
        Path r = dir.resolve("report.html");
        // Report is null when no report.html was written.
        report = Files.exists(r) ? Files.readString(r) : null;
        // Deleting it keeps a later run from finding an earlier report; the last test expects
        // CheckUrl to refuse an output file that already exists.
        Files.deleteIfExists(r);
    }

    /* The list of URLs that the report gives under a code, or "" where it has no such group. */
    static String group(String report, String code) {
        // Finds the red heading that opens a code group; the trailing " : " keeps code 20 from
        // matching "200 : ". The slice ends at the next </UL>, and if none follows, indexOf gives
        // -1 and substring throws.
        int i = report.indexOf("<FONT COLOR='red'>" + code + " : ");
        return i < 0 ? "" : report.substring(i, report.indexOf("</UL>", i));
    }

    /* A page's section of the report, or "" where the page was not parsed. */
    static String page(String report, String url) {
        // The closing quote keeps /docs/page from matching /docs/page1.html; the section ends at
        // the next <HR>.
        int i = report.indexOf("<H2><A HREF=\"" + url + "\"");
        return i < 0 ? "" : report.substring(i, report.indexOf("<HR>", i));
    }

    @Test void oneUrlGivesItsCodeAndExitStatus() throws Exception {
        write("docs/page.html", "hello");
        server = serve(dir);
        run(url("/docs/page.html"));
        // The expected exit status is 1 when the single URL answers 200 and 0 when it answers 404.
        assertEquals(1, status);
        assertTrue(report.contains("200 : OK"), report);
        run(url("/docs/none.html"));
        assertEquals(0, status);
        assertTrue(report.contains("404"), report);
    }

    @Test void redirectIsReportedNotFollowed() throws Exception {
        server = serve(dir);
        run(url("/old"));
        assertEquals(0, status);
        // The 301 must be reported and its target not fetched, so no 200 may appear.
        assertTrue(report.contains("301 : Moved Permanently"), report);
        assertFalse(report.contains("200 : OK"), report);
        write("docs/page1.html", "<a href=../both.html>b</a>");
        write("both.html", "<a href=old>o</a><a href=docs/page1.html>p</a>");
        run("-t", "1", "-r", "2", url("/both.html"));
        // Both.html reaches page1 directly and through /old; splitting into exactly 2 parts means
        // page1's section appears once.
        assertEquals(2, report.split("<H2><A HREF=\"" + url("/docs/page1.html")).length, report);
    }

    @Test void recursiveCheckFollowsTheRulesOfParsing() throws Exception {
        HttpServer other = serve(dir.resolve("b"));
        try {
            String otherPage = "http://127.0.0.1:" + other.getAddress().getPort() + "/other.html";
            write("b/other.html", "<a href=otherlink.html>o</a>");
            write("a/docs/index.html", "<a href=same.html>s</a><a href=missing.html>m</a><img src=pic.png>"
                    + "<a href=sub/s.html>d</a><frame src=frame.html><a href=../up.html>u</a><a href=" + otherPage + ">x</a>");
            write("a/docs/same.html", "<a href=index.html>i</a>");
            write("a/docs/pic.png", "png");
            write("a/docs/sub/s.html", "<a href=deep.html>d</a>");
            write("a/docs/frame.html", "<a href=framelink.html>f</a>");
            write("a/up.html", "<a href=uplink.html>u</a>");
            server = serve(dir.resolve("a"));
            // Index.html has ../up.html outside its folder and otherPage on another port. With -r
            // 2 alone, only pages in the same folder or below, frames included, should be parsed.
            run("-r", "2", url("/docs/index.html"));
            for (String p : new String[] {"same.html", "sub/s.html", "frame.html"})
                assertNotEquals("", page(report, url("/docs/" + p)), p + "\n" + report);
            String index = page(report, url("/docs/index.html"));
            // Group is taken from index's section only, so links on other pages cannot satisfy it.
            assertTrue(group(index, "404").contains(url("/docs/missing.html")), report);
            for (String link : new String[] {"same.html", "pic.png", "sub/s.html", "frame.html"})
                assertTrue(group(index, "200").contains(url("/docs/" + link)), link + "\n" + report);
            assertEquals("", page(report, url("/up.html")) + page(report, otherPage), report);
            // The --parent option should allow /up.html but still not the other host, and -s the
            // reverse.
            run("--parent", "-r", "2", url("/docs/index.html"));
            assertEquals("", page(report, otherPage), report);
            assertNotEquals("", page(report, url("/up.html")), report);
            run("-s", "-r", "2", url("/docs/index.html"));
            assertEquals("", page(report, url("/up.html")), report);
            assertNotEquals("", page(report, otherPage), report);
        } finally {
            other.stop(0);
        }
    }

    @Test void linkToThePageUnderCheckIsListedOnce() throws Exception {
        write("self/self.html", "<a href=self.html>s</a><a href=a.html>a</a><a href=b.html>b</a>");
        write("self/a.html", "a");
        write("self/b.html", "b");
        server = serve(dir);
        run("-t", "1", "-r", "1", url("/self/self.html"));
        for (String link : new String[] {"self.html", "a.html", "b.html"})
            assertEquals(1, report.split("<LI>Url#\\d+: <A HREF=\"" + url("/self/" + link)).length - 1, link + "\n" + report);
    }

    @Test void ftpPageLinksAreChecked() throws Exception {
        write("ftp/docs/index.html", "<a href=here.html>h</a><a href=gone.html>g</a><a href=also.html>a</a>");
        write("ftp/docs/here.html", "here");
        write("ftp/docs/also.html", "also");
        FtpServerFactory factory = new FtpServerFactory();
        ConnectionConfigFactory logins = new ConnectionConfigFactory();
        // At most two logins at a time.
        logins.setMaxLogins(2);
        factory.setConnectionConfig(logins.createConnectionConfig());
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        // The home is ftp/, so the URL path /docs/ maps to the folder ftp/docs.
        anonymous.setHomeDirectory(dir.resolve("ftp").toString());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(anonymous);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            String base = "ftp://127.0.0.1:" + factory.getListener("default").getPort() + "/docs/";
            run("-t", "1", "-r", "1", base + "index.html");
            assertTrue(group(report, "200").contains(base + "here.html"), report);
            assertTrue(group(report, "200").contains(base + "also.html"), report);
            // A missing file over FTP is expected under -4, like a missing local file, not under
            // 404.
            assertTrue(group(report, "-4").contains(base + "gone.html"), report);
        } finally {
            ftp.stop();
        }
    }

    @Test void problemIsTriedAgainUpToTheNumberOfTries() throws Exception {
        write("docs/page.html", "hello");
        server = serve(dir);
        run("-l", "-n", "3", url("/docs/none.html"));
        for (int k = 1; k <= 3; k++)
            assertTrue(report.matches("(?s).*<LI> Retry " + k + " : \\s*<BR>Connection time:\\s*\\S+\\s*<BR>\\s*404\\s.*"), report);
        assertFalse(report.contains("Retry 4"), report);
        run("-l", "-n", "3", url("/docs/page.html"));
        assertTrue(report.contains("200 : OK"), report);
        // A 200 on the first try should give no retry entries at all.
        assertFalse(report.contains("Retry"), report);
    }

    @Test void localFileLinksAreGroupedByCode() throws Exception {
        write("exists.html", "ok");
        // The comment holds a > before the hidden link, so that link stays out only if comments
        // are read up to -->. The mailto link is expected under -1.
        write("page.html", "<a href=\"exists.html\">e</a> <A HREF='missing.html'>m</A> <a href=mailto:a@b.c>x</a><!-- old > <a href=\"hidden.html\"> -->");
        run("-r", "1", "-f", "page.html");
        assertEquals(1, status);
        assertTrue(group(report, "200").contains("/exists.html"), report);
        assertTrue(group(report, "-4").contains("/missing.html"), report);
        assertTrue(group(report, "-1").contains("mailto:a@b.c"), report);
        assertFalse(report.contains("hidden.html"), report);
        // With -b, the 200 group should be left out while failures stay listed.
        run("-b", "-r", "1", "-f", "page.html");
        assertEquals("", group(report, "200"), report);
        assertTrue(group(report, "-4").contains("/missing.html"), report);
        StringBuilder many = new StringBuilder();
        for (int k = 0; k < 50; k++) {
            write("many/" + k + ".html", "m");
            many.append("<a href=many/").append(k).append(".html>m</a>");
        }
        write("many.html", many.toString());
        limit = "30";
        // Fifty existing files with only 30 open files allowed; none may be reported missing under
        // -4.
        run("-r", "1", "-f", "many.html");
        assertEquals("", group(report, "-4"), report);
    }

    @Test void pipeWithoutFilePrintsTheReport() throws Exception {
        write("docs/page.html", "hello");
        server = serve(dir);
        run("--nofile", "-p", url("/docs/page.html"));
        assertTrue(out.startsWith("HTTP/1.0 200 OK"), out);
        assertTrue(out.contains("200 : OK"), out);
        assertNull(report);
    }

    @Test void startRefusesMissingInputAndExistingReport() throws Exception {
        run("-f", "nothere.html");
        assertTrue(out.contains("File nothere.html not found"), out);
        assertNull(report);
        write("old.html", "keep");
        // The target is a file: URL to an absolute path, and -o names a file that already exists,
        // whose content must stay unchanged.
        run("-o", "old.html", "file:" + dir.resolve("old.html"));
        assertTrue(out.contains("already exists"), out);
        assertEquals("keep", Files.readString(dir.resolve("old.html")));
    }
}
