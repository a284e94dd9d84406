/*
 * Drives the QR code features across activities. On the details page, a long click on the code
 * opens a dialog. Save writes a PNG under MyApplication.storagePath, inserts it into MediaStore
 * and broadcasts a media scan. Share starts a chooser for result 2 and deletes the picture when
 * that result comes back. Scanning on AddInvoice opens ScanQrActivity, picks a picture through
 * ACTION_GET_CONTENT and, once the scan page finishes, hands its result back so the form fills in.
 * Results between activities are passed on by hand with receiveResult.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zendarel.chuixue.InvoiceApplication.application.MyApplication;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.ShareEncoder;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving, sharing and scanning the QR code of a title. */
public class QrCodeTest extends AppTestSupport {
    /**
     * Serves both as the one saved title and as the expected content of every QR code the details
     * page draws.
     */
    private static final Invoice PERSON = personal("张三", "13800000000", "zs@example.com");

    /** The details page of the one saved title, once its plain-text QR code shows. */
    private Details_Invoice openDetails() throws Exception {
        MainActivity main = openMain(PERSON);
        rows(main).get(0).findViewById(R.id.cardview).performClick();
        Details_Invoice details = follow(main, Details_Invoice.class);
        ImageView qr = (ImageView) details.findViewById(R.id.id_QRBItmap);
        // The code is drawn off the main thread, so the test waits for the drawable before the
        // long click opens the save/share dialog.
        waitUntil(() -> qr.getDrawable() != null);
        qr.performLongClick();
        return details;
    }

    private static File[] pictures() {
        // Only .png files count, so other files in the folder are ignored.
        return new File(MyApplication.storagePath).listFiles((dir, name) -> name.endsWith(".png"));
    }

    @Test
    public void saveWritesTheQrPictureAndAddsItToTheGallery() throws Exception {
        openDetails();
        ShadowDialog.getLatestDialog().findViewById(R.id.dig_save).performClick();
        // Takes the first picture, on the expectation that this save wrote the only one.
        File picture = pictures()[0];
        // Decoding the saved file and comparing it with buildPlainText shows the picture holds the
        // plain-text format, not the encodeInvoice one.
        assertEquals(ShareEncoder.buildPlainText(PERSON), decodeQr(BitmapFactory.decodeFile(picture.getPath())));
        // The picture is also inserted into the gallery's external images, and
        // ShadowFileImageDecoder lets that insert decode the file.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
        assertEquals("已保存至本地相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheQrPictureAndDeletesItWhenTheChooserReturns() throws Exception {
        Details_Invoice details = openDetails();
        ShadowDialog.getLatestDialog().findViewById(R.id.dig_share).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(details).getNextStartedActivityForResult();
        // Request code 2 is the one whose result tells the details page that the chooser has
        // returned.
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // A new task would cancel the chooser's result at once, deleting the picture too early.
        assertEquals(0, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The stream is a file URI, so its path is the picture's location on disk.
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(ShareEncoder.buildPlainText(PERSON), decodeQr(BitmapFactory.decodeFile(picture.getPath())));

        shadowOf(details).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // A result arriving on code 2 is enough to remove the shared picture.
        assertFalse(picture.exists());
    }

    /** A picture file of a QR code holding the text, or of nothing when the text is null. */
    private File picture(String text) throws Exception {
        // A null text gives a plain 300x300 bitmap with no code in it; otherwise CodeUtils draws
        // the code without a logo.
        Bitmap bitmap = text == null ? Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888) : CodeUtils.createImage(text, 300, 300, null);
        // The file lives in the app's cache directory; PNG is lossless, so the quality of 100 does
        // not change the pixels.
        File file = File.createTempFile("picked", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Scan, then the picture button, then the picked file (or a cancelled pick when null). */
    private static ScanQrActivity scan(AddInvoice add, File picked) {
        click(add, R.id.id_scanning);
        ScanQrActivity scan = follow(add, ScanQrActivity.class);
        click(scan, R.id.id_searchByPic);
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A cancelled pick sends no data intent, the same as when the user backs out of the
        // picker.
        shadowOf(scan).receiveResult(pick.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
        // The scan page finishes once it has a result, whether a decoded title or an error.
        // Robolectric does not deliver that result to the caller by itself, so it is forwarded to
        // AddInvoice here.
        if (scan.isFinishing()) {
            shadowOf(add).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        }
        return scan;
    }

    @Test
    public void scanningAPictureFillsTheFormFromEitherFormat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AddInvoice add = Robolectric.buildActivity(AddInvoice.class).setup().get();
        Invoice company = company("甲公司", "911100001234567890", "北京市海淀区", "13800000000", "工商银行", "62220200");
        // A company title in the encodeInvoice format switches the form to the company tab and
        // fills in every company field.
        assertTrue(scan(add, picture(ShareEncoder.encodeInvoice(company))).isFinishing());
        assertTrue(((RadioButton) add.findViewById(R.id.rb_company)).isChecked());
        assertEquals("甲公司", text(add, R.id.id_add_et_name));
        assertEquals("911100001234567890", text(add, R.id.id_add_et_invoicenum));
        assertEquals("北京市海淀区", text(add, R.id.id_add_et_address));
        assertEquals("工商银行", text(add, R.id.id_add_et_bank));
        assertEquals("62220200", text(add, R.id.id_add_et_banknum));

        // The plain-text format of a personal title switches back to the personal tab, and the
        // phone lands in id_add_et_phonenum2.
        scan(add, picture(ShareEncoder.buildPlainText(PERSON)));
        assertTrue(((RadioButton) add.findViewById(R.id.rb_personal)).isChecked());
        assertEquals("张三", text(add, R.id.id_add_et_name));
        assertEquals("13800000000", text(add, R.id.id_add_et_phonenum2));
    }

    @Test
    public void aPictureWithoutAnInvoiceCodeLeavesTheFormAsItWas() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AddInvoice add = Robolectric.buildActivity(AddInvoice.class).setup().get();
        type(add, R.id.id_add_et_name, "乙公司");
        // A null text gives a picture with no code, and "hello" gives a code in neither format.
        // Both cases must show the same error toast and keep the typed name.
        for (String text : new String[] {null, "hello"}) {
            // Reset so the toast checked belongs to this round, not the previous one.
            ShadowToast.reset();
            assertTrue(scan(add, picture(text)).isFinishing());
            assertEquals("二维码格式错误，请选择正确的二维码", ShadowToast.getTextOfLatestToast());
            assertEquals("乙公司", text(add, R.id.id_add_et_name));
        }
        // A cancelled pick leaves the scan page open.
        assertFalse(scan(add, null).isFinishing());
    }

    @Test
    public void theScanPageShowsTheCameraStandIn() {
        ScanQrActivity scan = Robolectric.buildActivity(ScanQrActivity.class).setup().get();
        Fragment capture = scan.getSupportFragmentManager().findFragmentById(R.id.id_scanwindow);
        assertTrue(capture instanceof CaptureFragment);
        // The capture fragment's view sits directly inside the scan window container it was added
        // to.
        assertSame(scan.findViewById(R.id.id_scanwindow), capture.getView().getParent());
    }
}
