/*
 * Base class for the Robolectric tests. It resets the statics that xUtils and MainActivity keep,
 * closes the database after each test, and offers helpers. The helpers build titles, open the main
 * list with saved rows, click and type into views, follow started activities, lay out the list,
 * and decode QR bitmaps. Work that background threads post to the main looper is reached through
 * idle and waitUntil, which tests call after actions that start such work.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zendarel.chuixue.InvoiceApplication.db.InvoiceDao;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xutils.x;

/**
 * Gives each test a fresh app, database and list state: xUtils and MainActivity keep theirs in
 * statics, which Robolectric does not reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The xUtils database and helpers take their application from this static, so each test
        // gets the current one.
        setStatic(x.Ext.class, "app", app);
        // With firstLaunch false, opening MainActivity makes no update request. Update tests set
        // it back to true when they need the startup check.
        setStatic(MainActivity.class, "firstLaunch", false);
        MainActivity.invoiceList.clear();
        // Mode 1 is the plain list mode that leaving manage mode returns to.
        MainActivity.currentMode = 1;
    }

    @After
    public void closeDatabase() throws Exception {
        // Closing and nulling the db lets the next test's MainActivity open a fresh database.
        if (MainActivity.db != null) {
            MainActivity.db.close();
        }
        MainActivity.db = null;
    }

    /** Opens the main list with storage permission, holding the given titles saved in order. */
    protected MainActivity openMain(Invoice... invoices) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (Invoice invoice : invoices) {
            InvoiceDao.saveInvoice(MainActivity.db, invoice);
        }
        // The titles are saved after setup, so pausing and resuming makes the list load them.
        controller.pause().resume();
        return controller.get();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The statics touched here may be private, so access is forced before writing.
        field.setAccessible(true);
        field.set(null, value);
    }

    static Invoice personal(String name, String phone, String email) {
        Invoice invoice = new Invoice();
        invoice.setStyle(1);
        invoice.setName(name);
        invoice.setPhone_number(phone);
        invoice.setEmail(email);
        return invoice;
    }

    static Invoice company(String name, String tax, String address, String phone, String bank, String account) {
        Invoice invoice = new Invoice();
        invoice.setStyle(2);
        invoice.setName(name);
        invoice.setInvoice_number(tax);
        invoice.setAddress(address);
        invoice.setPhone_number(phone);
        invoice.setBank(bank);
        invoice.setBank_account(account);
        return invoice;
    }

    static List<String> names(List<Invoice> invoices) {
        List<String> names = new ArrayList<>();
        for (Invoice invoice : invoices == null ? Collections.<Invoice>emptyList() : invoices) {
            // A trailing * marks the default title; for example, a default 甲 followed by 乙 gives
            // [甲*, 乙]. A null list gives an empty result.
            names.add(invoice.getName() + (invoice.is_default() ? "*" : ""));
        }
        return names;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 500 rounds of about 20 ms each, roughly ten seconds, and then
        // fails the test.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling afterwards runs what the click posted, such as a started activity or a toast.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the activity that `from` started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the same intent, so it sees the extras its caller put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows the list shows, laid out on a tall screen. */
    static List<View> rows(Activity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        idle();
        // A RecyclerView adds children only after measure and layout. The 2000-pixel height lets
        // every row in these tests be laid out, and rows off screen would not be returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Compares every field a share format carries; the plain-text one carries no e-mail. */
    static void assertSameTitle(Invoice expected, Invoice actual, boolean withEmail) {
        assertEquals(expected.getStyle(), actual.getStyle());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getPhone_number(), actual.getPhone_number());
        // Only the plain-text format drops the e-mail, so its decoded e-mail must be null.
        assertEquals(withEmail ? expected.getEmail() : null, actual.getEmail());
        assertEquals(expected.getInvoice_number(), actual.getInvoice_number());
        assertEquals(expected.getAddress(), actual.getAddress());
        assertEquals(expected.getBank(), actual.getBank());
        assertEquals(expected.getBank_account(), actual.getBank_account());
    }

    static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        // The UTF-8 hint lets Chinese names decode correctly from the QR bytes.
        return new QRCodeReader().decode(binary, Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
    }
}
