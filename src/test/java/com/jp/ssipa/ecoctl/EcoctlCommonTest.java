/*
 * Checks that the debug log drops messages while ecoctl.log is missing from external storage, and
 * that once the file exists it appends each message as its own line after a time stamp.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class EcoctlCommonTest extends PhoneTest {
    @Test
    public void debugLogIsAppendedWithTheTimeOnlyWhenTheFileExists() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "ecoctl.log");
        ecoctlCommon.dgLog("not kept");
        assertFalse(log.exists());
        log.createNewFile();
        ecoctlCommon.dgLog("first");
        ecoctlCommon.dgLog("second");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The stamp is two-digit hours, minutes and seconds, then a space and three more digits,
        // and the lines appear in call order.
        assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d \\d{3} first\n\\d\\d:\\d\\d:\\d\\d \\d{3} second\n"));
    }
}
