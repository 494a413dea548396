/*
 * Builds and shows the plugin's modal dialogs: failure prompts with exit and retry or continue
 * buttons, an exit prompt with an optional link to a replacement version, a spinner shown while
 * data is erased, an app upgrade dialog and a signing error prompt. Each public method posts its
 * dialog-building Runnable to the main thread, through the Activity's runOnUiThread or a
 * main-Looper Handler, so callers may run on any thread. The Activity-based methods do nothing
 * when the context is not an Activity. Exit buttons kill the whole process for a main widget
 * (m_wgtType 0), or ask EMMAgent to finish the sub widget by its app id. The erase spinner lives
 * in a static field that showEraseDataDialog sets and dismissEraseDataDialog clears, so dismissing
 * only has an effect after the show Runnable has run.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleGradualProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.RollProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.StraightProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EmmDialog {
    /**
     * Holds the spinner created by showEraseDataDialog, and is null before any show or after a
     * dismiss. A second show call replaces the reference, so only the latest spinner can be
     * dismissed through this field.
     */
    private static ProgressDialog eraseDataDialog = null;

    /**
     * Network-error variant: it uses errorType 0 with a fixed network message, no startup handler
     * and no auto report, so its second button only closes the dialog.
     */
    public static void showMAMFail(final Context context, EMMWWidgetData wData) {
        showMAMFail(context, wData, 0, EUExUtil.getString("plugin_uexemm_network_error_msg"),
                null, false);
    }

    /**
     * EMM-error variant: it uses errorType 1, so the second button becomes Retry and reruns widget
     * startup with the given handler and isAutoReport flag.
     */
    public static void showMAMFail(final Context context, final String errMsg, final EUExEMM.EMMHandler handler,
                                   final EMMWWidgetData wData, final boolean isAutoReport) {
        showMAMFail(context, wData, 1, errMsg, handler, isAutoReport);
    }

    /**
     * 弹出错误提示框
     *
     * @param context
     * @param wData     MAM400,MAM401,当前Widget的信息
     * @param errorType Dialog的类型（0：网络错误，1：EMM错误）
     * @param errMsg    错误的信息
     * @param handler   待装载的widget的启动回调
     */
    private static void showMAMFail(final Context context, final EMMWWidgetData wData, final int errorType,
                                    final String errMsg,
                                    final EUExEMM.EMMHandler handler, final boolean isAutoReport) {
        // Non-Activity contexts are ignored silently, because runOnUiThread needs an Activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    String positiveBtnText;
                    // m_wgtType 0 marks the main widget, whose exit button quits the app; any
                    // other type only closes the sub app.
                    if (wData.m_wgtType == 0) {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                    } else {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_sub_app");
                    }
                    String negativeBtnText;
                    String title;
                    if (errorType == 0) {
                        negativeBtnText = EUExUtil.getString("plugin_uexemm_continue");
                        title = EUExUtil.getString("plugin_uexemm_network_error_title");
                    } else {
                        negativeBtnText = EUExUtil.getString("plugin_uexemm_retry");
                        title = EUExUtil.getString("plugin_uexemm_warning_title");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    final String showMsg;
                    // A null or empty errMsg falls back to the generic MAM failure text, and the
                    // chosen text is also what finishWidget receives.
                    if (TextUtils.isEmpty(errMsg)) {
                        showMsg = EUExUtil.getString("plugin_uexemm_mamfail_msg");
                    } else {
                        showMsg = errMsg;
                    }
                    // Not cancelable, so the back key cannot close it and the user has to pick one
                    // of the two buttons.
                    builder.setMessage(showMsg).setTitle(title).setCancelable(false)
                            .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    if (wData.m_wgtType == 0) {
                                        // Kills the current process outright, so nothing after
                                        // this line runs.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    } else {
                                        EMMAgent.getInstance().finishWidget(showMsg, wData.m_appId);
                                    }
                                }
                            }).setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // For network errors (type 0) the second button only dismisses and
                            // lets the app carry on; for EMM errors it reruns widgetStartup with
                            // the same widget data, handler and report flag.
                            if (1 == errorType) {
                                EMMAgent.getInstance().widgetStartup(context, wData, handler, isAutoReport);
                            }
                        }
                    }).show();
                }
            };
            // Runs at once if the caller is already on the UI thread, and is queued otherwise.
            activity.runOnUiThread(showDialog);
        }
    }

    public static void showExitAppDialog(final Context context, final EMMWWidgetData data,
                                         final String errorMsg) {
        // Passing an empty URL means the button that opens a replacement version is not added.
        showExitAppDialog(context, data, errorMsg, "");
    }

    public static void showExitAppDialog(final Context context, final EMMWWidgetData data,
                                         final String errorMsg, final String replceVerUrl) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    String positiveBtnText;
                    if (data.m_wgtType == 0) {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                    } else {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_sub_app");
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Unlike showMAMFail there is no title and no fallback text, so errorMsg is
                    // shown exactly as given.
                    builder.setMessage(errorMsg).setCancelable(false)
                            .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    if (data.m_wgtType == 0) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    } else {
                                        EMMAgent.getInstance().finishWidget(errorMsg, data.m_appId);
                                    }
                                }
                            });
                    // The negative button appears only when a replacement version URL is supplied.
                    if (!TextUtils.isEmpty(replceVerUrl)) {
                        builder.setNegativeButton(EUExUtil.getString("plugin_uexemm_goto_replce_ver"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(replceVerUrl) && context != null) {
                                            Intent intent = new Intent();
                                            // NEW_TASK opens the viewer for the URL in its own
                                            // task.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri contentUrl = Uri.parse(replceVerUrl);
                                            intent.setData(contentUrl);
                                            // If no app can handle the URL, the failure is only
                                            // logged and the dialog is still shown again.
                                            try {
                                                context.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                Log.i("activity", "ActivityNotFoundException");
                                            }
                                            // Clicking an AlertDialog button dismisses it, so the
                                            // builder shows a fresh copy and keeps the user on the
                                            // exit prompt after the URL is opened.
                                            builder.show();
                                        }
                                    }
                                });
                    }
                    builder.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    /**
     * Shows a non-cancelable spinner with the given text and stores it in eraseDataDialog so
     * dismissEraseDataDialog can close it. The field is set only once the posted Runnable runs on
     * the UI thread.
     */
    public static void showEraseDataDialog(final Context context, final String text) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    eraseDataDialog = new ProgressDialog(context);
                    eraseDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    eraseDataDialog.setCancelable(false);
                    eraseDataDialog.setMessage(text);
                    eraseDataDialog.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    /**
     * Does nothing when no spinner is stored or when it is no longer showing; in the second case
     * the reference stays set.
     */
    public static void dismissEraseDataDialog() {
        if (eraseDataDialog != null && eraseDataDialog.isShowing()) {
            eraseDataDialog.dismiss();
            eraseDataDialog = null;
        }
    }

    /**
     * Shows the upgrade dialog for a new app or a patch package. The right button (id 0) starts
     * the download and the left button (id 1) postpones the update, or exits when forceUpdate is
     * "true". Both click handlers share this dialog, the EMM thread and the status object.
     */
    public static void showNewAppDialog(final Context context, final EMMStartReportResVO emmStatus,
                                        final EMMThread thread, final EMMWWidgetData curWData) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Runnable showDialog = new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    String updateInfoMsg = emmStatus.updateHints;
                    // Null, empty or whitespace-only hints fall back to the default prompt.
                    if (updateInfoMsg == null || updateInfoMsg.trim().length() == 0) {
                        updateInfoMsg = EUExUtil.getString("plugin_uexemm_new_app_default_prompt");
                    }
                    String positiveBtnText = EUExUtil.getString("plugin_uexemm_update_now");
                    String negativeBtnText = EUExUtil.getString("plugin_uexemm_update_later");

                    // forceUpdate is compared with the exact string "true"; any other value, null
                    // included, keeps the update-later button.
                    if ("true".equals(emmStatus.forceUpdate)) {
                        negativeBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                    }
                    EMMUtils.AppInfo appInfo = EMMUtils.getAppInfo(context);
                    //const
                    final int LEFTBUTTONID = 1;//左边按钮Id
                    final int RIGHTBUTTONID = 0;//右边按钮Id
                    int progressStyle = EMMAgent.UPGRADE_PROGRESS_STYLE;
                    ProgressBarHandler handler = null;
                    // Picks the progress bar look from EMMAgent.UPGRADE_PROGRESS_STYLE: 0 is
                    // straight, 1 circle, 2 roll and 3 gradual circle. Any other value leaves
                    // handler null when it is passed to AppUpgradeDialog.
                    switch (progressStyle) {
                        case 0:
                            handler = new StraightProgressBarHandler();
                            break;
                        case 1:
                            handler = new CircleProgressBarHandler();
                            break;
                        case 2:
                            handler = new RollProgressBarHandler();
                            break;
                        case 3:
                            handler = new CircleGradualProgressBarHandler();
                            break;
                    }
                    AppUpgradeDialog dialog = new AppUpgradeDialog(context, handler);
                    dialog.setIcon(appInfo.appIcon);
                    dialog.setTitle(appInfo.appName);
                    dialog.setMsg(updateInfoMsg);
                    dialog.setRightButtonText(positiveBtnText);
                    dialog.setRightButtonOnClickListener(new NewAppButtonClick(RIGHTBUTTONID, context, curWData, emmStatus, thread, dialog));
                    dialog.setLeftButtonText(negativeBtnText);
                    dialog.setLeftButtonOnClickListener(new NewAppButtonClick(LEFTBUTTONID, context, curWData, emmStatus, thread, dialog));
                    dialog.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    public static void signatureError(final Context context) {
        // Unlike the other dialogs, this one posts through a main-Looper Handler, so it has no
        // Activity check. Its only button kills the process.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
                builder.setMessage(EUExUtil.getString("plugin_uexemm_app_sign_error_msg"));
                builder.setCancelable(false);
                builder.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                builder.create();
                builder.show();
            }
        });
    }

}
