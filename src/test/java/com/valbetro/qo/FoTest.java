/*
 * Exercises the file-operation endpoint /foAck against the embedded web app, and FileBean called
 * directly in the test JVM. Test files go into a fotest folder under SysPara.baseRealParentPath.
 * Form fields are posted through a session-keeping client, and upload() builds the multipart body
 * by hand. Each test then checks the reply page or XML, the files on disk, and the file_id table,
 * which it reads back with QoServer.one. setUp must run first because it starts the server and
 * creates the folders that later calls write into. The tests share the same folder and seg.ini, so
 * ini() rewrites that file whenever a test needs a known starting text.
 */
package com.valbetro.qo;

import static com.valbetro.qo.QoServer.one;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.FileBean;

/** File operations through /qo/foAck (foAck2 -> FoDisplay -> FileSegmentService) and FileBean. */
public class FoTest {
	/**
	 * Set once in setUp and shared by every test; files are overwritten by name and are never
	 * removed.
	 */
	static File dir;
	/**
	 * Sent as _module_. Uploads are then expected under SysPara.attachPath + MODULE + "/", and
	 * their rows carry it in file_id.modu.
	 */
	static final String MODULE = "fotest";

	@BeforeClass
	public static void setUp() throws Exception {
		// start() builds the server only on its first call, so other test classes in the same JVM
		// reuse it.
		QoServer.start();
		dir = new File(SysPara.baseRealParentPath, "fotest");
		// mkdirs just returns false when the folder already exists, so a rerun does not fail here.
		dir.mkdirs();
		// The segment-edit test lists this folder to count backups, and File.list() gives null for
		// a missing folder.
		new File(SysPara.baseRealParentPath, "tmp").mkdirs(); // backups go to <parent>/tmp
	}

	/**
	 * Returns the absolute path because the actions receive it as _filename_ and open it on the
	 * server side.
	 */
	static String write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * fo_id and action travel in the query string, while the name/value pairs go as a urlencoded
	 * POST body.
	 */
	static String fo(QoServer.Client c, String query, String... nv) throws Exception {
		return c.post("/foAck?" + query, nv);
	}

