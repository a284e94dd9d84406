/*
 * Checks the rules the invoice jobs depend on, in three tests. The first saves titles through
 * InvoiceDao into a real xUtils database and reads back their order and default flag. The second
 * feeds FormValidator one accepted and one rejected value per field. The third runs both share
 * formats, encodeInvoice/decodeInvoice and buildPlainText/parsePlainText, on a personal and a
 * company title. In the expected name lists, a trailing star marks the title expected to be the
 * default.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendarel.chuixue.InvoiceApplication.db.InvoiceDao;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.FormValidator;
import com.zendarel.chuixue.InvoiceApplication.util.ShareDecoder;
import com.zendarel.chuixue.InvoiceApplication.util.ShareEncoder;

import java.util.Arrays;

import org.junit.Test;
import org.xutils.DbManager;
import org.xutils.x;

/** The rules the jobs rest on: default and order in the database, field formats, share formats. */
public class InvoiceRulesTest extends AppTestSupport {

    @Test
    public void saveInvoiceKeepsOneDefaultAndPutsANewDefaultFirst() throws Exception {
        // The database is also stored in the static MainActivity.db, so app code that reads that
        // field works on this same file. The file is named rules.db, apart from the app's own
        // database.
        DbManager db = MainActivity.db = x.getDb(new DbManager.DaoConfig().setDbName("rules.db"));
        // Neither title is flagged as default, yet the expected list shows the first one saved (甲)
        // as default and the second appended after it.
        InvoiceDao.saveInvoice(db, personal("甲", "", ""));
        InvoiceDao.saveInvoice(db, personal("乙", "", ""));
        assertEquals(Arrays.asList("甲*", "乙"), names(db.findAll(Invoice.class)));

        Invoice third = personal("丙", "", "");
        third.setIs_default(true);
        InvoiceDao.saveInvoice(db, third);
        // Saving 丙 as default moves it to the front and clears the flag on 甲, so exactly one
        // default remains.
        assertEquals(Arrays.asList("丙*", "甲", "乙"), names(db.findAll(Invoice.class)));

        // Swapping positions 0 and 2 exchanges 丙 and 乙, and the default flag moves with 丙 to the
        // end.
        InvoiceDao.swapInvoices(db, 0, 2);
        assertEquals(Arrays.asList("乙", "甲", "丙*"), names(db.findAll(Invoice.class)));
    }

    @Test
    public void formValidatorRules() {
        // Eleven digits starting with 1 pass; the same length starting with 2 fails.
        assertTrue(FormValidator.isPhoneNumber("13800000000"));
        assertFalse(FormValidator.isPhoneNumber("23800000000"));
        assertTrue(FormValidator.isEmail("zs@example.com"));
        assertFalse(FormValidator.isEmail("zs@example"));
        // An 18-character code passes; a 14-character prefix of the same form fails.
        assertTrue(FormValidator.isTaxNumber("91110000MA01ABCD2X"));
        assertFalse(FormValidator.isTaxNumber("91110000MA01AB"));
        // An all-digit account passes; one containing a dash fails.
        assertTrue(FormValidator.isBankAccount("6222020200012345678"));
        assertFalse(FormValidator.isBankAccount("6222-0202"));
    }

    @Test
    public void bothShareFormatsRoundTripPersonalAndCompanyTitles() {
        Invoice person = personal("张三", "13800000000", "zs@example.com");
        Invoice company = company("甲公司", "911100001234567890", "北京市海淀区", "13800000000", "工商银行", "62220200");
        for (Invoice invoice : Arrays.asList(person, company)) {
            assertSameTitle(invoice, ShareDecoder.decodeInvoice(ShareEncoder.encodeInvoice(invoice)), true);
            assertSameTitle(invoice, ShareDecoder.parsePlainText(ShareEncoder.buildPlainText(invoice)), false);
        }
        // With its first character cut off, the plain text no longer parses, and the decoder gives
        // null rather than a partial title.
        assertNull(ShareDecoder.parsePlainText(ShareEncoder.buildPlainText(person).substring(1)));
    }
}
