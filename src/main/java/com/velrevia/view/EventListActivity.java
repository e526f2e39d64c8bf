/*
 * Searches the camera's recordings over the last 1, 12, 24 or 168 hours and lists each one with
 * its start, length and event type. Choosing a span clears the list, shows the loading text, sends
 * command 8193 with a start and end time, and opens a spinner dialog. receiveIOCtrlData reposts
 * the reply to the handler. The handler fills event_list, which the inner adapter reads directly;
 * a -2999 failure of 8193 empties the list. A tap opens PlayBackViewActivity with the recording's
 * start time and its length in milliseconds. The listener is removed in quit(), which both back
 * buttons call.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrevia.Packet;
import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 录像搜索: lists the camera's SD-card recordings of a time span (8193); a tap plays one in
 * PlayBackViewActivity.
 */
public class EventListActivity extends Activity implements IRegisterIOListener {

	/** Hours of each span the spinner offers, in the order of its texts. */
	private static final int[] SPAN_HOURS = { 1, 12, 24, 24 * 7 };

	private MyCamera mCamera;
	private String mDevUID;
	private TextView txtLoading;
	private ProgressDialog progressDialog;
	/**
	 * Shared by the handler and the adapter. It is only changed on the main thread, and each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<VelreViaDefines.HI_P2P_FILE_INFO> event_list = new ArrayList<VelreViaDefines.HI_P2P_FILE_INFO>();
	private EventListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);

		// If no camera matches the UID, mCamera stays null and search only shows the loading text
		// without sending a request.
		mDevUID = getIntent().getExtras().getString("dev_uid");
		for (MyCamera camera : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOListener(this);
				break;
			}
		}

		Button btnBack = (Button) findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				quit();
			}
		});
		txtLoading = (TextView) findViewById(R.id.txt_loading);

		ListView lstEventSearch = (ListView) findViewById(R.id.lstEventSearch);
		adapter = new EventListAdapter(LayoutInflater.from(this));
		lstEventSearch.setAdapter(adapter);
		lstEventSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VelreViaDefines.HI_P2P_FILE_INFO info = event_list.get(position);
				Bundle extras = new Bundle();
				extras.putString("dev_uid", mDevUID);
				// The start time is passed as its parseContent bytes. u32Length is in seconds, as
				// the row format shows, so 90 gives a pb_time of 90000.
				extras.putByteArray("st", info.sStartTime.parseContent());
				extras.putLong("pb_time", info.u32Length * 1000L);
				Intent intent = new Intent(EventListActivity.this, PlayBackViewActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		Spinner spinTimeSpan = (Spinner) findViewById(R.id.spinEventType);
		ArrayAdapter<CharSequence> spans = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, new CharSequence[] {
						getText(R.string.tips_search_within_an_hour),
						getText(R.string.tips_search_within_half_a_day),
						getText(R.string.tips_search_within_a_day),
						getText(R.string.tips_search_within_a_week) });
		spans.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinTimeSpan.setAdapter(spans);
		// The last day at first; the spinner reports this selection once it is laid out.
		spinTimeSpan.setSelection(2);
		// Each selection runs a new search; for example, row 3 looks back 24 * 7 = 168 hours.
		spinTimeSpan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				search(SPAN_HOURS[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** Asks for the recordings of the last hours, of every event type. */
	private void search(int hours) {
		// The old rows are cleared before the request, so earlier results never show while the new
		// search is pending.
		event_list.clear();
		adapter.notifyDataSetChanged();
		txtLoading.setText(R.string.txt_loading);
		txtLoading.setVisibility(View.VISIBLE);
		if (mCamera != null) {
			Calendar end = Calendar.getInstance();
			Calendar start = (Calendar) end.clone();
			// Example: a 12-hour span started at 14:00 asks from 02:00 to 14:00; Calendar.add
			// moves the date back across midnight when needed.
			start.add(Calendar.HOUR_OF_DAY, -hours);
			mCamera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0,
					new VelreViaDefines.STimeDay(start).parseContent(),
					new VelreViaDefines.STimeDay(end).parseContent(), 0));
			showProgressDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true keeps the default back handling from also running after quit().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		if (mCamera != null) {
			mCamera.unregisterIOListener(this);
		}
		dismissProgressDialog();
		// Always reports RESULT_OK, with no extras.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case 8193: {// 录像列表
				// A reply replaces the whole list instead of adding to it, so the rows shown come
				// from the latest 8193 reply.
				VelreViaDefines.HI_P2P_S_PB_LIST_RESP resp = new VelreViaDefines.HI_P2P_S_PB_LIST_RESP(
						data);
				event_list.clear();
				for (VelreViaDefines.HI_P2P_FILE_INFO info : resp.sFileInfo) {
					event_list.add(info);
				}
				showResult();
			}
				break;
			case -2999: {// the search failed: nothing to list
				// data starts with the failed command's type in little-endian order; failures of
				// other commands are ignored here.
				if (Packet.byteArrayToInt_Little(data) == 8193) {
					event_list.clear();
					showResult();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void showResult() {
		dismissProgressDialog();
		adapter.notifyDataSetChanged();
		// An empty result keeps txtLoading visible but changes its text to the no-result message.
		if (event_list.isEmpty()) {
			txtLoading.setText(R.string.tips_search_event_no_result);
		} else {
			txtLoading.setVisibility(View.GONE);
		}
	}

	private void showProgressDialog() {
		// Any earlier dialog is closed first, so repeated searches do not stack spinner dialogs.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(EventListActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getText(R.string.txt_loading));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * Reads the activity's event_list directly and keeps no copy; getItemId simply returns the
	 * position.
	 */
	private class EventListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EventListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		public int getCount() {
			return event_list.size();
		}

		public Object getItem(int position) {
			return event_list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a reused convertView gets every text set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.event_list, null);
			}
			VelreViaDefines.HI_P2P_FILE_INFO info = event_list.get(position);
			// The array is read for each row; an event type outside the array shows as empty text.
			String[] types = getResources().getStringArray(R.array.event_type);
			// Example: a length of 3725 seconds shows as 01:02:05, since 3725 / 3600 = 1, 3725 /
			// 60 % 60 = 2 and 3725 % 60 = 5.
			int len = info.u32Length;
			((TextView) convertView.findViewById(R.id.txtStartTime)).setText(info.sStartTime.toString());
			((TextView) convertView.findViewById(R.id.txtSearchTimeDuration)).setText(String.format(
					"%02d:%02d:%02d", len / 3600, len / 60 % 60, len % 60));
			((TextView) convertView.findViewById(R.id.txtEventType)).setText(
					info.u32EventType >= 0 && info.u32EventType < types.length ? types[info.u32EventType] : "");
			return convertView;
		}
	}
}
