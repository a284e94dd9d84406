/*
 * Exercises the title jobs end to end through the screens: list, add, details, edit, manage, set
 * default, delete and drag. Each test opens MainActivity on a fresh database, acts on its rows,
 * and checks both the rows shown and the stored order. The stored order is read by findAll in id
 * order, with * on the default title. Several checks show that set-default changes only the flag,
 * and the default moves to the top when manage mode ends with the done button.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zendarel.chuixue.InvoiceApplication.db.InvoiceDao;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.ShareDecoder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list, add, details, edit and manage jobs, driven through the screens. */
public class InvoiceJobsTest extends AppTestSupport {
    /**
     * Returns the stored titles in id order, which is the order the list shows.
     */
    private static List<String> saved() throws Exception {
        return names(MainActivity.db.findAll(Invoice.class));
    }

    @Test
    public void listShowsSavedTitlesInOrderWithTheAddRowLast() throws Exception {
        MainActivity main = openMain();
        // An empty list still shows one row, the add row.
        assertEquals(1, rows(main).size());
        assertNotNull(rows(main).get(0).findViewById(R.id.id_addInvoice));

        InvoiceDao.saveInvoice(MainActivity.db, personal("张三", "", ""));
        InvoiceDao.saveInvoice(MainActivity.db, company("甲公司", "", "", "", "", ""));
        // Titles saved straight through InvoiceDao appear only after the list reloads on resume.
        controller.pause().resume();
        List<View> rows = rows(main);
        assertEquals(3, rows.size());
        assertEquals("张三", text(rows.get(0), R.id.id_invoiceName));
        assertEquals("个人", text(rows.get(0), R.id.id_tv_invoiceStyle));
        // The first title saved becomes the default, so only its row shows the default mark.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.id_default).getVisibility());
        assertEquals("甲公司", text(rows.get(1), R.id.id_invoiceName));
        assertEquals("单位", text(rows.get(1), R.id.id_tv_invoiceStyle));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.id_default).getVisibility());
        assertNotNull(rows.get(2).findViewById(R.id.id_addInvoice));
    }

    @Test
    public void addSavesACompanyTitleThenADefaultPersonalOneOnTop() throws Exception {
        MainActivity main = openMain();
        rows(main).get(0).findViewById(R.id.id_addInvoice).performClick();
        AddInvoice add = follow(main, AddInvoice.class);
        // Spaces typed into the name, tax number and bank account are removed before saving, as
        // the stored values below show.
        type(add, R.id.id_add_et_name, "甲 公司");
        type(add, R.id.id_add_et_invoicenum, "91110000 1234567890");
        type(add, R.id.id_add_et_address, "北京");
        type(add, R.id.id_add_et_phonenum, "13800000000");
        type(add, R.id.id_add_et_bank, "工商银行");
        type(add, R.id.id_add_et_banknum, "6222 0200");
        click(add, R.id.id_save);
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("甲公司*"), saved());
        Invoice saved = MainActivity.db.findAll(Invoice.class).get(0);
        assertEquals("911100001234567890", saved.getInvoice_number());
        assertEquals("62220200", saved.getBank_account());

        controller.pause().resume();
        // With one title saved, the add row is now at index 1.
        rows(main).get(1).findViewById(R.id.id_addInvoice).performClick();
        add = follow(main, AddInvoice.class);
        click(add, R.id.rb_personal);
        assertEquals(View.VISIBLE, add.findViewById(R.id.id_table_personal).getVisibility());
        type(add, R.id.id_add_et_name, "张三");
        type(add, R.id.id_add_et_phonenum2, "13900000000");
        type(add, R.id.id_add_et_email, "zs@example.com");
        ((SwitchButton) add.findViewById(R.id.id_add_switchBtn)).setChecked(true);
        click(add, R.id.id_save);
        assertEquals(Arrays.asList("张三*", "甲公司"), saved());
        controller.pause().resume();
        assertEquals("张三", text(rows(main).get(0), R.id.id_invoiceName));
    }

    @Test
    public void addRefusesAnEmptyNameAndBadFieldsWithTheirToasts() throws Exception {
        openMain();
        AddInvoice add = Robolectric.buildActivity(AddInvoice.class).setup().get();
        click(add, R.id.id_save);
        assertEquals("请填写抬头名称", ShadowToast.getTextOfLatestToast());
        type(add, R.id.id_add_et_name, "甲公司");
        // Each bad value is refused with its toast and then cleared, so every later check fails
        // only on its own field.
        assertRefused(add, R.id.id_add_et_invoicenum, "12345", "税号为15到20位的数字和字母");
        assertRefused(add, R.id.id_add_et_phonenum, "1380000", "请填写正确手机号码");
        // The bank account accepts digits only, so the dash is rejected.
        assertRefused(add, R.id.id_add_et_banknum, "6222-0200", "请填写正确银行账号");
        // The personal tab uses its own phone field, phonenum2, and the e-mail field.
        click(add, R.id.rb_personal);
        assertRefused(add, R.id.id_add_et_phonenum2, "23800000000", "请填写正确手机号码");
        assertRefused(add, R.id.id_add_et_email, "zs@example", "请填写正确邮箱地址");
        assertFalse(add.isFinishing());
        // No refused save may leave a row or close the form.
        assertEquals(Collections.emptyList(), saved());
    }

    private static void assertRefused(Activity form, int field, String value, String toast) {
        type(form, field, value);
        click(form, R.id.id_save);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        type(form, field, "");
    }

    @Test
    public void detailsShowTheTitleWithAQrCodeInEitherFormat() throws Exception {
        Invoice company = company("甲公司", "911100001234567890", "北京市海淀区", "13800000000", "工商银行", "62220200");
        MainActivity main = openMain(company);
        // Threads alive before the details page opens are recorded, so the ones it starts can be
        // found later.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        rows(main).get(0).findViewById(R.id.cardview).performClick();
        Details_Invoice details = follow(main, Details_Invoice.class);
        assertEquals("甲公司", text(details, R.id.id_de_name));
        assertEquals("单位", text(details, R.id.id_de_invoiceStyle));
        assertEquals("911100001234567890", text(details, R.id.id_de_invoicenum));
        assertEquals("62220200", text(details, R.id.id_de_bankAccount));
        // A company title hides the personal tab.
        assertEquals(View.GONE, details.findViewById(R.id.id_de_PersonTAB).getVisibility());

        ImageView qr = (ImageView) details.findViewById(R.id.id_QRBItmap);
        waitUntil(() -> qr.getDrawable() != null);
        // The page first shows the plain-text code, which carries no e-mail.
        assertSameTitle(company, ShareDecoder.parsePlainText(decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap())), false);

        Drawable plain = qr.getDrawable();
        click(details, R.id.rb_XingGu);
        // Switching format draws a new bitmap, so this waits for a different drawable.
        waitUntil(() -> qr.getDrawable() != plain);
        assertSameTitle(company, ShareDecoder.decodeInvoice(decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap())), true);

        // The hint alternates between two texts, and both must appear.
        waitUntil(() -> text(details, R.id.tv_de_notify).equals("长按二维码，分享抬头信息"));
        waitUntil(() -> text(details, R.id.tv_de_notify).equals("商家扫描二维码，快速获取抬头信息"));

        // Leaving the page ends the thread that flips its hint.
        List<Thread> started = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A started thread is recognised by a stack that runs through Details_Invoice code.
            if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains(Details_Invoice.class.getName())) {
                started.add(thread.getKey());
            }
        }
        assertFalse(started.isEmpty());
        click(details, R.id.id_de_back);
        for (Thread thread : started) {
            // Each thread gets up to seven seconds to notice that the page closed.
            thread.join(7000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void editSavesTheChangeAndDetailsShowItOnReturn() throws Exception {
        MainActivity main = openMain(personal("张三", "13800000000", "zs@example.com"));
        rows(main).get(0).findViewById(R.id.cardview).performClick();
        Details_Invoice details = follow(main, Details_Invoice.class);
        click(details, R.id.id_de_edit);
        Edit_InvoiceHead edit = follow(details, Edit_InvoiceHead.class);
        assertEquals("张三", text(edit, R.id.id_ed_et_name));
        assertEquals("13800000000", text(edit, R.id.id_ed_phoneNum2));
        assertEquals("zs@example.com", text(edit, R.id.id_ed_email));
        assertEquals(View.GONE, edit.findViewById(R.id.ed_companyTAB).getVisibility());

        // An e-mail with nothing after @ is refused, and the edit screen stays open.
        type(edit, R.id.id_ed_email, "ls@");
        click(edit, R.id.id_btn_save);
        assertEquals("请填写正确邮箱地址", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.id_ed_et_name, "李 四");
        type(edit, R.id.id_ed_email, "ls@example.com");
        click(edit, R.id.id_btn_save);
        assertTrue(edit.isFinishing());
        Invoice saved = MainActivity.db.findAll(Invoice.class).get(0);
        // The edit screen also strips spaces from the name.
        assertEquals("李四", saved.getName());
        assertEquals("ls@example.com", saved.getEmail());

        // Even with a cancelled result, the details page reloads the title from the database and
        // shows the edit.
        shadowOf(details).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("李四", text(details, R.id.id_de_name));
        assertEquals("ls@example.com", text(details, R.id.id_de_email));
    }

    @Test
    public void manageSetsTheDefaultAndDoneMovesItToTheTop() throws Exception {
        MainActivity main = openMain(personal("甲", "", ""), personal("乙", "", ""), personal("丙", "", ""));
        click(main, R.id.id_manage);
        // In manage mode the button shows 完成, and the style label gives way to the delete button.
        assertEquals("完成", text(main, R.id.id_manage));
        List<View> rows = rows(main);
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.id_tv_invoiceStyle).getVisibility());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.id_delete).getVisibility());
        // The default row's button reads 默认抬头, and the others read 设为默认.
        assertEquals("默认抬头", text(rows.get(0), R.id.set_SetDefaultBtn));
        assertEquals("设为默认", text(rows.get(2), R.id.set_SetDefaultBtn));

        rows.get(2).findViewById(R.id.set_SetDefaultBtn).performClick();
        // Setting a default only changes the flags; the order stays the same until manage mode
        // ends.
        assertEquals(Arrays.asList("甲", "乙", "丙*"), saved());
        assertEquals("默认抬头", text(rows(main).get(2), R.id.set_SetDefaultBtn));

        click(main, R.id.id_manage);
        assertEquals("管理", text(main, R.id.id_manage));
        assertEquals(1, MainActivity.currentMode);
        // Ending manage mode moves the default to the top, here from [甲, 乙, 丙*] to [丙*, 甲, 乙].
        assertEquals(Arrays.asList("丙*", "甲", "乙"), saved());
        assertEquals("丙", text(rows(main).get(0), R.id.id_invoiceName));

        // A row dragged past the new default before 完成 still leaves the default on top.
        click(main, R.id.id_manage);
        // The order is [丙, 甲, 乙], so row 2 is 乙. The drag then swaps 甲 and 乙, which leaves [丙, 乙*,
        // 甲].
        rows(main).get(2).findViewById(R.id.set_SetDefaultBtn).performClick();
        drag(main, 1, 2);
        assertEquals(Arrays.asList("丙", "乙*", "甲"), saved());
        click(main, R.id.id_manage);
        assertEquals(Arrays.asList("乙*", "丙", "甲"), saved());
    }

    @Test
    public void deleteAsksFirstAndLeavesTheLastTitleAsDefault() throws Exception {
        MainActivity main = openMain(personal("甲", "", ""), personal("乙", "", ""));
        click(main, R.id.id_manage);
        rows(main).get(0).findViewById(R.id.id_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否删除该抬头", text(dialog.getWindow().getDecorView(), R.id.dia_tv_title));
        dialog.findViewById(R.id.dia_no).performClick();
        assertFalse(dialog.isShowing());
        // Answering no closes the dialog and keeps both titles.
        assertEquals(Arrays.asList("甲*", "乙"), saved());

        rows(main).get(0).findViewById(R.id.id_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_yes).performClick();
        // Deleting the default 甲 makes 乙, the only title left, the default. The list then shows
        // that row plus the add row.
        assertEquals(Arrays.asList("乙*"), saved());
        assertEquals(2, rows(main).size());

        // In manage mode, back leaves manage mode instead of closing the list.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("管理", text(main, R.id.id_manage));
        assertEquals(1, MainActivity.currentMode);
        assertFalse(main.isFinishing());

        // A row deleted above the new default before 完成 still leaves the default on top.
        InvoiceDao.saveInvoice(MainActivity.db, personal("丙", "", ""));
        InvoiceDao.saveInvoice(MainActivity.db, personal("丁", "", ""));
        controller.pause().resume();
        click(main, R.id.id_manage);
        // The stored order is [乙*, 丙, 丁], so row 2 is 丁. Deleting row 1 (丙) before 完成 must still
        // leave 丁 on top with the default mark.
        rows(main).get(2).findViewById(R.id.set_SetDefaultBtn).performClick();
        rows(main).get(1).findViewById(R.id.id_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_yes).performClick();
        click(main, R.id.id_manage);
        assertEquals(Arrays.asList("丁*", "乙"), saved());
    }

    @Test
    public void longPressDragsARowButNeverOntoTheFirstRow() throws Exception {
        MainActivity main = openMain(personal("甲", "", ""), personal("乙", "", ""), personal("丙", "", ""));
        click(main, R.id.id_manage);
        drag(main, 1, 2);
        // The drag swaps the stored rows and the in-memory invoiceList together.
        assertEquals(Arrays.asList("甲*", "丙", "乙"), saved());
        assertEquals(Arrays.asList("甲*", "丙", "乙"), names(MainActivity.invoiceList));
        // Row 0 can be neither dragged onto nor dragged away, so both moves leave the order
        // unchanged.
        drag(main, 2, 0);
        drag(main, 0, 1);
        assertEquals(Arrays.asList("甲*", "丙", "乙"), saved());
    }

    /** Long-presses row `from`, then moves the finger a little past row `to` and lifts it. */
    private static void drag(MainActivity main, int from, int to) {
        List<View> rows = rows(main);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        View row = rows.get(from);
        // The drag starts at the centre of the source row.
        float x = row.getWidth() / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        // The finger moves by the gap between the two row tops, plus a quarter row in the
        // direction of travel. For rows 100 px tall, dragging row 1 to row 2 goes from y 150 to
        // 150 + 100 + 25 = 275.
        float target = y + rows.get(to).getTop() - row.getTop() + Math.signum(to - from) * row.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for a second of looper time triggers the long press that starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 2; i++) {
            // Two move events are sent so that the drag helper registers the move past the target
            // row.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, target, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));
        // Idling after the lift lets the drop finish its reorder and save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
