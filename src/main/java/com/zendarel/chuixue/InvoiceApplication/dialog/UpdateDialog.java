/*
 * An update prompt with update and cancel buttons and a message line. Callers set the message and
 * listeners before showing it. onCreate inflates dialog_update, looks up the views, binds the
 * clicks and writes the message once, so a later setMessage has no effect on a dialog already
 * created. Each click only calls the matching listener if one is set. Dismissing is left to the
 * listener, as both of UpdateManager's callbacks do.
 */
package com.zendarel.chuixue.InvoiceApplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendarel.chuixue.InvoiceApplication.R;

public class UpdateDialog extends Dialog {
    /**
     * Held until onCreate copies it into titleView; UpdateManager passes an empty string, so the
     * title shows blank.
     */
    private String message;
    private TextView titleView;
    private Button updateButton, cancelButton;
    private UpdateListener updateListener;
    private CancelListener cancelListener;
    public UpdateDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        initViews();
        bindListeners();
        showMessage();
    }

    private void bindListeners() {

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (updateListener != null) {
                    updateListener.onUpdate();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a cancel listener this button does nothing, and UpdateManager also makes
                // the dialog non-cancelable, so the listener is the only way to close it from
                // here.
                if (cancelListener != null)
                    cancelListener.onCancel();
            }
        });
    }
    private void initViews() {
        cancelButton = (Button) this.findViewById(R.id.id_dia_cancel);
        updateButton = (Button) this.findViewById(R.id.id_dia_update);
        titleView = (TextView) this.findViewById(R.id.id_dia_title);
    }

    private void showMessage() {
        titleView.setText(message);
    }

    //外部设置的方法
    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    //定义取消按钮和确定按钮的接口
    public interface CancelListener {
        void onCancel();
    }

    public interface UpdateListener {
        void onUpdate();
    }
}
