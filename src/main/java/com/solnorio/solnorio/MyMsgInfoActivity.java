/*
 * Shows one message's text and time, received from MyMessageActivity as the extras "msg" and
 * "time", the latter in seconds. Leaving by the back image or the back key always sets result 100,
 * which makes the list reload.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.tools.MyTools;

public class MyMsgInfoActivity extends BaseActivity {


    private ImageView miv;
    private TextView mtv1,mtv2;
    Context context;
    private String msg,time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg_info);
        context = this;
        initfind();
        initData();
    }
    private void initfind(){
        miv = (ImageView)findViewById(R.id.mesgback);
        mtv1 = (TextView)findViewById(R.id.msg);
        mtv2 = (TextView)findViewById(R.id.time);
    }
    private void initData(){
        Intent i = getIntent();
        msg = i.getStringExtra("msg");
        // The time arrives in seconds and is scaled to milliseconds for getDateToString, e.g.
        // 1500000000 becomes 1500000000000; a missing extra gives 0.
        time = MyTools.getDateToString(i.getLongExtra("time", 0l)*1000l);
        // The leading spaces indent the first line of the message text.
        mtv1.setText("        "+msg);
        mtv2.setText(time);
        miv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(100);
                finish();

            }
        });

    }
    @Override
    public void onBackPressed() {
        // The back key returns 100 instead of the default cancel result, so both exits trigger the
        // list's reload.
        setResult(100);
        finish();
    }

}
