/*
 * Shows a privacy agreement dialog until the user accepts, then a floating button placed by
 * manifest meta-data. All state is static and shared, so init must run first with the host
 * Activity; later steps go through a Handler by message code: 0 reports acceptance and reads the
 * config, 1 builds and shows the float, 2 opens WebViewActivity. The answer is kept in
 * SharedPreferences, and pauseFloat and resumeFloat hide and restore a pending dialog across the
 * Activity lifecycle.
 */
package com.vellalia.floatutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vellalia.floatutil.util.DensityUtil;
import com.vellalia.floatutil.util.DrawableLoader;
import com.vellalia.floatutil.widget.FloatConfig;
import com.vellalia.floatutil.widget.FloatView;

public class FloatWindowManager {
    /**
     * True once showFloat has run, even if no view was built; createFloatView and showFloat do
     * nothing while it is set, and only hideFloat clears it.
     */
    static boolean shown;
    private static Activity activity;
    private static String location;
    private static FloatView floatView;
    private static FloatConfig floatConfig;
    //控制是否显示用户协议
    private static SharedPreferences prefs;
    /**
     * Editor on the "show" preferences file, whose key "show" holds 1 after acceptance and is
     * absent or 0 before.
     */
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Set when the dialog is dismissed without an answer, by pauseFloat or by the agreement link,
     * so resumeFloat knows to bring it back.
     */
    private static boolean needReshow;
    private static FloatCallback callback;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread needs a Looper and every message below is handled on it.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Acceptance, either just given or stored earlier: the callback hears it before
                // the config is read, and readConfig then queues message 1.
                case 0:
                    if(callback!=null){
                        callback.onAccepted();
                    }
                    readConfig(activity);
                    break;
                case 1:
                    showFloat(activity);
                    break;
                case 2:
                    //进入用户协议
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    activity.startActivity(intent);
                    break;
            }

        }
    };

    /**
     * Ignores its argument and reads meta-data through the activity stored by init. A missing
     * bundle or key leaves location as it was, null on first run, so no view gets created; message
     * 1 is sent even when the lookup fails.
     */
    public static void readConfig(Activity mActivity) {
        try {
            Bundle metaData =activity.getPackageManager().getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA).metaData;
            if(metaData!=null){
                location =metaData.getString("float_location");
            }
            System.out.println("mFloat_location..............."+location);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(1);
    }

    private static void showFloat(Activity mActivity) {
        createFloatView(mActivity);
        if(null!=floatView){
            if (!shown) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            floatView.show();
                        }
                    });
                }
            }
            shown=true;
    }

    /**
     * Clears shown, so the next showFloat builds a new FloatView instead of reshowing this one.
     */
    public static void hideFloat(Activity mActivity) {
        if(null!=floatView){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floatView.hide();
                }
            });
            }
        shown=false;
    }

    private static void createFloatView(Activity mActivity) {
        // An unknown location code leaves floatConfig as it was before, or makes no view if none was
        // set yet.
        if(shown){
            return;
        }
        int size=DensityUtil.dp2px(mActivity,50.0F);
        Drawable privacy= DrawableLoader.loadDrawable("privacy",mActivity);
        if("leftT".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.LEFT_TOP);
        }else if("leftB".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.LEFT_BOTTOM);
        } else if("leftC".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.LEFT_CENTER);
        } else if("rightT".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.RIGHT_TOP);
        } else if("rightB".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.RIGHT_BOTTOM);
        } else if("rightC".equals(location)){
            floatConfig = new FloatConfig(size,privacy, FloatConfig.FloatPosition.RIGHT_CENTER);
        }
        if(floatConfig==null){
            return;
        }
        floatConfig.setEnabled(false);
        floatView = new FloatView(mActivity, floatConfig);
        // The click listener is attached only when getState() returns 0; clicks send message 2.
        if (floatView.getState() == 0) {
            floatView.setListener(new FloatView.Listener(){
                @Override
                public void onClick() {
                    handler.sendEmptyMessage(2);
                }
            });
       }
    }

    /**
     * Stays non-null after pauseFloat or the agreement link dismiss it, so resumeFloat can show
     * the same dialog again; only the two buttons null it.
     */
    private static AlertDialog dialog = null;
    public static void init(Activity mActivity, FloatCallback mCallback) {
        activity=mActivity;
        callback=mCallback;
        prefs = activity.getSharedPreferences("show", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Any stored value other than 0 skips the dialog and goes straight to the accepted path.
        final int accepted =  prefs.getInt("show", 0);
        System.out.println("role................"+accepted);
        if (accepted == 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPrivacyDialog(mActivity);
                }
            });
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    //弹出用户协议
    @SuppressLint("NewApi")
    private static void showPrivacyDialog(Activity mActivity) {
        // show() runs before the window content is replaced so the dialog's own layout does not
        // overwrite it, and the views below can only be found after that.
        dialog = new AlertDialog.Builder(activity,ResourceUtil.getStyleId(activity, "dialog")).create();
        dialog.show();
        dialog.getWindow().setGravity(Gravity.CENTER);//显示在中间
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(ResourceUtil.getLayoutId(activity, "user_agreement"));
        dialog.setCanceledOnTouchOutside(false);
        // Back is consumed and outside touches do not cancel, so the dialog closes only through
        // its buttons, the agreement link or pauseFloat.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        Button btn_accept= dialog.findViewById(ResourceUtil.getIdId(activity, "btn_accept"));
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the answer is stored before message 0 starts
                // the float.
                prefsEditor.putInt("show", 1).commit();
                dialog.dismiss();
                dialog=null;
                handler.sendEmptyMessage(0);
            }
        });
        // Refusing stores nothing, so the dialog appears again on the next init.
        Button btn_refused= dialog.findViewById(ResourceUtil.getIdId(activity, "btn_refused"));
        btn_refused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null){
                    callback.onRefused();
                }
                dialog.dismiss();
                dialog=null;
            }
        });
        //文字处理
        TextView tvPrivacyTip = dialog.findViewById(ResourceUtil.getIdId(activity, "tv_privacy_tip"));
        // The link and colour cover characters 34 to 39 of the user_privacy_tip string, so that
        // string must be at least 40 characters long or setSpan throws.
        SpannableStringBuilder spannedText = new SpannableStringBuilder();
        //设置文本
        spannedText.append(mActivity.getString(ResourceUtil.getStringId(mActivity,"user_privacy_tip")));
        //设置部分文字点击事件
        spannedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                //跳转到用户协议界面
                Intent intent = new Intent(activity, WebViewActivity.class);
                mActivity.startActivity(intent);
                // The dialog is dismissed but kept, and needReshow makes resumeFloat show it again
                // when the user returns from the agreement page.
                dialog.dismiss();
                needReshow=true;
            }
        }, 34, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrivacyTip.setText(spannedText);
        //设置部分文字颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0000FF"));
        spannedText.setSpan(foregroundColorSpan, 34, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //配置给TextView
        tvPrivacyTip.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod lets the ClickableSpan receive touches; the text is set again after
        // the colour span was added.
        tvPrivacyTip.setText(spannedText);
    }

    /**
     * Acts only when needReshow is set and clears it first, so one pause restores the dialog once.
     * It reshows the kept dialog or, if none is kept and the stored answer is still 0, builds a
     * new one.
     */
    public static void resumeFloat(Activity mActivity) {
        if(!needReshow){
            return;
        }
        needReshow=false;
        if (dialog != null) {
            Log.e("qd", "ZfDialog 不为空");
            dialog.show();
        } else {
            int accepted =  prefs.getInt("show", 0);
            if (accepted== 0) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyDialog(mActivity);
                    }
                });
            }
        }
    }

    /**
     * Only a dialog still held is dismissed and flagged for resumeFloat; the float is left alone.
     */
    public static void pauseFloat(Activity mActivity) {
        if (dialog != null) {
            dialog.dismiss();
            needReshow=true;
        }
    }

}
