package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stores: the power database, preferences, the RMA file and its uploads. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void powerIsStoredByMacAndDateAndReplacedOnUpdate() {
        // readPowerData is given only a date, so the MAC it looks up must be set in this static
        // field first.
        MonitorActivity.deviceAddress = "AA:BB:CC:DD:EE:FF";
        DAOHelper dao = new DAOHelper(app);
        assertEquals(0, dao.readPowerData("2024/1/2").length());
        dao.insertIntList("AA:BB:CC:DD:EE:FF", "2024/1/2", Arrays.asList(1, 2, 3));
        // A second insert for the same MAC and date replaces [1,2,3] with [4,5]. The other MAC's
        // [9] never shows under this address.
        dao.insertIntList("AA:BB:CC:DD:EE:FF", "2024/1/2", Arrays.asList(4, 5));
        dao.insertIntList("11:22:33:44:55:66", "2024/1/2", Arrays.asList(9));
        assertEquals("[4,5]", dao.readPowerData("2024/1/2").toString());
        // With the sample address nothing is found until a row is stored under 24:84:09:80:16:00,
        // which the following read then returns.
        MonitorActivity.deviceAddress = SampleData.Sample_DEVICE_ADDRESS;
        assertEquals(0, dao.readPowerData("2024/1/2").length());
        dao.insertIntList("24:84:09:80:16:00", "2024/1/2", Collections.singletonList(7));
        assertEquals("[7]", dao.readPowerData("2024/1/2").toString());
    }

    @Test
    public void upgradingAnOlderDatabaseKeepsItsRows() {
        // Builds by hand a version-4 file whose testTable has only mac, date and val, so the next
        // DBHelper open must upgrade it.
        File path = app.getDatabasePath("test.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table testTable (mac text, date text, val text, primary key (mac, date))");
        old.execSQL("insert into testTable values (?, ?, ?)", new Object[]{"AA:BB:CC:DD:EE:FF", "2023/5/6", "{\"YESTERDAY_POWER\":[8,9]}"});
        old.setVersion(4);
        old.close();
        MonitorActivity.deviceAddress = "AA:BB:CC:DD:EE:FF";
        // The old row's YESTERDAY_POWER list is still read back after the upgrade.
        assertEquals("[8,9]", new DAOHelper(app).readPowerData("2023/5/6").toString());
        // The upgrade adds a pv column, and the existing row holds "" in it.
        Cursor cursor = new DBHelper(app).getReadableDatabase().rawQuery("select pv from testTable", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void aTableThatHasThePvColumnUpgradesAndANewOneHasIt() {
        // A fresh database already has pv; rawQuery on a missing column would throw.
        SQLiteDatabase fresh = new DBHelper(app).getReadableDatabase();
        fresh.rawQuery("select pv from testTable", null).close();
        fresh.close();
        File path = app.getDatabasePath("test.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Sets the version back to 4 so the next open upgrades a table that already has pv. The
        // read that follows shows this upgrade still succeeds.
        old.execSQL("insert into testTable (mac, date, val) values (?, ?, ?)", new Object[]{"AA:BB:CC:DD:EE:FF", "2023/5/7", "{\"YESTERDAY_POWER\":[3]}"});
        old.setVersion(4);
        old.close();
        MonitorActivity.deviceAddress = "AA:BB:CC:DD:EE:FF";
        assertEquals("[3]", new DAOHelper(app).readPowerData("2023/5/7").toString());
    }

    @Test
    public void settingsHaveTheirDefaultsCountsAndDigest() {
        // With nothing stored, the filter flag reads true and the snack bar flag false.
        assertTrue(SettingsAttributesManager.getEnable(app, SettingsAttributesManager.FILTER_ENABLE));
        assertFalse(SettingsAttributesManager.getEnableDefaultFalse(app, SettingsAttributesManager.SNACK_BAR_ENABLE));
        // The last connect time is -1 before any connection. Two setConnectOnceData calls give a
        // count of 2 and keep the later time, 5678.
        assertEquals(-1, SettingsAttributesManager.getLastConnectTime(app, "mac"));
        SettingsAttributesManager.setConnectOnceData(app, "mac", 1234);
        SettingsAttributesManager.setConnectOnceData(app, "mac", 5678);
        assertEquals(2, SettingsAttributesManager.getDeviceCount(app, "mac"));
        assertEquals(5678, SettingsAttributesManager.getLastConnectTime(app, "mac"));
        SettingsAttributesManager.setDeviceUri(app, "mac", "uri");
        // Clearing device URIs leaves "" for the MAC that had one.
        SettingsAttributesManager.clearDeviceUri(app);
        assertEquals("", SettingsAttributesManager.getDeviceUri(app, "mac"));
        // The digest is lowercase hex of the standard MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SettingsAttributesManager.getMD5ForString("abc"));
    }

    @Test
    public void aUserInfoWithoutCustomerNameIsRefusedAndTheStoredOneStays() {
        // With nothing stored, getUserInfo still returns an object whose customer name is null.
        assertEquals(null, UserInfoManager.getUserInfo(app).getCustomerName());
        // Gson builds a UserInfo with only customerName set, which is accepted. An empty UserInfo
        // is refused and leaves "Solar Farm" stored.
        assertTrue(UserInfoManager.setUserInfo(app, new Gson().fromJson("{\"customerName\":\"Solar Farm\"}", UserInfo.class)));
        assertFalse(UserInfoManager.setUserInfo(app, new UserInfo()));
        assertEquals("Solar Farm", UserInfoManager.getUserInfo(app).getCustomerName());
    }

    @Test
    public void theRmaFileIsReplacedOrAppendedAndShared() throws Exception {
        FileHelper files = new FileHelper(app);
        // The second write replaces "first"; the append adds "line" followed by CRLF.
        files.writeRMAFile("first");
        File file = files.writeRMAFile("12345678");
        files.appendRMAFile("line");
        assertEquals("12345678line\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The authority must match the app's FileProvider. The URI path maps the file to
        // files/rma.txt.
        Uri uri = FileProvider.getUriForFile(app, "com.hz.iriszhao.nxtool.fileprovider", file);
        assertEquals("content://com.hz.iriszhao.nxtool.fileprovider/files/rma.txt", uri.toString());
    }

    @Test
    public void ftpUploadsToALocalServerAndRefusesAWrongPassword() throws Exception {
        File root = Files.createTempDirectory("ftp").toFile();
        new File(root, "rma").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 0 lets the system pick a free port. It is read back after start through the
        // DefaultFtpServer listener.
        listener.setPort(0);
        listener.setServerAddress("127.0.0.1");
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("nx");
        user.setPassword("pw");
        user.setHomeDirectory(root.getAbsolutePath());
        // The user needs write permission in its home directory so the upload can create
        // rma/rma.txt.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
            File source = new FileHelper(app).writeRMAFile("report");
            FTPManager ftp = new FTPManager();
            // A wrong password makes ftpConnect return false. The client is disconnected before it
            // connects again.
            assertFalse(ftp.ftpConnect("127.0.0.1", port, "nx", "wrong"));
            ftp.ftpDisconnect();
            assertTrue(ftp.ftpConnect("127.0.0.1", port, "nx", "pw"));
            assertTrue(ftp.ftpChangeDir("rma"));
            // The upload is checked on disk: the server's rma/rma.txt must hold exactly the RMA
            // file's text.
            assertTrue(ftp.ftpUpload(source.getAbsolutePath(), "rma.txt", "rma"));
            assertTrue(ftp.ftpDisconnect());
            assertEquals("report", new String(Files.readAllBytes(new File(root, "rma/rma.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test
    public void multipartPostsTheFileWithItsName() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] body = new String[1];
        // The handler keeps the raw request body in body[0] and answers 200 with two lines of
        // text.
        server.createContext("/rma/getFile.php", exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            body[0] = received.toString("UTF-8");
            // finish() is expected to return the reply split into lines: "stored\nok" becomes
            // ["stored", "ok"].
            byte[] answer = "stored\nok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            File file = new FileHelper(app).writeRMAFile("99999999");
            MultipartUtility multipart = new MultipartUtility("http://127.0.0.1:" + server.getAddress().getPort() + "/rma/getFile.php", "UTF-8");
            multipart.addFilePart("profile", file, "SN_1.txt");
            List<String> response = multipart.finish();
            assertEquals(Arrays.asList("stored", "ok"), response);
            // The part header must carry the field name and the filename given, not the file's own
            // name on disk.
            assertTrue(body[0], body[0].contains("name=\"profile\"; filename=\"SN_1.txt\""));
            // The file's content sits between the part headers' blank line and the CRLF that ends
            // the part.
            assertTrue(body[0], body[0].contains("\r\n\r\n99999999\r\n"));
        } finally {
            server.stop(0);
        }
    }
}
