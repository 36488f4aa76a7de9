/*
 * Shows the signed-in user's coupons in a list. onCreate binds the views, attaches MyBaseAdapter
 * to the list and starts GetYouhuiAsyn. That task fetches the coupon JSON off the main thread
 * through httpApi, then replaces the shared list field on the main thread and tells the adapter to
 * redraw. The adapter reads that field on every call, so the list must be replaced or filled
 * before notifyDataSetChanged runs. An empty list is drawn as one placeholder row: a network-error
 * image that restarts the fetch on tap, or an empty-list image, chosen by the neterror flag.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.entity.YouHui;
import com.solnorio.tools.MyTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyYouHuiActivity extends BaseActivity {


    /**
     * Set in onCreate. The adapter uses it to inflate rows and to measure the screen.
     */
    Context context;

    private MyBaseAdapter adp;
    /**
     * Shared by the task, which replaces it, and the adapter, which reads it. It starts empty, so
     * the first draw shows the placeholder row.
     */
    private ArrayList<YouHui> list = new ArrayList<YouHui>();
    private ListView mlv;
    private ImageView miv;


    // 红色系

    public static final int redcolor = 0xffe20011;
    /**
     * Opaque ARGB colours. redcolor and usecolor mark a coupon that can still be used. outcolor
     * greys every text view and the divider of a used or expired coupon.
     */
    public static final int usecolor = 0xff353535;
    public static final int outcolor = 0xffa9a9a9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_you_hui);
        context = this;
        // initfind must run first because initData and initEvent use mlv and miv, which stay null
        // until it has looked them up.
        initfind();
        initData();
        initEvent();

    }


    @Override
    protected int getPageId() {
        // Stores 37's neighbour value 36 in the page_id field from BaseActivity and returns it as
        // this screen's id.
        page_id = 36;
        return page_id;
    }

    private void initfind()
    {
        miv = (ImageView)findViewById(R.id.youhuiback);
        mlv = (ListView)findViewById(R.id.huilist);
    }

    private void initData()
    {
        adp = new MyBaseAdapter();
        mlv.setAdapter(adp);
        // A new task object is made for each load, because an AsyncTask instance can be executed
        // only once; the retry in getView does the same.
        GetYouhuiAsyn task = new GetYouhuiAsyn();
        task.execute();
    }

    private void initEvent()
    {
        View.OnClickListener lis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.youhuiback)
                {
                    finish();
                }
            }
        };
        miv.setOnClickListener(lis);
    }

    private class GetYouhuiAsyn extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. An empty string is how a failed request reaches
            // onPostExecute.
            return httpApi.getUserCoupons();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("youhui",result);
            // A fresh list is built before parsing, so rows from an earlier load never mix with
            // new ones. The adapter sees the new object because it reads the field each time.
            list = new ArrayList<YouHui>();
            // An empty response counts as a network failure. The list stays empty and neterror
            // becomes 1, so the adapter draws the error image with its retry click.
            if(TextUtils.isEmpty(result))
            {
                neterror = 1 ;
                adp.notifyDataSetChanged();
            }
            else
            {
                try {
                    JSONObject re = new JSONObject(result);
                    // Only status 1 is parsed. The data member is read as text and parsed again as
                    // a JSON array.
                    if(re.getInt("status")== 1)
                    {
                        JSONArray data = new JSONArray(re.getString("data"));
                        for(int i = 0 ; i < data.length() ; i++)
                        {
                            YouHui hui = new YouHui();
                            JSONObject o = data.getJSONObject(i);
                            hui.coupon = o.getString("coupon");
                            hui.discount = o.getString("discount");
                            hui.quota = o.getString("quota");
                            // period is in seconds; getView multiplies it by 1000 before
                            // formatting and comparing.
                            hui.period =o.getLong("period");
                            hui.is_use = o.getInt("is_use");
                            list.add(hui);
                        }
                        adp.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A JSONException from any item stops the loop at that item.
                    e.printStackTrace();
                }
            }
        }
    }


    private class MyBaseAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Returning 1 for an empty list gives the ListView one row to draw as the placeholder.
            if(list.size()==0)
            {
                return 1;
            }
            else
            {
                return list.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from handing a placeholder view to a coupon row or
            // the reverse.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, never on position.
            if(list.size() == 0){
                return 0;
            }else{
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(getItemViewType(position) == 0){
                // The placeholder is inflated fresh on each call and convertView is ignored, so
                // its click listener and image always match the current neterror.
                convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_null, null);
                ImageView no = (ImageView)convertView.findViewById(R.id.img_no);
                int width = MyTools.getScreenWidth(context);
                // The image is 60% of the screen width; on a 1080 px screen that is
                // (int)(1080*0.6) = 648 px. Below it, a top margin of 50 dp is converted to
                // pixels.
                android.widget.LinearLayout.LayoutParams ln =
                        new android.widget.LinearLayout.LayoutParams((int)(width*0.6),LinearLayout.LayoutParams.WRAP_CONTENT);
                ln.topMargin = MyTools.dip2px(context, 50);
                no.setLayoutParams(ln);
                if(neterror == 1)
                {
                    no.setImageResource(R.drawable.neterror);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetYouhuiAsyn task = new GetYouhuiAsyn();
                            task.execute();
                        }
                    });
                }else{
                    no.setImageResource(R.drawable.list_null_8);
                }
            }else{
                final ViewHold hold;
                // View-holder pattern: the findViewById lookups run once per inflated row, and the
                // holder is stored in the tag. Recycled rows come back with that tag.
                if(convertView == null){
                    hold = new ViewHold();
                    convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_youhui, null);
                    hold.miv3 = (ImageView)convertView.findViewById(R.id.fei);
                    hold.miv4 = (ImageView)convertView.findViewById(R.id.imageView2);
                    hold.miv5 = (ImageView)convertView.findViewById(R.id.neterror);

                    hold.mtv1 = (TextView)convertView.findViewById(R.id.discount);
                    hold.mtv2 = (TextView)convertView.findViewById(R.id.textView5);
                    hold.mtv3 = (TextView)convertView.findViewById(R.id.quota);
                    hold.mtv4 = (TextView)convertView.findViewById(R.id.youhuima);
                    hold.mtv5 = (TextView)convertView.findViewById(R.id.actiontime);

                    hold.tv1 = (TextView)convertView.findViewById(R.id.textView2);
                    hold.tv2 = (TextView)convertView.findViewById(R.id.textView3);
                    hold.tv3 = (TextView)convertView.findViewById(R.id.textView4);
                    hold.tv4 = (TextView)convertView.findViewById(R.id.textView6);
                    hold.tv5 = (TextView)convertView.findViewById(R.id.textView8);
                    hold.tv6 = (TextView)convertView.findViewById(R.id.textView9);

                    hold.viewx = convertView.findViewById(R.id.view1);

                    convertView.setTag(hold);
                }else{
                    hold = (ViewHold)convertView.getTag();
                }

                hold.mtv1.getPaint().setFakeBoldText(true);
                hold.mtv2.getPaint().setFakeBoldText(true);
                hold.mtv4.getPaint().setFakeBoldText(true);


                YouHui hui = list.get(position);

                hold.mtv1.setText(hui.discount);
                // Shows the minimum spend taken from quota.
                hold.mtv3.setText("满"+hui.quota+"元即可使用");
                hold.mtv4.setText(hui.coupon);

                // Seconds to milliseconds, for example a period of 86400 becomes 86400000 before
                // formatting.
                String time = MyTools.getDateToString1(hui.period*1000);

                hold.mtv5.setText("1、使用截止日期："+time);

                long nowtime = MyTools.getnowtime();


                // A coupon is greyed when is_use is 1, or when its end time in milliseconds is
                // earlier than MyTools.getnowtime(). For example, is_use 0 with an end time
                // already past still takes this branch.
                if(hui.is_use == 1|| hui.period*1000<nowtime)
                {
                    // Both branches set the same views, so a recycled row never keeps the look of
                    // the coupon it showed before.
                    hold.miv3.setVisibility(View.VISIBLE);

                    hold.mtv1.setTextColor(outcolor);
                    hold.mtv2.setTextColor(outcolor);
                    hold.mtv3.setTextColor(outcolor);
                    hold.mtv4.setTextColor(outcolor);
                    hold.mtv5.setTextColor(outcolor);
                    hold.tv1.setTextColor(outcolor);
                    hold.tv2.setTextColor(outcolor);
                    hold.tv3.setTextColor(outcolor);
                    hold.tv4.setTextColor(outcolor);
                    hold.tv5.setTextColor(outcolor);
                    hold.tv6.setTextColor(outcolor);

                    hold.miv4.setImageResource(R.drawable.fei1);
                    hold.viewx.setBackgroundColor(outcolor);
                }
                else
                {
                    hold.miv3.setVisibility(View.GONE);
                    hold.mtv1.setTextColor(redcolor);
                    hold.mtv2.setTextColor(usecolor);
                    hold.mtv3.setTextColor(usecolor);
                    hold.mtv4.setTextColor(redcolor);
                    hold.mtv5.setTextColor(usecolor);
                    hold.tv1.setTextColor(redcolor);
                    hold.tv2.setTextColor(redcolor);
                    hold.tv3.setTextColor(usecolor);
                    hold.tv4.setTextColor(usecolor);
                    hold.tv5.setTextColor(usecolor);
                    hold.tv6.setTextColor(usecolor);

                    hold.miv4.setImageResource(R.drawable.huidown);
                    hold.viewx.setBackgroundColor(redcolor);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one coupon row, filled once when the row is inflated.
     */
    public class ViewHold{

        TextView mtv1,mtv2,mtv3,mtv4,mtv5;
        TextView tv1,tv2,tv3,tv4,tv5,tv6;
        ImageView miv3,miv4,miv5;

        View viewx ;

    }
}
