/*
 * Fetches the user's messages through httpApi on a background task, parses the JSON array into
 * MyMesg objects held in list, and draws them through MyBaseAdapter, which shows a single
 * placeholder row while list is empty. Tapping a row stores its message_id in msgid, asks the
 * server to mark it read and opens MyMsgInfoActivity. A long press stores msgid and offers a
 * delete dialog. A successful mark-read, a successful delete, and a return from the detail with
 * result 100 each re-run GetMyMesgAsyn, which clears and refills list and then notifies the
 * adapter.
 */
package com.solnorio.solnorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.entity.MyBody;
import com.solnorio.entity.MyMesg;
import com.solnorio.tools.MyTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageActivity extends BaseActivity {

    /**
     * Filled only in GetMyMesgAsyn.onPostExecute on the UI thread; the adapter and both click
     * handlers index into it, so it must match the rows the ListView shows.
     */
    private List<MyMesg> list = new ArrayList<MyMesg>();
    private ImageView mIv;
    private ListView mLv;
    MyBaseAdapter adp;
    Context context;
    Gson gson = new Gson();
    /**
     * Holds the last parsed response envelope; the fetch, mark-read and delete tasks all overwrite
     * it.
     */
    private MyBody body;
    /**
     * Holds the item being built in the parse loop; getView uses its own local variable of the
     * same name.
     */
    private MyMesg msg;
    private TextView havemsg;
    /**
     * Set by a tap or long press and read by setMsgReadAsyn and DelMesgAsyn when their background
     * step runs, not when they are created, so a later selection replaces the id a pending task
     * sends.
     */
    private String msgid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymessage);
        context = this;
        // initfind must run first, because initData sets the adapter on mLv and initEvent attaches
        // listeners to mIv and mLv.
        initfind();
        initData();
        initEvent();
    }

    @Override
    protected int getPageId() {
        // Sets the inherited page_id as well as returning it.
        page_id = 34;
        return page_id;
    }

    private void initfind() {
        mIv = (ImageView) findViewById(R.id.mesgback);
        mLv = (ListView) findViewById(R.id.mesglist);
        havemsg = (TextView) findViewById(R.id.havemsg);
    }

    private void initData() {

        // The task starts before adp is assigned, but onPostExecute runs on the main thread after
        // onCreate returns, so adp exists by the time it calls notifyDataSetChanged.
        GetMyMesgAsyn task = new GetMyMesgAsyn();
        task.execute();

        adp = new MyBaseAdapter();
        mLv.setAdapter(adp);

    }

    private void initEvent() {

        View.OnClickListener lis = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.mesgback) {
                    finish();
                }
            }
        };

        mIv.setOnClickListener(lis);

        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With no messages the ListView still has one placeholder row at position 0, so
                // without this check a tap on it would call list.get(0) on an empty list.
                if (list.size() != 0) {
                    msgid = list.get(position).message_id;
                    // Marking read runs alongside opening the detail; on success it refetches the
                    // list so the row's icon switches to the read image.
                    setMsgReadAsyn task = new setMsgReadAsyn();
                    task.execute();
                    Intent intent = new Intent(context, MyMsgInfoActivity.class);
                    intent.putExtra("msg", list.get(position).message);
                    // created is in milliseconds, as the rows show it; the detail takes seconds.
                    intent.putExtra("time", list.get(position).created / 1000l);
                    // MyMsgInfoActivity always returns result code 100, which onActivityResult
                    // turns into a reload.
                    startActivityForResult(intent, 0);
                }

            }
        });

        mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (list.size() != 0) {
                    msgid = list.get(position).message_id;
                    // The long press offers to delete the message it recorded, and is consumed.
                    DoDialog();
                }
                // Returning true also for the placeholder row consumes the long press, so no item
                // click follows it.
                return true;
            }
        });
    }

    /**
     * Shows a one-item list dialog; picking the item deletes the message msgid names, and
     * dismissing the dialog does nothing.
     */
    protected void DoDialog() {
        String[] arr = {"删除"};
        AlertDialog.Builder bu = new AlertDialog.Builder(context);
        bu.setItems(arr, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                DelMesgAsyn task = new DelMesgAsyn();
                task.execute();
            }
        });
        bu.show();
    }

    /**
     * Caches the four views of a view_listitem_mymes row so a recycled row skips findViewById.
     */
    public class ViewHold {
        ImageView miv;
        TextView mtv1, mtv2, mtv3;
    }

    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports one row when there are no messages so the placeholder is drawn: 0 messages
            // give 1 row, 3 messages give 3 rows.
            return list.size() == 0 ? 1 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from position instead.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from handing a placeholder view to a message row as
            // convertView, or a message row to the placeholder.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for every position while list is empty, type 1 otherwise.
            return list.size() == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {

                // The placeholder is inflated fresh on each call and convertView is ignored.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.view_listitem_null, null);

                ImageView no = (ImageView) convertView.findViewById(R.id.img_no);

                int width = MyTools.getScreenWidth(context);
                // The image is 60% of the screen width, e.g. a 1080 px screen gives 648 px, with a
                // top margin of 50 dp converted to pixels.
                LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams((int) ((width) * 0.6),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ln.topMargin = MyTools.dip2px(context, 50);

                no.setLayoutParams(ln);
                // neterror is set by GetMyMesgAsyn to 1 when the response was empty; the image
                // then becomes a retry button whose progress dialog onPostExecute hides.
                if (neterror == 1) {
                    no.setImageResource(R.drawable.neterror);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetMyMesgAsyn task = new GetMyMesgAsyn();
                            task.execute();
                            showProgress("", "正在加载");

                        }
                    });
                } else {
                    no.setImageResource(R.drawable.list_null_6);
                }
            } else {
                // A new holder is built on every call, but it is replaced by the tagged one when
                // the row is recycled.
                ViewHold hold = new ViewHold();

                if (convertView == null) {

                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.view_listitem_mymes, null);
                    hold.miv = (ImageView) convertView.findViewById(R.id.msgimg);
                    hold.mtv1 = (TextView) convertView
                            .findViewById(R.id.msgtitle);
                    hold.mtv2 = (TextView) convertView
                            .findViewById(R.id.msgcontent);
                    hold.mtv3 = (TextView) convertView.findViewById(R.id.msgtime);

                    convertView.setTag(hold);

                } else {
                    hold = (ViewHold) convertView.getTag();
                }


                MyMesg msg = list.get(position);
                // The title and preview text are fixed for each type; only the icon, chosen by
                // is_read where 0 gives the first image, and the time come from the message. A
                // type outside 1 to 4 leaves the views as they are.
                switch (msg.type) {
                    case 1:
                        //疑难解答
                        if (msg.is_read == 0) {
                            hold.miv.setImageResource(R.drawable.msgyes);
                        } else {
                            hold.miv.setImageResource(R.drawable.msgno);
                        }
                        hold.mtv1.setText("疑难解答");
                        hold.mtv2.setText("亲爱的园友，根据您的描述，我们给...");
                        hold.mtv3.setText(MyTools.getDateToString(msg.created));
                        break;
                    case 2:
                        //建议反馈
                        if (msg.is_read == 0) {
                            hold.miv.setImageResource(R.drawable.msgyes);
                        } else {
                            hold.miv.setImageResource(R.drawable.msgno);
                        }
                        hold.mtv1.setText("建议反馈");
                        hold.mtv2.setText("亲爱的园友，非常感谢您给我们提出...");
                        hold.mtv3.setText(MyTools.getDateToString(msg.created));
                        break;
                    case 3:
                        //园友关注
                        if (msg.is_read == 0) {
                            hold.miv.setImageResource(R.drawable.guanyes);
                        } else {
                            hold.miv.setImageResource(R.drawable.guanno);
                        }
                        hold.mtv1.setText("园友关注");
                        hold.mtv2.setText("有园友开始关注你啦~");
                        hold.mtv3.setText(MyTools.getDateToString(msg.created));
                        break;
                    case 4:
                        //url
                        if (msg.is_read == 0) {
                            hold.miv.setImageResource(R.drawable.msgyes);
                        } else {
                            hold.miv.setImageResource(R.drawable.msgno);
                        }
                        hold.mtv1.setText("url");
                        hold.mtv2.setText("......");
                        hold.mtv3.setText(MyTools.getDateToString(msg.created));
                        break;
                    default:
                        break;
                }

            }
            return convertView;
        }
    }

    /**
     * Runs the fetch off the main thread, then rebuilds list and redraws on the main thread.
     */
    private class GetMyMesgAsyn extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return httpApi.getMessages();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("textr", result);
            // The progress a retry from the placeholder shows ends with its fetch.
            hideProgress();
            // Clearing first means an empty response or a non-success status leaves list empty, so
            // the placeholder is drawn.
            list.clear();
            if (result.equals("") || result == null) {
                // 1 selects the network-error image with its retry click; 0 selects the plain
                // empty image.
                neterror = 1;
            } else {
                neterror = 0;
                body = gson.fromJson(result, MyBody.class);
                // Status 1 means body.data holds the messages as JSON array text; any other status
                // only logs body.msg.
                if (body.status == 1) {
                    // 成功
                    JSONArray arr = new JSONArray(body.data);
                    for (int i = 0; i < arr.length(); i++) {
                        // A new MyMesg for each item keeps every list entry a separate object.
                        msg = new MyMesg();
                        // a malformed item is skipped, the rest are still shown
                        try {
                            JSONObject o = arr.getJSONObject(i);
                            msg.message_id = o.getString("message_id");
                            msg.message = o.getString("message");
                            msg.type = o.getInt("type");
                            // The server key is isread; a missing key, including url, which the
                            // rows never show, makes the getter throw and the item is skipped.
                            msg.is_read = o.getInt("isread");
                            msg.url = o.getString("url");
                            msg.created = o.getLong("created");
                            list.add(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.d("textsize", body.msg);
                }
            }
            // Every outcome is drawn: the rows, or the empty or network-error placeholder.
            adp.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // MyMsgInfoActivity returns 100 on both of its exits, so coming back from any detail
        // reloads the list with its new read state.
        if (resultCode == 100) {
            GetMyMesgAsyn task = new GetMyMesgAsyn();
            task.execute();
        }
    }

    /**
     * Ignores an empty response or a non-1 status; only a success triggers a refetch.
     */
    private class setMsgReadAsyn extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return httpApi.setMessageRead(msgid);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("") || result == null) {

            } else {
                body = gson.fromJson(result, MyBody.class);
                if (body.status == 1) {
                    GetMyMesgAsyn task = new GetMyMesgAsyn();
                    task.execute();
                }

            }

        }
    }

    /**
     * Deletes the message msgid names; only a status of 1 refetches, so a failed delete leaves the
     * list unchanged.
     */
    private class DelMesgAsyn extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return httpApi.delMessage(msgid);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("") || result == null) {
            } else {
                body = gson.fromJson(result, MyBody.class);
                if (body.status == 1) {
                    GetMyMesgAsyn task = new GetMyMesgAsyn();
                    task.execute();
                }
            }
        }
    }
}
