/*
 * Binds a list of Invoice records to a RecyclerView as cards, followed by one trailing row that
 * holds an add button. The static MainActivity.currentMode is read on each bind to choose which
 * controls a card shows. Mode 1 shows the default badge and the style text. Mode 2 shows the
 * set-default and delete controls and hides the add button. No click is handled here: each one
 * goes, with its row position, to the single listener registered through setOnItemClickListener.
 */
package com.zendarel.chuixue.InvoiceApplication.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendarel.chuixue.InvoiceApplication.MainActivity;
import com.zendarel.chuixue.InvoiceApplication.R;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so the two values must stay distinct.
     */
    private final int TYPE_INVOICE = 0;
    private final int TYPE_ADD = 1;

    private Context context;

    /**
     * Starts null and is dereferenced inside every click handler, so a listener must be registered
     * before the user taps a row.
     */
    private OnItemClickListener listener = null;

    /**
     * Held by reference, so positions 0 to size-1 map straight to this list's indices.
     */
    private List<Invoice> items;
    private LayoutInflater inflater;

    public InvoiceAdapter(Context context, List<Invoice> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 invoices, positions 0-2 are invoice cards and position 3, equal to items.size(),
        // is the add row.
        if (position < items.size()) {
            return TYPE_INVOICE;
        } else if (position == items.size()) {
            return TYPE_ADD;
        } else return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two handled.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_INVOICE:
                holder = new InvoiceHolder(inflater.inflate(R.layout.item_invoice, parent, false));
                break;
            case TYPE_ADD:
                holder = new ButtonHolder(inflater.inflate(R.layout.item_button, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the position, so it relies on the same position-to-type
        // mapping that was used when the holder was created.
        switch (getItemViewType(position)) {
            case TYPE_INVOICE:
                Invoice invoice = items.get(position);
                ((InvoiceHolder) holder).nameView.setText(invoice.getName());
                ((InvoiceHolder) holder).styleView.setText(invoice.getStyle() == 1 ? "个人" : "单位");
                // Each visibility is set on every bind because recycled holders keep what the last
                // bind left; the badge is hidden first and shown again only for the default
                // invoice. A mode other than 1 or 2 leaves the views unchanged.
                if (MainActivity.currentMode == 1) {
                    ((InvoiceHolder) holder).defaultBadge.setVisibility(View.GONE);
                    if (invoice.is_default()) {
                        ((InvoiceHolder) holder).defaultBadge.setVisibility(View.VISIBLE);
                    }

                    ((InvoiceHolder) holder).setDefaultLayout.setVisibility(View.GONE);
                    ((InvoiceHolder) holder).styleView.setVisibility(View.VISIBLE);
                    ((InvoiceHolder) holder).deleteBtn.setVisibility(View.GONE);
                } else if (MainActivity.currentMode == 2) {
                    // The else branch resets the tick, label and colour so a recycled card never
                    // keeps another invoice's default marking.
                    if (items.get(position).is_default()) {
                        ((InvoiceHolder) holder).setDefaultImg.setImageResource(R.drawable.ic_action_tick);
                        ((InvoiceHolder) holder).setDefaultBtn.setText("默认抬头");
                        ((InvoiceHolder) holder).setDefaultBtn.setTextColor(0xFF15C168);
                    } else {
                        ((InvoiceHolder) holder).setDefaultImg.setImageResource(R.drawable.ic_action_notick);
                        ((InvoiceHolder) holder).setDefaultBtn.setText("设为默认");
                        ((InvoiceHolder) holder).setDefaultBtn.setTextColor(Color.BLACK);
                    }
                    ((InvoiceHolder) holder).defaultBadge.setVisibility(View.GONE);
                    ((InvoiceHolder) holder).setDefaultLayout.setVisibility(View.VISIBLE);
                    ((InvoiceHolder) holder).styleView.setVisibility(View.GONE);
                    ((InvoiceHolder) holder).deleteBtn.setVisibility(View.VISIBLE);
                }

                ((InvoiceHolder) holder).card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the position captured when this row was bound.
                        listener.onItemClick(v, position);
                    }
                });
                ((InvoiceHolder) holder).deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete and set-default get their own callbacks, so the listener can tell
                        // them apart from a card tap at the same position.
                        listener.onDeleteClick(v, position);
                    }
                });
                ((InvoiceHolder) holder).setDefaultBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSetDefaultClick(v, position);
                    }
                });
                break;
            case TYPE_ADD:
                // In mode 2 the add button is hidden, so no add click can reach the listener in
                // that mode.
                if (MainActivity.currentMode == 1) {
                    ((ButtonHolder) holder).addButton.setVisibility(View.VISIBLE);
                } else if (MainActivity.currentMode == 2) {
                    ((ButtonHolder) holder).addButton.setVisibility(View.GONE);
                }
                ((ButtonHolder) holder).addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses onItemClick; the listener recognises the add row because its
                        // position equals items.size().
                        listener.onItemClick(v, position);
                    }
                });
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // one extra row for the "add" button
        return items.size() + 1;
    }

    class ButtonHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public ButtonHolder(View itemView) {
            super(itemView);
            addButton = (Button) itemView.findViewById(R.id.id_addInvoice);
        }
    }

    /**
     * Looks up every card view once when the card is inflated, so rebinding needs no findViewById
     * calls.
     */
    class InvoiceHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView;
        TextView styleView;
        TextView defaultBadge;
        LinearLayout setDefaultLayout;
        ImageView setDefaultImg;
        Button setDefaultBtn;
        Button deleteBtn;

        public InvoiceHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cardview);
            nameView = (TextView) itemView.findViewById(R.id.id_invoiceName);
            styleView = (TextView) itemView.findViewById(R.id.id_tv_invoiceStyle);
            defaultBadge = (TextView) itemView.findViewById(R.id.id_default);
            setDefaultLayout = (LinearLayout) itemView.findViewById(R.id.id_setDefaultLayout);
            setDefaultImg = (ImageView) itemView.findViewById(R.id.id_setDefaultImg);
            setDefaultBtn = (Button) itemView.findViewById(R.id.set_SetDefaultBtn);
            deleteBtn = (Button) itemView.findViewById(R.id.id_delete);
        }
    }

    /**
     * Callback contract for all row clicks. Each method receives the clicked view and the row
     * position bound at bind time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onSetDefaultClick(View view, int position);
        void onDeleteClick(View v, int position);
    }
}
