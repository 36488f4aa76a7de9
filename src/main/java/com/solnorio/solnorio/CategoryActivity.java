/*
 * Shows the articles of one category, chosen from a list passed in the intent, and lets the user
 * switch to another category through a drop-down popup. onCreate reads the position and the list,
 * and initView wires the views and starts the first GetContentsThread. Choosing another category
 * in showSpinner updates nowPosition and nowCategory, then calls changeView, which starts a new
 * fetch. Each fetch posts its raw JSON to handler, which fills articleList only if the reply's
 * position still equals nowPosition and then tells JiankangAdapter to redraw. Tapping a row opens
 * ThemeDetailActivity with that article.
 */
package com.solnorio.solnorio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorio.entity.Categories;
import com.solnorio.entity.MyArticle;
import com.solnorio.tools.MyTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {

    private LinearLayout title;
    private TextView titleText;
    private ListView lv;
    private List<MyArticle> articleList;
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private JiankangAdapter adapter;
    private int nowPosition;
    private Categories nowCategory;
    private List<Categories> categoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // resetViewBeforeLoading clears a recycled row's old picture before the new one arrives,
        // RGB_565 stores two bytes per pixel instead of four, and EXACTLY scales the decoded image
        // to the target view's size.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
        // Defaults to 0 when the extra is absent, so the first category is shown.
        nowPosition = getIntent().getIntExtra("position", 0);
        // The caller must pass a non-empty list that holds the given position, or the get on the
        // next line throws.
        categoryList = (List<Categories>) getIntent().getSerializableExtra("categoryList");
        nowCategory = categoryList.get(nowPosition);
        initView();
    }

    @Override
    protected int getPageId() {
        return page_id = 27;
    }

    private void initView() {
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(nowCategory.name);
        // With a single category there is nothing to switch to, so the title gets no click handler
        // and the pull-down arrow is hidden.
        if (categoryList.size() > 1) {
            title = (LinearLayout) findViewById(R.id.title);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSpinner();
                }
            });
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.pull_title);
            imageView.setVisibility(View.GONE);
        }
        lv = (ListView) findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CategoryActivity.this, ThemeDetailActivity.class);
                // The row position indexes articleList directly, because the adapter reads the
                // same list and the list view has no header rows.
                intent.putExtra("article", articleList.get(position));
                startActivity(intent);
            }
        });
        // The list must exist before setAdapter, which may call getCount at once, and the adapter
        // must exist before the thread starts, since the handler notifies it.
        articleList = new ArrayList<MyArticle>();
        adapter = new JiankangAdapter();
        lv.setAdapter(adapter);
        new GetContentsThread().start();
        showProgress("", "正在加载");
    }

    private void changeView() {
        titleText.setText(nowCategory.name);
        // A new empty list empties the rows at once while the new category loads, and the adapter
        // sees it because it reads the field on every call.
        articleList = new ArrayList<MyArticle>();
        adapter.notifyDataSetChanged();
        new GetContentsThread().start();
        showProgress("", "正在加载");
    }

    private void showSpinner() {
        View v = LayoutInflater.from(this).inflate(R.layout.menu_plant, null);
        final PopupWindow pw = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setContentView(v);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        // Together with the outside-touchable and focusable flags, the background lets a touch
        // outside the popup or the back key dismiss it.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.showAsDropDown(findViewById(R.id.title));
        final ListView pushLv = (ListView) v.findViewById(R.id.plant_list);
        List<String> gl = new ArrayList<String>();
        for (int i = 0; i < categoryList.size(); i++) {
            gl.add(categoryList.get(i).name);
        }
        pushLv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_expandable_list_1, gl));
        pushLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the category already shown only closes the popup and does not reload.
                if (nowPosition != position) {
                    nowPosition = position;
                    nowCategory = categoryList.get(nowPosition);
                    changeView();
                }
                pw.dismiss();
            }
        });
        ImageView pushClose = (ImageView) v.findViewById(R.id.push_close);
        pushClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Reads nowPosition when run() starts, not when the thread is created. Hands the raw response
     * to the main thread through handler, because the list and views may only be touched there,
     * with that position in arg1, so a reply for a category switched away from is dropped.
     */
    private class GetContentsThread extends Thread {
        @Override
        public void run() {
            // The local copy keeps the request and the arg1 tag on the same category even if
            // nowPosition changes while the request runs.
            int position = nowPosition;
            String ss = httpApi.getContents(categoryList.get(position).category_id);
            Log.v("GetContentsThread", ss);
            Message msg = handler.obtainMessage(0);
            msg.obj = ss;
            msg.arg1 = position;
            handler.sendMessage(msg);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stale replies are dropped without hiding the progress. Example: the user picks
            // category 2, then category 3; the reply for 2 arrives with arg1 2 while nowPosition
            // is 3, so it is ignored and the progress stays up until the reply for 3.
            if (msg.what == 0 && msg.arg1 == nowPosition) {
                hideProgress();
                try {
                    JSONObject jo = new JSONObject((String) msg.obj);
                    // Any status other than 1 only logs the server message and leaves the list
                    // unchanged, which is empty after a category switch.
                    if (jo.getInt("status") == 1) {
                        // Clearing first keeps a repeated reply from duplicating rows.
                        articleList.clear();
                        JSONArray data = jo.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject o = data.getJSONObject(i);
                            MyArticle article = new MyArticle();
                            article.content_id = o.getString("content_id");
                            article.is_like = o.getInt("is_like");
                            article.title = o.getString("title");
                            article.summary = o.getString("summary");
                            article.img = o.getString("img");
                            article.description = o.getString("description");
                            // The server sends seconds and the date formatting works in
                            // milliseconds, so 1500000000 becomes 1500000000000.
                            article.updated = o.getLong("updated") * 1000;
                            article.likeCnt = o.getInt("likeCnt");
                            // Each image becomes a map with the keys "img" and "description", kept
                            // in server order.
                            article.imgs = new ArrayList<Map<String, String>>();
                            JSONArray imgs = o.getJSONArray("imgs");
                            for (int j = 0; j < imgs.length(); j++) {
                                JSONObject img = imgs.getJSONObject(j);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("img", img.getString("img"));
                                map.put("description", img.getString("description"));
                                article.imgs.add(map);
                            }
                            articleList.add(article);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Log.v("CategoryActivity", jo.getString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The list may have been cleared and partly refilled: the list view must learn
                    // of it before its next layout.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private class JiankangAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articleList.size();
        }

        @Override
        public Object getItem(int position) {
            return articleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call but is replaced by the tagged one whenever a
            // recycled row is passed in.
            ViewHold hold = new ViewHold();
            if (convertView == null) {
                convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.view_listitem_jiankanghui, null);
                hold.imageView = (ImageView) convertView.findViewById(R.id.img);
                hold.textView = (TextView) convertView.findViewById(R.id.date);
                hold.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(hold);
            } else {
                hold = (ViewHold) convertView.getTag();
            }
            int width = MyTools.getScreenWidth(CategoryActivity.this);
            // The image spans the screen width, and its height is 0.38 of it: on a 1080-pixel-wide
            // screen that is 1080 by 410, after the cast truncates 410.4.
            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(width, (int) (width * 0.38));
            hold.imageView.setLayoutParams(para);
            MyArticle myArticle = articleList.get(position);
            hold.textView.setText(MyTools.getDateToWeek(myArticle.updated));
            imageLoader.displayImage(myArticle.img, hold.imageView, options);
            hold.text.setText(myArticle.title);
            return convertView;
        }
    }

    /**
     * Holds the three views of a row layout, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHold {
        ImageView imageView;
        TextView textView;
        TextView text;
    }
}
