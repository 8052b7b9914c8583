import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Runs CheckUrl as a user does: a child java in a temporary folder, against local files and servers. */
class CheckurlTest {

    @TempDir Path dir;
    HttpServer server;

    @AfterEach void stop() { if (server != null) server.stop(0); }

    /* Serves root: /old answers 301 to /docs/page1.html, files 200, anything else 404. */
    static HttpServer serve(Path root) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            File f = root.resolve(p.substring(1)).toFile();
            if (p.equals("/old")) {
                x.getResponseHeaders().set("Location", "http://127.0.0.1:" + s.getAddress().getPort() + "/docs/page1.html");
                x.sendResponseHeaders(301, -1);
            } else if (f.isFile()) {
                x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "image/png");
                x.sendResponseHeaders(200, f.length());
                Files.copy(f.toPath(), x.getResponseBody());
            } else {
                x.sendResponseHeaders(404, -1);
            }
            x.close();
        });
        s.start();
        return s;
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    void write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    int status;
    String out, report;

    /* Runs java Checkurl args in dir; keeps its exit status, its output and report.html. */
    void run(String... args) throws Exception {
        String[] cmd = {"java", "-cp", System.getProperty("java.class.path"),
                "--add-exports", "java.base/sun.net.www.protocol.file=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.ftp=ALL-UNNAMED", "Checkurl"};
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        Path log = dir.resolve("out.log");
        Process p = new ProcessBuilder(all).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "CheckUrl did not end");
        status = p.exitValue();
        out = Files.readString(log);
        Path r = dir.resolve("report.html");
        report = Files.exists(r) ? Files.readString(r) : null;
        Files.deleteIfExists(r);
    }

    /* The list of URLs that the report gives under a code, or "" where it has no such group. */
    static String group(String report, String code) {
        int i = report.indexOf("<FONT COLOR='red'>" + code + " : ");
        return i < 0 ? "" : report.substring(i, report.indexOf("</UL>", i));
    }

    @Test void oneUrlGivesItsCodeAndExitStatus() throws Exception {
        write("docs/page.html", "hello");
        server = serve(dir);
        run(url("/docs/page.html"));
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
        assertTrue(report.contains("301 : Moved Permanently"), report);
        assertFalse(report.contains("200 : OK"), report);
    }

    @Test void localFileLinksAreGroupedByCode() throws Exception {
        write("exists.html", "ok");
        write("page.html", "<a href=\"exists.html\">e</a> <A HREF='missing.html'>m</A> <a href=mailto:a@b.c>x</a><!-- old > <a href=\"hidden.html\"> -->");
        run("-r", "1", "-f", "page.html");
        assertEquals(1, status);
        assertTrue(group(report, "200").contains("/exists.html"), report);
        assertTrue(group(report, "-4").contains("/missing.html"), report);
        assertTrue(group(report, "-1").contains("mailto:a@b.c"), report);
        assertFalse(report.contains("hidden.html"), report);
        run("-b", "-r", "1", "-f", "page.html");
        assertEquals("", group(report, "200"), report);
        assertTrue(group(report, "-4").contains("/missing.html"), report);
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
        run("-o", "old.html", "file:" + dir.resolve("old.html"));
        assertTrue(out.contains("already exists"), out);
        assertEquals("keep", Files.readString(dir.resolve("old.html")));
    }
}
