/*
 * Offers a back image, a link to MyJianYiActivity and a logout button. Logout starts LogoutThread
 * to notify the server, and without waiting for it resets the in-memory and stored login state,
 * disables push through PushAgent, returns result 200 and finishes.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class MyMoreActivity extends BaseActivity {

    private TextView mtv1, mtv2,mtv3;
    private Button bt;
    private ImageView miv;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_more);
        context = this;
        initfind();
        initData();
        initEvent();
    }
    @Override
    protected int getPageId() {
        page_id = 43;
        return page_id;
    }
    private void initfind(){
        miv = (ImageView) findViewById(R.id.moreback);
        mtv1 = (TextView)findViewById(R.id.gongsiinfo);
        mtv2 = (TextView)findViewById(R.id.jianyi);
        bt = (Button)findViewById(R.id.logout);

    }

    private void initData(){

    }

    private void initEvent(){
        View.OnClickListener lis = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.logout) {
                    // The thread runs on its own, and its outcome does not affect the local logout
                    // that follows.
                    new LogoutThread().start();
                    SharedPreferences.Editor editor = share.edit();
                    // The user id becomes "0" both in MyApplication and in SharedPreferences under
                    // userID, and the nickname is cleared; commit writes synchronously before the
                    // page finishes.
                    MyApplication.UserID = "0";
                    editor.putString("userID", MyApplication.UserID);
                    editor.putString("nickname", "");
                    editor.commit();
                    MyApplication.isLogin = false;
                    PushAgent.getInstance(MyMoreActivity.this).disable();	
                    // Result 200 tells the caller a logout happened; leaving by the back image
                    // sets no result.
                    setResult(200);
                    finish();
                } else if (v.getId() == R.id.jianyi) {

                    Intent intent = new Intent(context, MyJianYiActivity.class);

                    startActivity(intent);

                } else if (v.getId() == R.id.moreback) {
                    finish();
                }
            }
        };
        mtv2.setOnClickListener(lis);
        bt.setOnClickListener(lis);
        miv.setOnClickListener(lis);
    }

    /**
     * 注销
     */
    private class LogoutThread extends Thread {

        /**
         * Logs the response and reads its status, but the value is discarded; any exception,
         * including a response that is not JSON, is only printed.
         */
        public void run() {

            String ss = httpApi.logout();
            Log.v("Logout", ss);

            try {
                JSONObject obj = new JSONObject(ss);
                obj.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }
}
