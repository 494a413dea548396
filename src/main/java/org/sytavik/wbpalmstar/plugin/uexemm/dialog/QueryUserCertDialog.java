/*
 * Shows a dialog with one text field and a button. Pressing the button hands the clicked view and
 * the typed check code to the listener.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 查询用户证书：输入证书校验码
 */
public class QueryUserCertDialog extends Dialog {

    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(View v, String chechCode);
    }

    private OnDialogButtonClickListener mListener;

    public QueryUserCertDialog(Context context, int themeId) {
        // The layout and view ids are looked up by name through EUExUtil at runtime, so a renamed
        // resource only fails when the dialog is built.
        super(context, themeId);
        setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
        final EditText checkCode = findViewById(EUExUtil.getResIdID("plugin_uexemm_query_user_cert_code"));
        findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is read at click time, so a listener set after construction is still
                // used. With no listener, clicks do nothing.
                if (mListener != null) {
                    mListener.onDialogButtonClick(v, checkCode.getText().toString());
                }
            }
        });
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        mListener = listener;
    }
}
