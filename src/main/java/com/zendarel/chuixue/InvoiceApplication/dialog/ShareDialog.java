/*
 * A dialog with share and save buttons whose clicks are forwarded to callbacks the caller
 * registers. onCreate inflates dialog_share, finds the two buttons and then binds their click
 * handlers. The handlers read the listener fields at click time, so the setters may be called
 * before or after the dialog is shown. A click with no listener set does nothing, and neither
 * click dismisses the dialog.
 */
package com.zendarel.chuixue.InvoiceApplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendarel.chuixue.InvoiceApplication.R;

public class ShareDialog extends Dialog {
    private Button shareButton, saveButton;
    private ShareListener shareListener;
    private SaveListener saveListener;

    public ShareDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        initViews();
        bindListeners();
    }

    private void bindListeners() {

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareListener != null) {
                    shareListener.onShare();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveListener != null) {
                    saveListener.onSave();
                }
            }
        });
    }

    private void initViews() {
        // These ids must exist in dialog_share, or findViewById returns null and bindListeners
        // fails when it sets the click handlers.
        shareButton = (Button) this.findViewById(R.id.dig_share);
        saveButton = (Button) this.findViewById(R.id.dig_save);
    }

    //定义分享按钮和保存按钮的接口
    public interface ShareListener {
        void onShare();
    }

    public interface SaveListener {
        void onSave();
    }

    //外部设置的方法

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }
}
