package com.lenovo.leos.cloud.lcp.sync.modules.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** A message travels as a zip of its parts; a restored message already on the phone is skipped. */
@RunWith(RobolectricTestRunner.class)
public class MmsPackageTest {

    @Test
    public void partsPackedForUploadUnpackUnchangedOnRestore() throws Exception {
        stubphone.PhoneStandIns.useTestContext();
        MmsFileUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        byte[] text = "see you at 8".getBytes(StandardCharsets.UTF_8);
        byte[] image = new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
        MmsFileUtil.putTempFile("31", "text_0.txt", new ByteArrayInputStream(text));
        MmsFileUtil.putTempFile("31", "image_1.png", new ByteArrayInputStream(image));

        String zip = MmsFileUtil.zip("31", "31.zip");
        assertTrue(new File(zip).length() > 0);

        String restored = zip + "1";
        new ZipManager().releaseZipToFile(zip, restored);
        assertArrayEquals(text, Files.readAllBytes(new File(restored, "text_0.txt").toPath()));
        assertArrayEquals(image, Files.readAllBytes(new File(restored, "image_1.png").toPath()));
    }

    private static RequestMmsEntity mms(String address, int type, long date) {
        RequestMmsEntity e = new RequestMmsEntity();
        e.setAddress(address);
        e.setType(type);
        e.setDate(date);
        return e;
    }

    @Test
    public void messageOnThePhoneIsRecognisedByNumberBoxAndDate() {
        stubphone.PhoneStandIns.useTestContext();
        MmsDaoImpl dao = new MmsDaoImpl();
        RequestMmsEntity local = mms("+86 138-0000-0000", 1, 1700000000L);
        assertTrue(dao.exists(RuntimeEnvironment.getApplication(), mms("13800000000", 1, 1700000000L), Arrays.asList(local)));
        assertFalse(dao.exists(RuntimeEnvironment.getApplication(), mms("13800000000", 2, 1700000000L), Arrays.asList(local)));
        assertFalse(dao.exists(RuntimeEnvironment.getApplication(), mms("13800000000", 1, 1700000001L), Arrays.asList(local)));
    }

    @Test
    public void longTextPartIsRestoredWhole() throws Exception {
        stubphone.PhoneStandIns.register();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("line ").append(i).append('\n');
        }
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mms-long");
        folder.mkdirs();
        Files.write(new File(folder, "text%2Fplaintext_0.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        new MmsDaoImpl().createMms(RuntimeEnvironment.getApplication(), mms("13800000000", 1, 1700000000L), folder);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://mms/part"),
                new String[] { "text" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(text.toString(), c.getString(0));
        c.close();
    }

    /** A backup of more messages than one page holds (100) is written a page at a time; each page comes back. */
    @Test
    public void backupOfTwoPagesRestoresBoth() throws Exception {
        stubphone.PhoneStandIns.useTestContext();
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "MMS-1").getPath();
        MmsPackageFileWriter writer = new MmsPackageFileWriter("MMS-", "-tmp");
        for (int page = 0; page < 2; page++) {
            MmsBackupRequest request = new MmsBackupRequest("-1", "-1");
            request.addMms(mms("1380000000" + page, 1, 1700000000L + page));
            writer.writeToFile(request, page, 1700000000000L, 2, page == 1, path);
        }
        assertTrue(writer.convert2RealFile());
        List<RequestMmsEntity> read = new MmsPackageFileReader(path).readMmsList(RuntimeEnvironment.getApplication());
        assertEquals(2, read.size());
        assertEquals("13800000000", read.get(0).getAddress());
        assertEquals("13800000001", read.get(1).getAddress());
    }
}
