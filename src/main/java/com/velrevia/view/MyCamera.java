/*
 * Extends Camera with the per-device data the app keeps, a buffer that reassembles an image sent
 * in chunks, and push-notification binding. reciveBmpBuffer fills bmpBuffer chunk by chunk, and
 * getBmpBuffer hands the result out once and clears it. Bind and unbind run on background threads.
 * Each thread first calls doGetSubID to register and obtain a subid, then binds or unbinds the
 * token address through HiPushAPI. It records pushon in the device's Subid_<UID> preferences and
 * reports the outcome to the single registered IPushBindCallback.
 */
package com.velrevia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.velrevia.Packet;
import com.velrevia.control.Camera;
import com.velrevia.push.HiPushAPI;

import java.util.UUID;

public class MyCamera extends Camera {

	/**
	 * Random per instance, so two MyCamera objects for the same UID get different values.
	 */
	public String sUUID;
	public String mName;
	public boolean Online;
	public int Mode;
	public long DBID;
	public String Status;
	public int EventNotification;
	public int ChannelIndex;
	public Bitmap Snapshot;
	
	public static final int PUSH_BIND = 0x00;//绑定
	public static final int PUSH_UNBIND = 0x01;//解绑
	
	/**
	 * Holds the image being assembled; null between images. curbmpPos is the write offset into it.
	 */
	private byte[] bmpBuffer = null;

	public boolean isFirstLogin = true;
	/**
	 * Separate from the public Status field that the constructor sets; getStatus and setStatus use
	 * only this one, and isOnline likewise is separate from Online.
	 */
	private String status = "";
	private boolean isOnline = false;

	public int alarmState = 0;

