/*
 * Shows a searchable list of questions and answers. A background thread fetches the FAQ reply and
 * posts it to a main-thread handler, which parses it into allList. Each edit of the search box
 * rebuilds list, the entries the adapter draws, from the questions that contain the typed text.
 * Tapping a question opens or closes its answer.
 */
package com.solnorio.solnorio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WenDaActivity extends BaseActivity {
	
	private EditText edit;
	private ListView lv;
	
	/**
	 * allList holds every parsed entry. list is what the adapter shows: either the same object as
	 * allList or a filtered list holding the same Wenda objects, so an opened answer stays open
	 * across searches.
	 */
	private List<Wenda> allList = new ArrayList<Wenda>();
	private List<Wenda> list = new ArrayList<Wenda>();
	private WenDaAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wenda);
		
		initView();
	}
	
	@Override
	protected int getPageId() {
		page_id = 17;
		return page_id;
	}
	
	private void initView(){
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		edit = (EditText) findViewById(R.id.edit);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Matching is a case-sensitive substring test on the question text only. For
				// example, the keyword "pay" keeps a question containing "payment" but not one
				// that only has "Pay".
				String keyword = edit.getText().toString();
				if(keyword.equals("")){
					list = allList;
				}else{
					list = new ArrayList<Wenda>();
					for(int i=0;i<allList.size();i++){
						Wenda w = allList.get(i);
						if(w.wen.contains(keyword)){
				            list.add(w);
				        }
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		lv = (ListView) findViewById(R.id.list);
		adapter = new WenDaAdapter();
		lv.setAdapter(adapter);
		
		new GetFaqsThread().start();
	}
	
	private class GetFaqsThread extends Thread{
		@Override
		public void run(){
			// Runs off the main thread; the reply is handed over as msg.obj under what 0, the only
			// code handleMessage acts on.
			String ss = httpApi.getFaqs();
			Log.v("GetFaqs",ss);
			Message msg = handler.obtainMessage(0);
			msg.obj = ss;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Built in a field initializer, so it is tied to the thread that creates the activity and
	 * handles replies there, where the views can be touched.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				try {
					// Any exception while parsing is caught and only printed.
					JSONObject jo = new JSONObject((String)msg.obj);
					if(jo.getInt("status")==1){
						allList.clear();
						JSONArray data = jo.getJSONArray("data");
						for(int i=0;i<data.length();i++){
							JSONObject o = data.getJSONObject(i);
							Wenda w = new Wenda();
							w.wen = o.getString("question");
							w.da = o.getString("answer");
							w.open = false;
							allList.add(w);
						}
						// Resets to the full list, then applies again any text already in the
						// search box: setting it runs the watcher, which filters and notifies.
						list = allList;
						edit.setText(edit.getText());
						// setText moves the cursor, so it is put back at the end of the text.
						edit.setSelection(edit.length());
					}
					else{
						Log.v("WenDaActivity", jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		}
	};
	
	private class Wenda{
		String wen;
		String da;
		/**
		 * Whether the answer is expanded; every entry starts closed when parsed.
		 */
		boolean open;
	}
	
	private class WenDaAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHold hold = new ViewHold();
			// Rows are reused: the holder is stored as the row's tag when the row is inflated and
			// read back when a recycled row comes in.
			if(convertView == null){
				convertView = LayoutInflater.from(WenDaActivity.this).inflate(R.layout.view_listitem_wenda, null);
				hold.qu = (LinearLayout) convertView.findViewById(R.id.question);
				hold.an = (LinearLayout) convertView.findViewById(R.id.answer);
				hold.ques = (TextView) convertView.findViewById(R.id.question_text);
				hold.ans = (TextView) convertView.findViewById(R.id.answer_text);
				hold.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				convertView.setTag(hold);
			}else{
				hold = (ViewHold) convertView.getTag();
			}
			Wenda wenda = list.get(position);
			
			if(wenda.open){
				hold.arrow.setImageResource(R.drawable.arrow_shang);
				hold.an.setVisibility(View.VISIBLE);
			}else{
				hold.arrow.setImageResource(R.drawable.arrow_xia);
				hold.an.setVisibility(View.GONE);
			}
			hold.ques.setText(wenda.wen);
			hold.ans.setText(wenda.da);
			// The current position is stored on the question view, so the click toggles the entry
			// this row shows now and not the one it was first built for.
			hold.qu.setTag(position);
			hold.qu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					Wenda wd = list.get(i);
					if(wd.open){
						wd.open = false;
					}else{
						wd.open = true;
					}
					// Redraws every row so the arrow and the answer's visibility follow the new
					// flag.
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	private class ViewHold{
		LinearLayout qu;
		LinearLayout an;
		TextView ques;
		TextView ans;
		ImageView arrow;
	}

}
