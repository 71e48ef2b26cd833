package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;

public class PortalUtilJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// J32
	@Test
	public void pidFileAndCommands() throws Exception {
		String pid = ProcessUtil.writePidFile("port 1");
		File pidFile = new File(PathFinder.getPidsDir(false), pid);
		assertEquals("port 1", FileUtil.readFileAsString(pidFile.getPath()));
		assertTrue(ProcessUtil.deletePidFile());
		assertFalse(pidFile.exists());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pipe pipe = ProcessUtil.execProcess(tmp.getRoot().getPath(), "echo", new String[] {"piped"}, true, out);
		pipe.join(10000);
		assertEquals("piped", out.toString().trim());
		assertEquals(7, ProcessUtil.runIntCommand(new String[] {"echo", "7"}, -1));
		assertEquals(-1, ProcessUtil.runIntCommand(new String[] {"no-such-command-here"}, -1));
		for (int i = 0; i < 5; i++) {
			assertEquals("[hi]", ProcessUtil.runCommand("echo hi"));
		}
	}

	// J35
	@Test
	public void hostNamesAndPorts() throws Exception {
		assertTrue(IPUtil.areMachineNamesTheSame("host", "HOST.domain"));
		assertFalse(IPUtil.areMachineNamesTheSame("host1", "other"));
		assertTrue(IPUtil.isHostIdentical("localhost", IPUtil.getIPFromHost("localhost")));
		assertTrue(IPUtil.isValidHost("localhost"));

		List<Integer> ports = new ArrayList<Integer>(Arrays.asList(8080, 80, 443));
		IPUtil.sortPortNums(ports, true);
		assertEquals(Arrays.asList(80, 443, 8080), ports);
		IPUtil.sortPortNums(ports, false);
		assertEquals(Arrays.asList(8080, 443, 80), ports);

		int port;
		try (ServerSocket taken = new ServerSocket(0)) {
			port = taken.getLocalPort();
			assertFalse(IPUtil.isPortAvailable(port));
		}
		assertTrue(IPUtil.isPortAvailable(port));
	}

	// J39 (writing a document stops at a hidden attribute name)
	@Test
	public void xmlParseQueryAndWrite() throws Exception {
		Document doc = XMLUtil.createXMLDocumentFromString(
				"<root><item>a</item><item>b</item><props><k1>v1</k1><k2>v2</k2></props></root>");
		Element root = doc.getDocumentElement();
		assertEquals(Arrays.asList("a", "b"), XMLUtil.getTextContentOfChildElements(root, "item"));
		assertEquals(2, XMLUtil.getChildElements(root, "item").size());
		assertEquals("a", XMLUtil.getTextContentOfChildElement(root, "item", true));
		assertEquals(2.0, (Double) XMLUtil.runXPathQuery("count(//item)", doc, XPathConstants.NUMBER), 0.0);

		Element props = XMLUtil.getChildElement(root, "props", true);
		Map<String, String> map = XMLUtil.extractProperties(props.getChildNodes());
		assertEquals("v1", map.get("k1"));
		assertEquals("v2", map.get("k2"));

		XMLUtil.createChildElement(root, "added", "new");
		assertEquals("new", XMLUtil.getTextContentOfChildElement(root, "added", true));
	}

	// J40
	@Test
	public void zipAndUnzipAFolder() throws Exception {
		File src = tmp.newFolder("src");
		FileUtil.writeStringToFile(src + "/a.txt", "A", true);
		FileUtil.writeStringToFile(src + "/sub/b.txt", "B", true);
		String zip = tmp.getRoot() + "/out.zip";
		ZipUtil.zip(src.getPath(), zip);

		String dest = tmp.getRoot() + "/dest";
		ZipUtil.unzip(zip, dest);
		assertEquals("A", FileUtil.readFileAsString(dest + "/a.txt"));
		assertEquals("B", FileUtil.readFileAsString(dest + "/sub/b.txt"));

		String made = tmp.getRoot() + "/made.zip";
		ZipUtil.zip(made, new String[] {"q.txt"}, new byte[][] {"Q".getBytes("UTF-8")});
		try (InputStream in = new FileInputStream(made)) {
			ZipUtil.unzip(in, tmp.getRoot() + "/dest2");
		}
		assertEquals("Q", FileUtil.readFileAsString(tmp.getRoot() + "/dest2/q.txt"));
	}
}