	/**
	 * The uid goes to the base class through setmDevUID and is read back by getUID; VideoQuality
	 * is a base-class field.
	 */
	public MyCamera(long db_id, String name, String uid, String status,
			int event_notification, int camera_channel,
			Bitmap snapshot, int videoQuality) {
		mName = name;
		DBID = db_id;
		Status = status;
		EventNotification = event_notification;
		ChannelIndex = camera_channel;
		Snapshot = snapshot;
		VideoQuality = videoQuality;
		Online = false;
		setmDevUID(uid);
		sUUID = UUID.randomUUID().toString();
		
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getUID() {
		return getmDevUID();
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Push counts as on only when pushon is 1; a missing key (-1) or the 0 written by an unbind
	 * both mean off.
	 */
	public boolean getIsPushOn(Context c)
	{
		String pDID = this.getUID();
		SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE);
		int pushOn = setting.getInt("pushon", -1);
		return pushOn==1;
	}
	
	
	/**
	 * Every chunk has a 10-byte header, and only bytes from offset 10 onward are copied. When
	 * bmpBuffer is null, the chunk starts a new image and its first four bytes give the total
	 * length as a little-endian int. Example: a total of 2500 with chunks of 1010 bytes moves
	 * curbmpPos 0, 1000, 2000. Chunks shorter than 10 bytes are ignored.
	 */
	public void reciveBmpBuffer(byte[] byt)
	{
		if(byt.length<10)
			return;
		
		if(bmpBuffer == null){
			curbmpPos = 0;
			
			int buflen = Packet.byteArrayToInt_Little(byt, 0);

			if(buflen<=0)
				return;
			
			// A length too large to allocate leaves bmpBuffer null, so the next chunk is read as
			// the start of a new image.
			try {
				bmpBuffer = new byte[buflen];
			} catch (OutOfMemoryError e) {
				bmpBuffer = null;
				return;
			}
			

		}

		// Compares the payload with the space left, so the copy never passes the buffer end.
		// Example: with 500 bytes left, a 1010-byte chunk carries a 1000-byte payload, so the
		// partial image is dropped and the next chunk starts a new one.
		if(curbmpPos < 0 || byt.length-10 > bmpBuffer.length-curbmpPos){
			bmpBuffer = null;
			curbmpPos = 0;
			return;
		}

		System.arraycopy(byt, 10, bmpBuffer, curbmpPos, byt.length-10);
		curbmpPos += byt.length-10;
		Log.e("camera", "recivebmpbuffer");
	}
	int curbmpPos = 0;
	/**
	 * Hands the buffer out once and clears it, so the next chunk starts a new image.
	 */
	public byte[] getBmpBuffer()
	{
		byte[] temp = bmpBuffer;
		bmpBuffer = null;
		return temp;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	private class ThreadBind extends Thread {

		String pDID;

		public ThreadBind(Context cc, String did) {
			c = cc;
			pDID = did;
		}
		private Context c;

		/**
		 * doGetSubID registers again on every run, and its result decides whether binding happens.
		 * Binding needs a positive subid and a stored token. On success, pushon=1 is saved before
		 * the callback receives PUSH_BIND with 1; on failure it receives 0.
		 */
		public void run() {
			SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE); 
			int subID = setting.getInt("subid", -1);
			int bind_sucess = 0;
			subID = doGetSubID(c,pDID);
			if(subID>0)
			{
				String mXinGeToken = c.getSharedPreferences("XINGETOKEN",Context.MODE_PRIVATE).getString("TOKEN",null);
				if(mXinGeToken==null)
				{
					Log.v("velrevia", "mXinGeToken is null");
				}else
				{
					
					String pUser = "admin";
					String pPwd = "YOUR_PUSH_PASSWORD";
					String pCompany = "velrevia";
					
					String pAddr = "xinge:vipcam:android:" + mXinGeToken;
					Log.v("velrevia", "doBindPush pAddr:" + pAddr);
					int r = HiPushAPI.HIPUSH_Bind(subID, pUser, pPwd, pCompany,
							pAddr);
					if(r==0)
					{
						setting.edit().putInt("pushon", 1).commit();
						bind_sucess = 1;
					}else
					{
						bind_sucess = 0;
					}

					if(MyCamera.this.pushCallback!=null){
						MyCamera.this.pushCallback.onPushBind(MyCamera.PUSH_BIND, bind_sucess);
					}
					
					Log.i("velrevia", "===ThreadInit exit===");
				}
			}
			
		};
		
		
	}

	private class ThreadUnBind extends Thread {

		String pDID;

		public ThreadUnBind(Context cc, String did) {
			c = cc;
			pDID = did;
		}
		private Context c;

		/**
		 * Same steps as the bind thread, but calls HIPUSH_unBind, writes pushon=0 on success and
		 * reports PUSH_UNBIND.
		 */
		public void run() {
			SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE); 
			int subID = setting.getInt("subid", -1);
			int bind_sucess = 0;
			subID = doGetSubID(c,pDID);
			if(subID>0)
			{
				String mXinGeToken = c.getSharedPreferences("XINGETOKEN",Context.MODE_PRIVATE).getString("TOKEN",null);
				if(mXinGeToken==null)
				{
					Log.v("velrevia", "mXinGeToken is null");
				}else
				{
					
					String pUser = "admin";
					String pPwd = "YOUR_PUSH_PASSWORD";
					String pCompany = "velrevia";
					
					String pAddr = "xinge:vipcam:android:" + mXinGeToken;
					Log.v("velrevia", "doBindPush pAddr:" + pAddr);
					int r = HiPushAPI.HIPUSH_unBind(subID, pUser, pPwd, pCompany,
							pAddr);
					if(r==0)
					{
						setting.edit().putInt("pushon", 0).commit();
						bind_sucess = 1;
					}else
					{
						bind_sucess = 0;
					}

					if(MyCamera.this.pushCallback!=null){
						MyCamera.this.pushCallback.onPushBind(MyCamera.PUSH_UNBIND, bind_sucess);
					}
					
					Log.i("velrevia", "===ThreadInit exit===");
				}
			}
			
		}
	}

	public interface IPushBindCallback {
		public void onPushBind(int cmd, int sucess);
	}
	/**
	 * A single slot: registering replaces any earlier listener, and unRegisterPushBindListener
	 * clears it whatever argument is passed. The callback is invoked from the bind threads.
	 */
	private IPushBindCallback pushCallback = null;
	
	public void registerPushBindListener(IPushBindCallback onCallback)
	{
		pushCallback = onCallback;
	}
	
	public void unRegisterPushBindListener(IPushBindCallback onCallback)
	{
		pushCallback = null;
	}
	
