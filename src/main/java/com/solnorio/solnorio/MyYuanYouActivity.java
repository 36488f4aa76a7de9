/*
 * Lists other users fetched through httpApi.getUserFans. A two-button radio group picks the query
 * value isfans, "0" or "1", which the background task reads. Each tab switch clears the shared
 * list, starts GetYuanYouAsyn and shows a progress dialog; onPostExecute hides the dialog, refills
 * the list from the Gson-parsed body and notifies the single adapter on mlv2. Each row shows an
 * avatar, a nickname, a planting summary and a remind button. MyClickListener either opens the
 * user's profile or marks the button as sent and starts CuiTuAsyn for the id stored in toid. A
 * tutorial screen starts once, gated by a stored preference.
 */
package com.solnorio.solnorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.entity.MyBody;
import com.solnorio.entity.MyFans;
import com.solnorio.tools.MyTools;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyYuanYouActivity extends BaseActivity {

	Context context; 

	private RadioGroup mRg;
	private RadioButton mRb1;
	private RadioButton mRb2;
	private FrameLayout mFra1;
	private FrameLayout mFra2;
	private ListView mlv1;
	private ListView mlv2;
	
	private MyBaseAdapter adp;

	private ImageView mIv;


	/**
	 * checkcolor and uncheckcolor style the selected tab. The cui colours style the remind button:
	 * a uncuicolor background with cuicolor text while it can be pressed, and a cuicolor
	 * background with grey cuitextcolor text once sent.
	 */
	public static final int checkcolor = 0xff5a6b53;
	public static final int uncheckcolor = 0xffffffff;
    public static final int cuicolor = 0xffffffff;
    public static final int uncuicolor = 0xff5a6b53;
    public static final int cuitextcolor = 0xffa9a9a9;
    public static final int uncuitextcolor = 0xffffffff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_yuan_you);
		context = this;
		initfind();
		initdata();
		initevent();
        // Runs after the screen is built, so the tutorial activity opens on top of it.
        startJiaocheng();

	}

    private void startJiaocheng(){
        // The default true makes the first visit show the tutorial. The flag is then committed as
        // false, so later visits skip it.
        if(share.getBoolean("yuanyou_cuitu", true)){
            Intent intent = new Intent(this,JiaoChengActivity.class);
            intent.putExtra("jiaocheng",6);
            startActivity(intent);
            SharedPreferences.Editor editor = share.edit();
            editor.putBoolean("yuanyou_cuitu",false);
            editor.commit();
        }
    }

	private void initfind(){
		mRg = (RadioGroup)findViewById(R.id.radioGroup1);
		mRb1 = (RadioButton)findViewById(R.id.radio0);
		mRb2 = (RadioButton)findViewById(R.id.radio1);
		mFra1 = (FrameLayout)findViewById(R.id.guanzhu);
		mFra2 = (FrameLayout)findViewById(R.id.fensi);
		mlv1 = (ListView)findViewById(R.id.guanlv);
		mlv2 = (ListView)findViewById(R.id.fenlv);
		mIv = (ImageView)findViewById(R.id.youback);
		// mFra2 is shown for both tabs and mFra1 stays hidden. Only mlv2 gets the adapter, so
		// switching tabs changes only the request, not the view.
		mFra1.setVisibility(View.GONE);
		mFra2.setVisibility(View.VISIBLE);
		adp = new MyBaseAdapter();
		mlv2.setAdapter(adp);

	}

	/**
	 * Cleared and filled only on the main thread, in onCheckedChanged and onPostExecute, and read
	 * by the adapter.
	 */
	private List<MyFans> list = new ArrayList<MyFans>();

    /**
     * The query value read by doInBackground on the worker thread. It is set before each execute
     * so the task picks up the current tab.
     */
    private String isfans = null;

	private void initdata()
	{
		// Shared by every avatar load: an empty URI gets a fixed drawable, and recycled views are
		// cleared before loading. Images are cached in memory and on disk, and RGB_565 uses 2
		// bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.textpic)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		mRb1.setClickable(true);
        // The first load uses "0", the same value the radio0 branch sets.
        isfans = "0";
        GetYuanYouAsyn task = new GetYuanYouAsyn();
        task.execute();
        // onPostExecute runs on the main thread only after this method returns, so the dialog is
        // already showing when hideProgress is called.
        showProgress("", "正在加载");

	}

	@Override
	protected int getPageId() {
		page_id = 37;
		return page_id;
	}
	
	private void initevent()
	{

		mRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The two branches differ only in the isfans value and in which button gets the
                // selected colours.
                if(checkedId == R.id.radio0)
                {
                    isfans = "0";

                    mRb1.setTextColor(checkcolor);
                    mRb1.setBackgroundColor(uncheckcolor);
                    mRb2.setTextColor(cuicolor);
                    mRb2.setBackgroundColor(uncuicolor);
                    mFra1.setVisibility(View.GONE);
                    mFra2.setVisibility(View.VISIBLE);

                    // The list is cleared before the new request; onPostExecute clears it again, so
                    // a load still running from the other tab leaves none of its rows.
                    list.clear();
                    GetYuanYouAsyn task = new GetYuanYouAsyn();
                    task.execute();
                    showProgress("", "正在加载");
                }
                else if(checkedId == R.id.radio1)
                {
                    isfans = "1";

                    mRb1.setTextColor(cuicolor);
                    mRb1.setBackgroundColor(uncuicolor);
                    mRb2.setTextColor(checkcolor);
                    mRb2.setBackgroundColor(uncheckcolor);
                    mFra1.setVisibility(View.GONE);
                    mFra2.setVisibility(View.VISIBLE);

                    list.clear();
                    GetYuanYouAsyn task = new GetYuanYouAsyn();
                    task.execute();
                    showProgress("", "正在加载");

                }
			}
			
			
		});
		
		View.OnClickListener lis = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.youback)
				{
					finish();
				}
			}
		};
		
		mIv.setOnClickListener(lis);

        mlv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(list.size() == 0&&neterror == 1)
                {
                    isfans = "0";
                    GetYuanYouAsyn task = new GetYuanYouAsyn();
                    task.execute();
                    showProgress("", "正在加载");
                }

            }
        });
	}
	
	private class GetYuanYouAsyn extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... params) {
			// Reads isfans when the worker runs, so the value set just before execute is the one
			// sent.
			return httpApi.getUserFans(isfans);
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			// Clearing first makes every outcome, including failure, start from an empty list.
			list.clear();
			if(result != null&&!result.equals(""))
			{
                // A non-empty response resets neterror, so an empty result shows the empty-list
                // image rather than the error image.
                neterror = 0;
				// Gson fills MyBody; its data member is wrapped in a JSONArray and walked item by
				// item.
				body = gson.fromJson(result, MyBody.class);
				if(body.status == 1)
				{
					JSONArray data = new JSONArray(body.data);
					for(int i = 0 ; i < data.length() ;i++)
					{

						// A new MyFans per item keeps each list entry a distinct object. The
						// per-item try skips a malformed item while the rest still load.
						fans = new MyFans();
						try {
							JSONObject o = data.getJSONObject(i);
							fans.user_id =o.getString("user_id");
							fans.nickname = o.getString("nickname");
							fans.face = o.getString("face");
							fans.goods_name = o.getString("goods_name");
							fans.goodsCnt = o.getInt("goodsCnt");
							fans.remind = o.getInt("remind");
							list.add(fans);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}
			 // The adapter is notified for any non-empty response, including a status other than
			 // 1; in that case it draws the empty placeholder.
			 adp.notifyDataSetChanged();
			}
            else
            {
                // No response: the list stays empty and neterror 1 makes the adapter draw the
                // error image with a retry click.
                neterror = 1;
                adp.notifyDataSetChanged();
            }
		}
		
	}
	/**
	 * Both tasks parse into this one field and share the Gson instance.
	 */
	private MyBody body;
	Gson gson = new Gson();
	
	private MyFans fans;
	
	private class MyBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One row on an empty list, drawn as the placeholder.
			if(list.size()==0)
			{
				return 1 ;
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
	            return 2;
	     }
		    @Override
		    public int getItemViewType(int position) {
		        if(list.size() == 0){
		            return 0;
		        }else{
		            return 1;
		        }
		    }
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        if(getItemViewType(position) == 0){
		            convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_null, null);
		            ImageView no = (ImageView)convertView.findViewById(R.id.img_no);
		            int width = MyTools.getScreenWidth(context);
		            android.widget.LinearLayout.LayoutParams ln =
		            		new android.widget.LinearLayout.LayoutParams((int)(width*0.6),LinearLayout.LayoutParams.MATCH_PARENT);
		            ln.topMargin = MyTools.dip2px(context, 50);
		            no.setLayoutParams(ln);
                    if(neterror==1)
                    {
                        no.setImageResource(R.drawable.neterror);
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A retry from the placeholder requests the list of the checked tab.
                                isfans = mRb2.isChecked() ? "1" : "0";
                                GetYuanYouAsyn task = new GetYuanYouAsyn();
                                task.execute();
                                showProgress("", "正在加载");
                            }
                        });
                    }else{
		                no.setImageResource(R.drawable.list_null_5);
                    }
		    	}else{
		    		ViewHold hold;
		    		// View-holder pattern: the lookups run once per inflated row, and recycled
		    		// rows reuse the holder from the tag.
		    		if(convertView == null)
		    		{
		    			hold = new ViewHold();
		    			convertView = LayoutInflater.from(context).inflate(R.layout.view_listitem_yuanyou, null);
		    			hold.iv = (ImageView)convertView.findViewById(R.id.youicon);
		    			hold.tv1 = (TextView)convertView.findViewById(R.id.youname);
		    			hold.tv2 = (TextView)convertView.findViewById(R.id.caicontent);	
		    			hold.bt = (Button)convertView.findViewById(R.id.cuitu);
		    			convertView.setTag(hold);
		    		}else{
		    			hold = (ViewHold)convertView.getTag();
		    		}
		    		MyFans fan = list.get(position);
		    		// Loads the avatar from the face URL with the shared options;
		    		// resetViewBeforeLoading keeps a recycled row from showing the previous user's
		    		// picture.
		    		imageLoader.displayImage(fan.face, hold.iv, options);
		    			hold.tv1.setText(fan.nickname);
		    			// A JSON null read through getString arrives as the text "null", which
		    			// marks a user with nothing planted.
		    			if(fan.goods_name.equals("null"))
                        {
                            hold.tv2.setText("TA好懒，还没种");
                        }else{
		    			    hold.tv2.setText("种植了"+fan.goods_name+"等"+fan.goodsCnt+"种植物");
                        }
		    		// remind 0 means no reminder has been sent, so the button is enabled. Any
		    		// other value shows it already sent and disabled.
		    		if(fan.remind == 0)
		    		{
		    			hold.bt.setEnabled(true);
		    			hold.bt.setBackgroundColor(uncuicolor);
		    			hold.bt.setText("催TA晒图");
		    			hold.bt.setTextColor(cuicolor);
		    		}else{
		    			hold.bt.setEnabled(false);
		    			hold.bt.setBackgroundColor(cuicolor);
		    			hold.bt.setText("已催图");
		    			hold.bt.setTextColor(cuitextcolor);
		    		}
		    		// A new listener on each bind carries this row's user and button. The avatar
		    		// and the button share it, and onClick tells them apart by view id.
		    		MyClickListener lis = new MyClickListener(fan,hold.bt,position);
		    		hold.iv.setOnClickListener(lis);
		    		hold.bt.setOnClickListener(lis);
		    	}
		        return convertView;
		    }
		
	}
	
	private  class MyClickListener implements View.OnClickListener{
		MyFans fan ;
		Button bt ;
		public MyClickListener(MyFans fans,Button btx,int i)
		{
			fan = fans;
			bt = btx;
		}
			
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.youicon)
			{
				Intent intent = new Intent(context,UserInfoActivity.class);
				intent.putExtra("otherid", fan.user_id);
				intent.putExtra("nickname", fan.nickname);
				startActivity(intent);
			}
			else if(v.getId()==R.id.cuitu)
			{
				// The button switches to the sent state at once, before the request returns.
				bt.setEnabled(false);
    			bt.setBackgroundColor(cuicolor);
    			bt.setText("已催图");
    			bt.setTextColor(cuitextcolor);
    			
    			// CuiTuAsyn reads this field on its worker thread, so it must be set before
    			// execute.
    			toid = fan.user_id;
    			
    			CuiTuAsyn task = new CuiTuAsyn();
    			task.execute();
				
			}
		}
	}
	
	private String toid;
	private class CuiTuAsyn extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... params) {
			// Sends the remind for the id stored in toid.
			return httpApi.setUserRemind(toid);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("cui", result);
			if(!result.equals("")&&result != null)
			{
				body = gson.fromJson(result, MyBody.class);
				// Status 1 shows a toast; other statuses leave the button in its sent state.
				if(body.status == 1)
				{
			         Toast.makeText(context, "每天只能催TA一次哦！", 1000).show();
				}
			}
			else
			{
				// The request failed: the rows are drawn again from the list, so the button is
				// offered again instead of showing 已催图.
				adp.notifyDataSetChanged();
			}
			
		}
		
	}
	
	
	
	/**
	 * Holds the views of one user row: avatar, name, planting summary and remind button.
	 */
	class ViewHold 
	{
		ImageView iv;
		TextView tv1;
		TextView tv2;
		Button bt;
	}



    /**
     * The library's single shared loader; every row's avatar goes through it with the options
     * built in initdata.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

}