	/** multipart/form-data: the fields (name, value ...) first, as a browser sends a form with its inputs above the file, then the file part. */
	static String upload(QoServer.Client c, String query, String filename, String content, String... nv) throws Exception {
		// A nanoTime suffix keeps the boundary from turning up inside the small test contents.
		String b = "----fotest" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The loop condition drops an unpaired trailing name.
		for (int i = 0; i + 1 < nv.length; i += 2)
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + nv[i] + "\"\r\n\r\n" + nv[i + 1] + "\r\n").getBytes("UTF-8"));
		// The file part is named file1. The CRLF after the content belongs to the next delimiter,
		// so the stored file is exactly the given text (the test expects "hello").
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n").getBytes("UTF-8"));
		out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		return c.send("/foAck?" + query, out.toByteArray(), "multipart/form-data; boundary=" + b);
	}

	/**
	 * Returns the first id_file in an XML reply; the assertion message carries the whole reply so
	 * a failure shows what came back.
	 */
	static String idFile(String xml) {
		Matcher m = Pattern.compile("<id_file>(\\d+)</id_file>").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	/**
	 * Two sections keyed line=1 and line=2 with a leading comment and CRLF endings; returns the
	 * path.
	 */
	static String ini() throws Exception {
		return write("seg.ini", "; phones\r\n[line=1]\r\nphone=100\r\nname=alice\r\n[line=2]\r\nphone=200\r\nname=bob\r\n");
	}

	// job 1
	@Test
	public void batchReadByFtype() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// The second row holds & and <b> so that the page must escape them.
		String txt = write("rows.txt", "alice,100,first\nbob,200,second & <b>\n");
		String page = fo(c, "fo_id=fo_text&action=batchRead", "_filename_", txt);
		assertEquals(200, c.status);
		// The three comma columns come back as name, phone and memo, and _oldstr_ carries the raw
		// line, escaped as well.
		assertTrue(page, page.contains("name=alice") && page.contains("phone=200") && page.contains("memo=second &amp; &lt;b&gt;</td>") && page.contains("_oldstr_=bob,200,second &amp; &lt;b&gt;</td>"));

		String path = write("seg.ini", "; phones\r\n[line=1]\r\nphone=100\r\nname=a & <b>\r\n[line=2]\r\nphone=200\r\nname=bob\r\n");
		page = fo(c, "fo_id=fo_ini&action=batchRead", "_filename_", path);
		// The leading comment comes back as _comment_0 and the section key as _indexId_.
		assertTrue(page, page.contains("_comment_0=; phones") && page.contains("_indexId_=line") && page.contains("name=bob") && page.contains("name=a &amp; &lt;b&gt;</td>"));

		page = fo(c, "fo_id=fo_ini_line&action=batchRead", "_filename_", path);
		// fo_ini_line shows one table row per segment, with cells in file order.
		assertTrue(page, page.contains("<td>line=1</td><td>_indexId_=line</td><td>phone=100</td><td>name=a &amp; &lt;b&gt;</td>"));
	}

	// job 2
	@Test
	public void segmentEditsRewriteTheIniFile() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String path = ini();
		// The backup count is taken before the first edit; afterwards there must be at least one
		// more entry in tmp.
		int baks = new File(SysPara.baseRealParentPath, "tmp").list().length;
		// Only phone of segment line=1 changes; segment line=2 must keep phone=200.
		fo(c, "fo_id=fo_ini&action=updateSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "1", "phone", "101");
		assertTrue(read(path), read(path).contains("phone=101") && read(path).contains("phone=200"));
		assertTrue(new File(SysPara.baseRealParentPath, "tmp").list().length > baks);

		fo(c, "fo_id=fo_ini&action=addSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "3", "phone", "300", "other", "x");
		// The assertion requires that the extra field "other" is not written into the new segment.
		assertTrue(read(path), read(path).contains("[line=3]") && read(path).contains("phone=300") && !read(path).contains("other"));

		fo(c, "fo_id=fo_ini&action=delFieldInSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "2", "_fieldToDel_", "name");
		assertFalse(read(path), read(path).contains("name=bob"));

		// Clearing keeps the [line=3] header but drops its fields.
		fo(c, "fo_id=fo_ini&action=clearAllFieldsInSegmentByIndexService", "_filename_", path, "_indexId_", "line", "line", "3");
		assertTrue(read(path), read(path).contains("[line=3]") && !read(path).contains("phone=300"));

		fo(c, "fo_id=fo_ini&action=delSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "2");
		assertFalse(read(path), read(path).contains("[line=2]"));
		// Deleting one segment leaves the others and the leading comment in place.
		assertTrue(read(path), read(path).contains("[line=1]") && read(path).contains("; phones"));

		Files.write(new File(path).toPath(), "[line=1]\r\nphone=100\r\nname=张三\r\n".getBytes("GB2312")); // an INI file is read and written as gb2312
		fo(c, "fo_id=fo_ini&action=updateSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "1", "phone", "101");
		// The non-ASCII name must survive both in the rendered page and in the bytes on disk
		// decoded as GB2312.
		assertTrue(fo(c, "fo_id=fo_ini&action=batchRead", "_filename_", path).contains("name=张三"));
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "GB2312").contains("name=张三"));

		// Starts again from a fresh file, since the steps above rewrote it.
		path = ini();
		fo(c, "fo_id=fo_ini_line&action=updateSegmentByIndexLine", "_filename_", path, "_indexId_", "line", "line", "2", "name", "bert");
		// The exact text shows that the rewrite puts a blank line before every section header and
		// keeps CRLF endings.
		assertEquals("; phones\r\n\r\n[line=1]\r\nphone=100\r\nname=alice\r\n\r\n[line=2]\r\nphone=200\r\nname=bert\r\n", read(path));
	}

	@Test
	public void segmentEditOfAMissingIndexGoesToTheErrorPage() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String path = ini();
		// Segment line=9 does not exist, so the request must land on the error page.
		String page = fo(c, "fo_id=fo_ini&action=delFieldInSegmentByIndex", "_filename_", path, "_indexId_", "line", "line", "9", "_fieldToDel_", "name");
		assertTrue(page, page.contains("No IndexId exists in segment!"));
		// The failed edit leaves the file untouched.
		assertTrue(read(path).contains("name=bob"));
	}

	// job 3
	@Test
	public void uploadFileSavesTheFileAndTheRow() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String page = upload(c, "fo_id=fo_file&action=uploadFile", "notes.txt", "hello", "_module_", MODULE, "_id_module_", "7", "memo", "m1");
		Matcher m = Pattern.compile("_id_file_=(\\d+)").matcher(page);
		assertTrue(page, m.find());
		String id = m.group(1);
		// The stored name is id + "." + original name, so uploads that share a name do not
		// overwrite each other; the next line checks that the bare name is not used.
		assertEquals("hello", read(SysPara.attachPath + MODULE + "/" + id + ".notes.txt"));
		assertFalse(new File(SysPara.attachPath + MODULE + "/notes.txt").exists());
		assertEquals("1", one("select count(*) from file_id where id_file=? and modu=? and id_module='7' and filename='notes.txt'", id, MODULE));

		// With ifAjax=true in the query, the answer is XML with rcode 0 and the new id.
		String xml = upload(c, "fo_id=fo_file&action=uploadFile&ifAjax=true", "b.txt", "bb", "_module_", MODULE, "_id_module_", "7");
		assertTrue(xml, xml.contains("<rcode>0</rcode>"));
		assertTrue(new File(SysPara.attachPath + MODULE + "/" + idFile(xml) + ".b.txt").exists());
	}

	@Test
	public void uploadFileRefusesAJspAndAMissingModule() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String xml = upload(c, "fo_id=fo_file&action=uploadFile&ifAjax=true", "x.jsp", "<% %>", "_module_", MODULE, "_id_module_", "7");
		assertTrue(xml, xml.contains("<rcode>-1</rcode>") && xml.contains("不合法的文件后缀!"));
		// The refused .jsp must not reach the module folder.
		assertFalse(new File(SysPara.attachPath + MODULE + "/x.jsp").exists());
		// ifAjax is taken in before the module is checked: the XML error answers
		xml = upload(c, "fo_id=fo_file&action=uploadFile&ifAjax=true", "y.txt", "y", "_id_module_", "7");
		assertTrue(xml, xml.contains("<rcode>-1</rcode>") && xml.contains("module或id_module设置不存在"));
	}

	@Test
	public void uploadOverMaxSizeIsRefusedByBothParsers() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// The body is 3000 bytes against a maxSize of 2048. Both upload parsers must report the
		// limit in kilobytes.
		String page = upload(c, "fo_id=fo_file&action=uploadFile&maxSize=2048", "big.txt", new String(new char[3000]).replace('\0', 'x'), "_module_", MODULE, "_id_module_", "7");
		assertTrue(page, page.contains("文件太大不得超过2k字节"));
		page = upload(c, "fo_id=fo_file&action=uploadFileSmart&maxSize=2048", "big.txt", new String(new char[3000]).replace('\0', 'x'), "_module_", MODULE, "_id_module_", "7");
		assertTrue(page, page.contains("文件太大不得超过2k字节"));
		assertFalse(new File(SysPara.attachPath + MODULE + "/big.txt").exists());
	}

	@Test
	public void usedateKeepsTheFileInADayFolderAndDeletesItThere() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// _usedate_ true stores the file under a yyyyMMdd folder of the current day.
		String id = idFile(upload(c, "fo_id=fo_file&action=uploadFile&ifAjax=true", "day.txt", "d", "_module_", MODULE, "_id_module_", "9", "_usedate_", "true"));
		String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		File f = new File(SysPara.attachPath + MODULE + "/" + day + "/" + id + ".day.txt");
		assertTrue(f.exists());
		// The delete request repeats _usedate_ true, as the upload did.
		fo(c, "fo_id=fo_file&action=delUploadFile", "_id_file_", id, "_module_", MODULE, "_usedate_", "true");
		assertFalse(f.exists());
	}

	// job 4
	@Test
	public void uploadFileSmart() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// Here ifAjax is sent as a form field rather than in the query, and the XML reply still
		// comes back.
		String xml = upload(c, "fo_id=fo_file&action=uploadFileSmart", "smart.txt", "smart", "_module_", MODULE, "_id_module_", "8", "ifAjax", "true");
		String id = idFile(xml);
		assertEquals("smart", read(SysPara.attachPath + MODULE + "/" + id + ".smart.txt"));
		assertEquals("1", one("select count(*) from file_id where id_file=? and id_module='8'", id));
		xml = upload(c, "fo_id=fo_file&action=uploadFileSmart", "s.exe", "x", "_module_", MODULE, "_id_module_", "8", "ifAjax", "true");
		// uploadFileSmart refuses .exe with its own message, which differs from uploadFile's
		// suffix error.
		assertTrue(xml, xml.contains("<rcode>-1</rcode>") && xml.contains("不合法的文件!"));
	}

	// job 5
	@Test
	public void delUploadFileRemovesFileAndRow() throws Exception {
		QoServer.Client c = new QoServer.Client();
		String id = idFile(upload(c, "fo_id=fo_file&action=uploadFile&ifAjax=true", "gone.txt", "g", "_module_", MODULE, "_id_module_", "9"));
		File f = new File(SysPara.attachPath + MODULE + "/" + id + ".gone.txt");
		assertTrue(f.exists());
		// The delete answers XML echoing the id; the next checks cover both the file and the row.
		String xml = fo(c, "fo_id=fo_file&action=delUploadFile", "_id_file_", id, "_module_", MODULE);
		assertTrue(xml, xml.contains("<rcode>0</rcode>") && xml.contains("<id_file>" + id + "</id_file>"));
		assertFalse(f.exists());
		assertEquals("0", one("select count(*) from file_id where id_file=?", id));
	}

	// job 6
	@Test
	public void addfile0AndDelfile0EditTheAttachmentColumn() throws Exception {
		QoServer.Client c = new QoServer.Client();
		// file0 holds a ";"-separated list of file ids, so adding 41 to "40" gives "40;41".
		String page = fo(c, "fo_id=fo_file&action=addfile0", "id_file", "41", "table", "fo_doc", "indexId", "1", "indexName", "id_doc", "file0", "40");
		assertTrue(page, page.contains("file0=40;41"));
		// Removing 40 from "40;41" leaves "41;" with a trailing separator, and that value is what
		// the fo_doc row with id_doc 1 must then hold.
		page = fo(c, "fo_id=fo_file&action=delfile0", "id_file", "40", "table", "fo_doc", "indexId", "1", "indexName", "id_doc", "file0", "40;41");
		assertTrue(page, page.contains("file0=41;"));
		assertEquals("1", one("select count(*) from fo_doc where id_doc='1' and file0='41;'"));
	}

	// job 7
	@Test
	public void fileBeanCallsForPages() throws Exception {
		// FileBean runs in the test JVM, not over HTTP; start() returns at once because setUp
		// already ran.
		QoServer.start();
		FileBean fb = new FileBean();
		// saveFilename returns the new id_file, and the getters below look the row up by it.
		String id = fb.saveFilename(MODULE, "70", "bean.txt", "10010101", "memo");
		assertEquals("bean.txt", fb.getFilename(id));
		assertEquals(MODULE, fb.getFilemodule(id));
		MyHashMap info = fb.getFileInfo(id);
		assertEquals("bean.txt", info.get2("filename"));
		assertEquals(id, fb.getFileid(MODULE, "70", "bean.txt"));
		assertTrue(fb.checkFilename(MODULE, "70", "bean.txt"));
		String id2 = fb.saveFilename(MODULE, "70", "bean.txt", "10010101", "again");
		assertFalse(fb.checkFilename(MODULE, "70", "bean.txt")); // the name twice in one module row
		fb.delFilename(id);
		fb.delFilename(id2);
		assertEquals("0", one("select count(*) from file_id where id_file in (?,?)", id, id2));
		// Once both rows are gone, the lookup by module, row and name gives null.
		assertNull(fb.getFileid(MODULE, "70", "bean.txt"));
	}
}
