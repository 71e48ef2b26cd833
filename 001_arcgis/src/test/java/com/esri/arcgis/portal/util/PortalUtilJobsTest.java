/*
 * Exercises the portal utility classes, each test driving one helper through its normal path and
 * its failure cases. ProcessUtil writes pid files into PathFinder's pids folder and runs commands.
 * IPUtil resolves host names, compares machine names, checks ports and sorts port lists. XMLUtil
 * parses, queries and builds documents, and ZipUtil zips folders or byte arrays and unzips from a
 * path or a stream. The portal ProcessUtil differs from the discovery one: its runCommand takes
 * one command string and returns its output in brackets.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;

public class PortalUtilJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pidFileAndRunCommands() throws Exception {
        File pids = new File(PathFinder.getPidsDir(false));
        // No folder is passed, so the pid file goes into the shared pids folder. It is found again
        // by the file name starting with the returned pid.
        String pid = ProcessUtil.writePidFile("port=5000");
        File[] mine = pids.listFiles((dir, name) -> name.startsWith(pid));
        assertEquals(1, mine.length);
        assertEquals("port=5000", new String(Files.readAllBytes(mine[0].toPath()), StandardCharsets.UTF_8));
        assertTrue(ProcessUtil.deletePidFile());
        assertFalse(mine[0].exists());

        // The output comes back wrapped in brackets, without its trailing newline.
        assertEquals("[hi there]", ProcessUtil.runCommand("echo hi there"));
        assertEquals(42, ProcessUtil.runIntCommand(new String[] { "echo", "42" }, -1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Pipe pipe = ProcessUtil.execProcess(tmp.getRoot().getPath(), "echo", new String[] { "a", "b" }, true, out);
        pipe.join(10000);
        assertEquals("a b\n", out.toString());
    }

    @Test
    public void commandFailuresAndFullOutput() throws Exception {
        // Output that is not a number, and a program that cannot start, both give the caller's
        // default -3. runCommand on a missing program gives "".
        assertEquals(-3, ProcessUtil.runIntCommand(new String[] { "echo", "x" }, -3));
        assertEquals(-3, ProcessUtil.runIntCommand(new String[] { "/no/such/program" }, -3));
        assertEquals("", ProcessUtil.runCommand("/no/such/program"));
        // The error from ls names the missing folder, so standard error is part of the returned
        // text.
        assertTrue(ProcessUtil.runCommand("ls /no/such/folder").contains("/no/such/folder"));
        // the blocking run returns only when all the output is copied
        StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 100; i++) {
            expected.append(i).append('\n');
        }
        // Twenty repeats of a 100-line output, to catch a run that returns before the last lines
        // are copied.
        for (int i = 0; i < 20; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(new ProcessBuilder("seq", "1", "100"), out);
            assertEquals(expected.toString(), out.toString());
        }
    }

    @Test
    public void hostNamesAndFreePorts() throws Exception {
        // getLocalHost returns the plain host name in upper case, and the fully qualified name is
        // in upper case as well.
        String host = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ENGLISH);
        assertEquals(host, IPUtil.getLocalHost());
        String fq = IPUtil.getFQLocalHost();
        assertEquals(fq.toUpperCase(Locale.ENGLISH), fq);
        assertTrue(IPUtil.isHostIdentical("localhost", "127.0.0.1"));
        assertTrue(IPUtil.isLocalHost(host));
        assertEquals(InetAddress.getLocalHost().getHostAddress(), IPUtil.getLocalIP());

        // A port held by an open socket is reported unavailable. A port freed by closing the probe
        // socket is then reported available.
        try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            assertFalse(IPUtil.isPortAvailable(taken.getLocalPort()));
        }
        int port;
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        assertTrue(IPUtil.isPortAvailable(port));
    }

    @Test
    public void hostComparisonsAndPortSorting() throws Exception {
        // A fully qualified name matches its short form regardless of case. "box" does not match
        // "boxer.example.org", so a shared prefix alone is not enough.
        assertTrue(IPUtil.areMachineNamesTheSame("box.example.org", "BOX"));
        assertFalse(IPUtil.areMachineNamesTheSame("box1", "other"));
        assertFalse(IPUtil.areMachineNamesTheSame("box", "boxer.example.org"));
        // A name that does not resolve is neither identical to localhost nor valid, and
        // getIPFromHost throws for it.
        assertFalse(IPUtil.isHostIdentical("localhost", "no-such-host.invalid"));
        assertFalse(IPUtil.isValidHost("no-such-host.invalid"));
        assertTrue(IPUtil.isValidHost("localhost"));
        try {
            IPUtil.getIPFromHost("no-such-host.invalid");
            fail();
        } catch (Exception expected) {
        }
        List<Integer> ports = new ArrayList<Integer>(Arrays.asList(8080, 80, 443, 80));
        // Sorting is in place and keeps duplicates: true sorts ascending, false descending.
        IPUtil.sortPortNums(ports, true);
        assertEquals(Arrays.asList(80, 80, 443, 8080), ports);
        IPUtil.sortPortNums(ports, false);
        assertEquals(Arrays.asList(8080, 443, 80, 80), ports);
    }

    @Test
    public void xmlParseQueryAndBuild() throws Exception {
        // The child lookups see direct children only: the "a" inside "b" is skipped, giving "1"
        // and "3". The XPath count below includes all three.
        Document doc = XMLUtil.createXMLDocumentFromString("<r><a>1</a><e></e><b><a>2</a></b><a>3</a></r>");
        Element root = doc.getDocumentElement();
        assertEquals("1", XMLUtil.getTextContentOfChildElement(root, "a", false));
        // An empty element gives null by default, "" with the extra false flag, and "" in the list
        // form.
        assertNull(XMLUtil.getTextContentOfChildElement(root, "e", false));
        assertEquals("", XMLUtil.getTextContentOfChildElement(root, "e", false, false));
        assertNull(XMLUtil.getTextContentOfChildElement(root, "missing", false));
        assertEquals(Arrays.asList("1", "3"), XMLUtil.getTextContentOfChildElements(root, "a"));
        assertEquals(Arrays.asList(""), XMLUtil.getTextContentOfChildElements(root, "e"));
        assertEquals(2, XMLUtil.getChildElements(root, "a").size());
        assertTrue(XMLUtil.getChildElements(root, "missing").isEmpty());
        assertEquals("2", XMLUtil.getChildElement(XMLUtil.getChildElement(root, "b", false), "a", false).getTextContent());
        assertNull(XMLUtil.getChildElement(root, "missing", false));
        assertEquals(3.0, (Double) XMLUtil.runXPathQuery("count(//a)", doc, XPathConstants.NUMBER), 0.0);

        Document built = XMLUtil.createNewXMLDocument("cfg");
        XMLUtil.createChildElement(built.getDocumentElement(), "k1", "v1");
        // A child created with a null value reads back as "" among the extracted properties. A
        // null root name gives a document with no root element.
        XMLUtil.createChildElement(built.getDocumentElement(), "k2", null);
        Map<String, String> props = XMLUtil.extractProperties(built.getDocumentElement().getChildNodes());
        assertEquals("v1", props.get("k1"));
        assertEquals("", props.get("k2"));
        assertNull(XMLUtil.createNewXMLDocument(null).getDocumentElement());
    }

    @Test
    public void xmlOpenFromFileAndStream() throws Exception {
        File file = tmp.newFile("c.xml");
        Files.write(file.toPath(), "<c><n>x</n></c>".getBytes(StandardCharsets.UTF_8));
        assertEquals("x", XMLUtil.getTextContentOfChildElement(XMLUtil.openXMLDocument(file.getPath()).getDocumentElement(), "n", false));
        // A missing file gives null instead of an exception, while malformed text passed as a
        // string throws.
        assertNull(XMLUtil.openXMLDocument(new File(tmp.getRoot(), "none.xml").getPath()));
        assertEquals("c", XMLUtil.openXMLDocument(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))).getDocumentElement().getNodeName());
        try {
            XMLUtil.createXMLDocumentFromString("<c><n></c>");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void zipFolderAndUnzip() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "sub/b.txt").toPath(), "BB".getBytes(StandardCharsets.UTF_8));
        String zip = new File(tmp.getRoot(), "src.zip").getPath();
        // a folder named by a relative path
        ZipUtil.zip(new File("").getAbsoluteFile().toPath().relativize(src.toPath()).toString(), zip);

        File out = new File(tmp.getRoot(), "out");
        // Unzipping from a path and from an open stream both rebuild the tree, including the
        // subfolder entry.
        ZipUtil.unzip(zip, out.getPath());
        assertEquals("BB", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        File out2 = new File(tmp.getRoot(), "out2");
        try (FileInputStream in = new FileInputStream(zip)) {
            ZipUtil.unzip(in, out2.getPath());
        }
        assertEquals("A", new String(Files.readAllBytes(new File(out2, "a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void zipFromBytesAndEntriesOutsideTheTarget() throws Exception {
        String zip = new File(tmp.getRoot(), "b.zip").getPath();
        // Entry names and byte arrays pair up by index, and a name with a slash becomes a
        // subfolder on extraction.
        ZipUtil.zip(zip, new String[] { "one.txt", "d/two.txt" }, new byte[][] { "hello".getBytes(), "xy".getBytes() });
        File out = new File(tmp.getRoot(), "out");
        ZipUtil.unzip(zip, out.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "one.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("xy", new String(Files.readAllBytes(new File(out, "d/two.txt").toPath()), StandardCharsets.UTF_8));

        String evil = new File(tmp.getRoot(), "evil.zip").getPath();
        // An entry named "../escaped.txt" would land outside the target folder, so unzip throws
        // IOException and writes no such file.
        ZipUtil.zip(evil, new String[] { "../escaped.txt" }, new byte[][] { "x".getBytes() });
        try {
            ZipUtil.unzip(evil, new File(tmp.getRoot(), "target").getPath());
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
