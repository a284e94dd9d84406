/*
 * Static helpers over an xUtils DbManager for the Invoice table. saveInvoice clears any existing
 * default before storing a new default invoice. It then walks the new invoice toward index 0
 * through repeated swapInvoices calls, each of which exchanges the id values of two rows picked by
 * list index.
 */
package com.zendarel.chuixue.InvoiceApplication.db;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

public class InvoiceDao {

    public static void swapInvoices(DbManager db, int index1, int index2) {
        try {
            if (db.findAll(Invoice.class) == null) {
                return;
            }
            List<Invoice> list = db.findAll(Invoice.class);
            Invoice i1 = list.get(index1);
            Invoice i2 = list.get(index2);
            // Only the id fields are exchanged before both objects are updated. Both indices must
            // be valid list positions or get throws.
            int temp = i1.id;
            i1.id = i2.id;
            i2.id = temp;
            db.update(i1);
            db.update(i2);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    public static void saveInvoice(DbManager db, Invoice i) throws DbException {

        // A non-default invoice is still marked default when it is the only stored row, so the
        // first invoice saved becomes the default.
        if (!i.is_default()) {
            db.save(i);
            List<Invoice> list = db.findAll(Invoice.class);
            if (list.size() == 1) {
                list.get(0).setIs_default(true);
                db.update(list.get(0));
            }
        } else {
            List<Invoice> list = db.findAll(Invoice.class);
            if (list != null) {
                for (Invoice invoice : list) {
                    if (invoice.is_default()) {
                        invoice.setIs_default(false);
                        db.update(invoice);
                    }
                }
                db.save(i);
                // move the newly saved default invoice to the front by swapping ids
                for (int j = list.size(); j > 0; j--) {
                    swapInvoices(db, j, j - 1);
                }
            } else {
                db.save(i);
            }
        }
    }

}