	/**
	 * Does nothing unless getCmdFunction(0x4121) returns true.
	 */
	public void doBindPush(Context c,String did) {
		
		if(this.getCmdFunction(0x4121))
		{
			new ThreadBind(c,did).start();
		}
	}
	

	/**
	 * Writes delete=1 to the device's preferences and then starts the unbind for this camera's
	 * UID, under the same getCmdFunction check.
	 */
	public void deletePush(Context c)
	{
		
		if(this.getCmdFunction(0x4121))
		{
			String pDID = this.getUID();
			
			SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE); 
			setting.edit().putInt("delete", 1).commit();
			doUnBindPush(c,pDID);
		}
		
		
	}
	
	public void doUnBindPush(Context c,String did) {
		
		if(this.getCmdFunction(0x4121))
		{		
			new ThreadUnBind(c,did).start();
		}
	}
	
	/**
	 * Called only from the bind threads. Returns -1 when no token is stored. Otherwise it returns
	 * SubID[0], which starts at 0, so a result left untouched fails the callers' subID>0 test. The
	 * id is saved as subid only when HIPUSHRegist returns r >= 0.
	 */
	private int doGetSubID(Context c,String did) {
		String mXinGeToken = c.getSharedPreferences("XINGETOKEN",Context.MODE_PRIVATE).getString("TOKEN",null);
		int ret = -1;
		if(mXinGeToken==null)
		{
			Log.v("velrevia", "mXinGeToken is null");
		}else
		{
			String pUser = "admin";
			String pPwd = "YOUR_PUSH_PASSWORD";
			String pCompany = "velrevia";
			String pDID = did;
			String pAddr = "xinge:vipcam:android:" + mXinGeToken;
			Log.v("velrevia", "doGetSubID pAddr:" + pAddr);
			int[] SubID = new int[1];
			int r = HiPushAPI.HIPUSHRegist(pUser, pPwd, pCompany, pDID, pAddr,
					SubID);
			if(r>=0)
			{
				SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE); 
				setting.edit().putInt("subid", SubID[0]).commit();
			}
			ret = SubID[0];	
		}
		return ret;
	}
	
	/**
	 * Static, so it works without a MyCamera object. It uses the subid saved earlier instead of
	 * registering again, and it starts the unbind only when a token exists and that id is
	 * positive.
	 */
	public static void unBindWithDid(Context c,String did)
	{

		String mXinGeToken = c.getSharedPreferences("XINGETOKEN",Context.MODE_PRIVATE).getString("TOKEN",null);
		if(mXinGeToken==null)
		{
			Log.v("velrevia", "mXinGeToken is null");
		}else
		{
			SharedPreferences setting = c.getSharedPreferences("Subid_"+did, Context.MODE_PRIVATE); 
			int subID = setting.getInt("subid", -1);

			if(subID>0)
			{
				new ThreadUnBindWithDid(c, did,mXinGeToken,subID).start();
			}
			
		}
	}
	static class ThreadUnBindWithDid extends Thread {

		String pDID;

		String mXinGeToken;
		int subID;
		public ThreadUnBindWithDid(Context cc, String did,String token,int subid) {
			c = cc;
			pDID = did;
			mXinGeToken = token;
			subID = subid;
			
		}
		private Context c;

		/**
		 * On success it writes pushon=0. No callback is made, since there is no camera instance to
		 * hold one.
		 */
		public void run() {
			
			String pUser = "admin";
			String pPwd = "YOUR_PUSH_PASSWORD";
			String pCompany = "velrevia";
			
			String pAddr = "xinge:vipcam:android:" + mXinGeToken;
			Log.v("velrevia", "doBindPush pAddr:" + pAddr);
			int r = HiPushAPI.HIPUSH_unBind(subID, pUser, pPwd, pCompany,
					pAddr);
			if(r==0)
			{
				SharedPreferences setting = c.getSharedPreferences("Subid_"+pDID, Context.MODE_PRIVATE); 
				setting.edit().putInt("pushon", 0).commit();
			}
			

			
			Log.i("velrevia", "===ThreadInit exit===");		
			
		}
	}
}
