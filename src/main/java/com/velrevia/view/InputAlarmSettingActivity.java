/*
 * Shows and changes one camera's input alarm setting, an on/off switch plus an open/close state.
 * onCreate finds the camera in MainActivity.CameraList whose UID matches the "dev_uid" extra,
 * ignoring case. It registers this activity for IO replies, sends type 16680 with an empty payload
 * and shows a spinner. Replies arrive in receiveIOCtrlData and are posted to the handler. A 16680
 * reply fills the widgets; a 16681 reply only closes the spinner. Once the first 16680 reply has
 * arrived, each tap sends a 16681 request built from the widget states. onDestroy unregisters the
 * listener.
 */
package com.velrevia.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.velrevia.VelreViaDefines;
import com.velrevia.control.Camera;
import com.velrevia.control.IRegisterIOListener;
import com.symeto.vipcam.R;

public class InputAlarmSettingActivity extends Activity implements android.view.View.OnClickListener, IRegisterIOListener {
    /**
     * Stays null until the first 16680 reply is parsed; the click handlers test it, so no 16681
     * request goes out before the camera's state has been shown.
     */
    VelreViaDefines.HI_P2P_INPUT_ALARM_INFO input_alarm_info = null;
    /**
     * Created in a field initialiser on the activity's thread, so handleMessage runs there and may
     * touch the widgets; msg.what holds the IO type and the payload is under "data".
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");
            switch (msg.what) {
                case 16680:
                    // u32Enable of 1 checks the switch and any other value unchecks it. u32State
                    // of 1 selects the open button and any other value selects close.
                    InputAlarmSettingActivity.this.input_alarm_info = new VelreViaDefines.HI_P2P_INPUT_ALARM_INFO(data);
                    InputAlarmSettingActivity.this.input_alarm_switch.setChecked(InputAlarmSettingActivity.this.input_alarm_info.u32Enable == 1);
                    if (InputAlarmSettingActivity.this.input_alarm_info.u32State == 1) {
                        InputAlarmSettingActivity.this.input_alarm_mode_open.setChecked(true);
                    } else {
                        InputAlarmSettingActivity.this.input_alarm_mode_close.setChecked(true);
                    }
                    if (InputAlarmSettingActivity.this.progressDialog != null) {
                        InputAlarmSettingActivity.this.progressDialog.dismiss();
                        return;
                    }
                    return;
                // Only closes the spinner; the widgets keep the states the user just set and are
                // not re-read from this reply.
                case 16681:
                    if (InputAlarmSettingActivity.this.progressDialog != null) {
                        InputAlarmSettingActivity.this.progressDialog.dismiss();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    private ToggleButton input_alarm_switch;
    private RadioButton input_alarm_mode_open, input_alarm_mode_close;

    private Button btnCancel, btnOK;
    /**
     * Holds the dialog from the latest showProgressDialog call; the handler and onDestroy dismiss
     * that one.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays null if no listed camera matches the UID; input_alarm_info then also stays null, so
     * every click handler does nothing.
     */
    private MyCamera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_alarm_settings);

        // The intent must carry extras with a "dev_uid" string, because devUID is dereferenced for
        // each listed camera.
        Bundle bundle = getIntent().getExtras();
        String devUID = bundle.getString("dev_uid");
        for (MyCamera c : MainActivity.CameraList) {
            if (devUID.equalsIgnoreCase(c.getUID())) {
                mCamera = c;
                // The listener is registered before the request is sent, so the 16680 reply can be
                // delivered to receiveIOCtrlData.
                mCamera.registerIOListener(this);
                mCamera.sendIOCtrl(16680, new byte[0]);
                showProgressDialog();
                // Only the first matching camera is used.
                break;
            }
        }
        input_alarm_switch = (ToggleButton) findViewById(R.id.toggle_input_alarm);
        input_alarm_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (input_alarm_info != null) {
                    ToggleButton tswitch = (ToggleButton) view;
                    Log.v("velrevia", "click ...." + tswitch.isChecked());
                    // Sends the new switch state together with the state the buttons show.
                    mCamera.sendIOCtrl(16681, VelreViaDefines.HI_P2P_INPUT_ALARM_INFO.parseContent(0, tswitch.isChecked() ? 1 : 0, input_alarm_mode_open.isChecked() ? 1 : 0));
                    // The spinner stays up until the 16681 reply dismisses it, or the user cancels
                    // it.
                    showProgressDialog();
                }
            }
        });

        input_alarm_mode_open = (RadioButton) findViewById(R.id.radio_input_alarm_status_open);
        input_alarm_mode_close = (RadioButton) findViewById(R.id.radio_input_alarm_status_close);
        input_alarm_mode_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (input_alarm_info != null) {
                    // Sends the enable flag the switch shows and sets the state to 1. The close
                    // button below sends 0 instead.
                    mCamera.sendIOCtrl(16681, VelreViaDefines.HI_P2P_INPUT_ALARM_INFO.parseContent(0, input_alarm_switch.isChecked() ? 1 : 0, 1));
                    showProgressDialog();
                }
            }
        });
        input_alarm_mode_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (input_alarm_info != null) {
                    // Same as the open button but with state 0; the enable flag again comes from
                    // the switch.
                    mCamera.sendIOCtrl(16681, VelreViaDefines.HI_P2P_INPUT_ALARM_INFO.parseContent(0, input_alarm_switch.isChecked() ? 1 : 0, 0));
                    showProgressDialog();
                }
            }
        });
        //button for back
        btnCancel = (Button) findViewById(R.id.title_btn_back);
        btnCancel.setOnClickListener(this);
    }

    /**
     * Title-bar clicks: the back button leaves without sending anything.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_back:
                this.quit(false);
                return;
            case R.id.title_btn_right:
                this.quit(true);
                return;
            default:
                return;
        }
    }


    /**
     * With isPressOK false the activity finishes and plays the slide transition; with true it only
     * shows the spinner.
     */
    private void quit(boolean isPressOK) {
        if (isPressOK) {
            showProgressDialog();
        } else {
            this.finish();
            overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        }
    }

    /**
     * Stops the camera from delivering replies to a destroyed activity, and closes a spinner still
     * showing.
     */
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.unregisterIOListener(this);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The back key runs quit(false) and then still passes the event to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                this.quit(false);
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only replies from the camera this screen uses are forwarded. The data is wrapped in a Bundle
     * so the handler can process it on the activity's thread.
     */
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

        if (mCamera == camera) {
            Bundle bd = new Bundle();
            bd.putInt("sessionChannel", avChannel);
            bd.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bd);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Each call builds and shows a new spinner and stores it in progressDialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key can cancel it but a touch outside cannot; the empty listeners mean
        // cancelling just closes it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.setMessage(getText(R.string.txt_loading));
        progressDialog.show();
    }
}
