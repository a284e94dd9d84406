/*
 * A two-button confirmation dialog. Callers set a message and optional confirm and cancel
 * callbacks, then show it. onCreate inflates the layout, looks up the buttons and title, wires
 * clicks to the callbacks and copies the message into the title. The message is copied only in
 * onCreate, which runs once per instance, so calling setMessage after the first show leaves the
 * text unchanged. The listener fields are read at click time, so they may be set before or after
 * showing. Neither button dismisses the dialog; a callback must do that, and a click with no
 * callback does nothing.
 */
package com.zendarel.chuixue.InvoiceApplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendarel.chuixue.InvoiceApplication.R;

public class ConfirmDialog extends Dialog {

    private String message;
    private Button noButton, yesButton;
    private TextView titleView;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be set before initViews can find its views, and initViews
        // must run before binding or showMessage, which both use the fields it fills.
        setContentView(R.layout.dialog_delete);
        initViews();
        bindListeners();
        showMessage();
    }

    private void bindListeners() {

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null)
                    cancelListener.onCancel();
            }
        });
    }

    private void initViews() {
        noButton = (Button) this.findViewById(R.id.dia_no);
        yesButton = (Button) this.findViewById(R.id.dia_yes);
        titleView = (TextView) this.findViewById(R.id.dia_tv_title);
    }

    private void showMessage() {
        titleView.setText(message);
    }

    //外部设置的方法
    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }


    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    //定义取消按钮和确定按钮的接口
    public interface CancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
