/*
 * Wraps the PPCS peer-to-peer library in HI_P2P-style calls that return their own negative status
 * codes: library start-up and network check, session open, status and close, command exchange on a
 * channel, and frame reads and writes. HI_P2P_Init must succeed before sessions are opened, and
 * the handle HI_P2P_SessionOpen returns feeds every later call. A command goes out through
 * HI_P2P_Cmd_Request and HI_P2P_ChannelWrite, and its answer comes back as a header and then a
 * body through HI_P2P_Cmd_ReadResponse. Frame reads depend on a per-thread staging buffer that
 * HI_P2P_StartChannel creates and HI_P2P_StopChannel removes, so each reading thread must call
 * them around its reads.
 */
package com.velrevia;

import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;

public class VelreVia {
    /**
     * Size of each thread's staging buffer, the value HI_P2P_StartChannel returns after draining,
     * and the read limit it uses; HI_P2P_SYUN_SendFrame uses the same number as its write-buffer
     * ceiling.
     */
    public final static int HI_P2P_MAX_FRAME_SIZE = 6415200;
    /**
     * Largest single PPCS_Write in HI_P2P_SYUN_SendFrame; a 70000-byte frame goes out as 32768,
     * 32768 and 4464 bytes.
     */
    public static final int MAX_P2P_SEND_SIZE = (1024 * 32);
    /**
     * Frame staging buffer of each reading thread, so sessions and channels read apart; none means
     * that thread's reading is stopped.
     */
    private static final ThreadLocal<byte[]> readFreamBuff = new ThreadLocal<byte[]>();

    /**
     * Returns the PPCS API version as an int; pstruSDKInfo is never written, and the big-endian
     * bytes of the version are only logged.
     */
    public static int HI_P2P_GetSDKInfo(byte[] pstruSDKInfo)
    {
        int ver 		= PPCS_APIs.PPCS_GetAPIVersion();
        Log.v("VelreVia", "-------------HI_P2P_GetSDKInfo:"+ver);
        byte b_ver[] = Packet.intToByteArray_Big(ver);
        for(int i=0;i<4;i++)
            Log.v("VelreVia", "i-------------HI_P2P_GetSDKInfo:"+b_ver[i]);

        return ver;
    }

    /**
     * Parses pstruDoc into an HI_P2P_S_DOC, initialises the library with its strSvr field, then
     * runs network detection; a failure in either step returns -1000, and success returns 0.
     */
    public static int HI_P2P_Init(byte[] pstruDoc)
    {
        int nRet;
        Log.v("VelreViaSDK", "HI_P2P_Init");
        VelreViaDefines.HI_P2P_S_DOC pDoc = new VelreViaDefines.HI_P2P_S_DOC(pstruDoc);
        nRet = PPCS_APIs.PPCS_Initialize(pDoc.strSvr);
        Log.v("VelreVia", "-------------PPCS_Initialize:"+nRet);
        if(nRet != 0)
        {
            Log.v("VelreVia", "PPCS_Initialize error" + nRet);
            return -1000;
        }else
        {

            st_PPCS_NetInfo NetInfo = new st_PPCS_NetInfo();
            // NetInfo is filled by the detection and is only logged; it does not change the
            // result.
            nRet = PPCS_APIs.PPCS_NetworkDetect(NetInfo, 0);
            if(nRet != 0)
            {
                Log.v("VelreVia", "PPCS_NetworkDetect error" + nRet);
                return -1000;
            }else
            {
                Log.v("VelreVia", "Internet:"+NetInfo.bFlagInternet
                        +"\nHost:"+NetInfo.bFlagHostResolved
                        +"\nbFlagServerHello:"+NetInfo.bFlagServerHello
                        +"\nNAT_Type:"+NetInfo.NAT_Type
                        +"\nMyLanIP:"+NetInfo.getMyLanIP()
                        +"\nMyWanIP:"+NetInfo.getMyWanIP());
                return 0;
            }

        }
    }

    /**
     * Passes the library's deinitialise result straight back.
     */
    public static int HI_P2P_DeInit()
    {
        return PPCS_APIs.PPCS_DeInitialize();
    }

    public static int HI_P2P_SvrStatus(int pu32Status)
    {
        return 0;
    }



    /**
     * PPCS_Check fills stSInfo; on failure a timeout maps to -1005, an invalid ID or -9 maps to
     * -1008, and anything else maps to -1006. On success it writes 8 bytes (flag, connect time)
     * into pstruSeAttr, so the caller must supply at least 8 bytes. The flag is 1 for mode 1, 2
     * when the address check finds the peer on the LAN, and 0 otherwise.
     */
    public static int HI_P2P_SessionStatus(int u32Handle,byte[] pstruSeAttr,st_PPCS_Session stSInfo)
    {
        int s32Ret;

        s32Ret = PPCS_APIs.PPCS_Check(u32Handle, stSInfo);

        if(s32Ret != 0)
        {
            Log.v("VelreVia", "PPCS_Check errror:"+s32Ret);
            if(s32Ret == PPCS_APIs.ERROR_PPCS_TIME_OUT)
            {
                return -1005;
            }else if(s32Ret == PPCS_APIs.ERROR_PPCS_INVALID_ID || s32Ret == -9)
            {
                return -1008;
            }
            return -1006;
        }

        {
            int i,mypos,remotepos,wanpos;
            VelreViaDefines.HI_P2P_S_SESTAT sestat = new VelreViaDefines.HI_P2P_S_SESTAT();
            boolean isLan = true;
            String myIP, remoteIP, wanIP,m,r,w;

            sestat.u32ConnTime = stSInfo.getConnectTime();
            myIP = stSInfo.getMyLocalIP();
            remoteIP = stSInfo.getRemoteIP();
            wanIP = stSInfo.getMyWanIP();

            if(myIP == null || remoteIP == null || wanIP == null)
            {
                return -1006;
            }
            if(myIP.length() < 7 || remoteIP.length() < 7 || wanIP.length() < 7)
            {
                return -1006;
            }

            // Mode 1 sets flag 1 directly and skips the address comparison.
            if(stSInfo.getMode() != 1)
            {
                // compare the leading address octets to decide whether the peer is on the LAN
                for(i=0; i<2; i++)
                {
                    if(stSInfo.getMode() == 1)
                    {
                        isLan = false;
                        break;
                    }
                    mypos=myIP.indexOf(".");
                    remotepos=remoteIP.indexOf(".");
                    wanpos=wanIP.indexOf(".");
                    // If any of the three strings has no dot left, the peer is treated as not on
                    // the LAN.
                    if(remotepos > 0 && mypos > 0 && wanpos > 0)
                    {
                        m=myIP.substring(0,mypos);
                        r=remoteIP.substring(0,remotepos);
                        w=wanIP.substring(0,wanpos);
                        // When both the local and WAN addresses start with octet 0, the peer
                        // counts as LAN whatever the remote address is.
                        if(m.equals("0") && w.equals("0"))
                        {
                            isLan = true;
                            break;
                        }

                        if(!r.equals(m))
                        {
                            isLan = false;
                            break;
                        }

                        // Only the local and remote strings are shortened, so w keeps the WAN
                        // address's first octet in both rounds.
                        myIP=myIP.substring(mypos+1,myIP.length());
                        remoteIP=remoteIP.substring(remotepos+1,remoteIP.length());

                    }
                    else
                    {
                        isLan = false;
                        break;
                    }
                } // end for
                if(isLan)
                {
                    sestat.u32Flag = 2;
                }else
                {
                    sestat.u32Flag = 0;
                }
            }else
            {
                sestat.u32Flag = 1;
            }
            // Packs the flag and connect time, and only the first 8 bytes of the result are copied
            // out.
            byte seAttr[] = VelreViaDefines.HI_P2P_S_SESTAT.parseContent(sestat.u32Flag, sestat.u32ConnTime);
            System.arraycopy(seAttr, 0, pstruSeAttr, 0, 8);
        }
        return 0;
    }

    /**
     * Parses pstruSeAttr into an HI_P2P_S_SEATTR and connects to its UID on its port. The raw
     * connect result goes into pu32Handle[0] even when it is an error. A non-negative result is
     * the session handle and is returned. A timeout maps to -1005, an invalid ID or -9 maps to
     * -1008, and any other failure maps to -1013.
     */
    public static int HI_P2P_SessionOpen(int[] pu32Handle,byte[] pstruSeAttr)
    {
        VelreViaDefines.HI_P2P_S_SEATTR seAttr = new VelreViaDefines.HI_P2P_S_SEATTR(pstruSeAttr);
        String uid = Packet.getString(seAttr.strUUID);
        Log.v("VelreVia", "-------------HI_P2P_SessionOpen  uid:"+uid);

        int ret = PPCS_APIs.PPCS_Connect(uid, (byte) 1, seAttr.u16Port);
        pu32Handle[0] = ret;
        if(ret < 0)
        {
            if(ret == PPCS_APIs.ERROR_PPCS_TIME_OUT)
            {
                return -1005;
            }else if(ret == PPCS_APIs.ERROR_PPCS_INVALID_ID || ret == -9)
            {
                return -1008;
            }
            Log.v("VelreVia", "PPPP_Connect error:"+ret);
            return -1013;
        }
        return ret;
    }

    /**
     * Force-closes the session and returns the library's result unchanged.
     */
    public static int HI_P2P_SessionClose(int u32Handle)
    {
        Log.e("HiChipsSdk", "PPCS_APIs.PPCS_ForceClose:"+u32Handle);

        return PPCS_APIs.PPCS_ForceClose(u32Handle);
    }

    /**
     * The length check comes before the channel check, so a 2000-byte request on channel 1 returns
     * -1010. A valid request is framed with the fixed flag, the type and the length, then written
     * with header size plus data length; for example, 20 data bytes are sent as 20 +
     * HI_P2P_S_HEADER.sizeof() bytes.
     */
    public static int HI_P2P_Cmd_Request(int u32Handle,int u32Chn,int u32CmdType,
                                         byte[] sCmdData,int u32DataLen)
    {
        VelreViaDefines.HI_P2P_CMD sP2PReq = null;
        if(u32DataLen > 1000)
        {
            Log.v("HiChipsSdk", "HI_P2P_Cmd_Request len error ,over:" + 1000);
            return -1010;
        }
        if(u32Chn != 0)
        {
            Log.v("HiChipsSdk", "HI_P2P_Cmd_Request channel error");
            return -1011;
        }

        sP2PReq = new VelreViaDefines.HI_P2P_CMD();
        // HI_P2P_Cmd_ReadResponse rejects any reply whose header flag differs from this same
        // constant.
        sP2PReq.sHead.u32Flag= -1717986919;
        sP2PReq.sHead.u32Type = u32CmdType;
        sP2PReq.sHead.u32Lens = u32DataLen;

        // With null data the header still declares u32DataLen bytes, and the zeros already in
        // CmdBuf are what gets sent.
        if(sCmdData != null)
        {
            System.arraycopy(sCmdData, 0, sP2PReq.CmdBuf, 0, u32DataLen);
        }

        return HI_P2P_ChannelWrite(u32Handle,u32Chn, sP2PReq, u32DataLen+VelreViaDefines.HI_P2P_S_HEADER.sizeof());
    }



    /**
     * Serialises the whole command and passes u32BufLen as the write length. Any negative write
     * result becomes -1012; otherwise it returns 0, and the byte count from the write is not kept.
     */
    public static int HI_P2P_ChannelWrite(int u32Handle,int u32Channel,VelreViaDefines.HI_P2P_CMD pu8Buf, int u32BufLen)
    {

        byte pcBuf[] = pu8Buf.parseContent();
        int s32Ret;

        s32Ret =PPCS_APIs.PPCS_Write(u32Handle ,(byte)u32Channel,pcBuf,u32BufLen);

        if ( s32Ret < 0 )
        {
            return -1012;
        }


        return 0;

    }


    /**
     * Reads a reply in two PPCS_Read calls on the same channel, first a fixed-size header and then
     * the body it announces, both into the start of sCmdData. Only channels 0 and 4 are accepted.
     * The reply type goes little-endian into u32CmdType[0..3], and the return value is the body
     * length.
     */
    public static int HI_P2P_Cmd_ReadResponse(int u32Handle,int u32Chn,byte []u32CmdType, byte[] sCmdData,
                                              int u32DataLen,int u32TimeOutMs)
    {
        int s32Ret;
        int bodyLen;
        VelreViaDefines.HI_P2P_S_HEADER sHead;
        int sNeedRead[] = {0};
        bodyLen =0;
        // Zeroes the reported type so that returns before the header is read leave 0 there.
        System.arraycopy(Packet.intToByteArray_Little(bodyLen), 0, u32CmdType, 0, 4);

        if((u32Chn != 0) && (u32Chn != 4))
        {
            Log.i("VelreVia", "HI_P2P_Cmd_ReadResponse channel error");
            return -1011;
        }

        // The first read asks for exactly one header.
        sNeedRead[0] = VelreViaDefines.HI_P2P_S_HEADER.sizeof();

        s32Ret =PPCS_APIs. PPCS_Read(u32Handle, (byte)u32Chn, sCmdData, sNeedRead, u32TimeOutMs);
        if(s32Ret < 0)
        {
            if(s32Ret == PPCS_APIs.ERROR_PPCS_TIME_OUT)
            {
                Log.i("VelreVia", "PPCS_Read :time out  error");
                return -1005;
            }
            Log.i("VelreVia", "HI_ReadCmd:PPCS_Read error:" + s32Ret);
            return -1007;
        }

        sHead = new VelreViaDefines.HI_P2P_S_HEADER(sCmdData);
        // The header is parsed before the body read overwrites the same array. A declared length
        // above sCmdData.length returns -1007 without reading the body.
        sNeedRead[0] = sHead.u32Lens;

        Log.v("velrevia", "respons status:"+sHead.s32Status);
        if ( sNeedRead[0] > sCmdData.length )
        {
            Log.i("VelreVia", "HI_ReadCmd: response length error:" + sNeedRead[0]);
            return -1007;
        }
        if ( sNeedRead[0] > 0 )
        {
            s32Ret  = PPCS_APIs.PPCS_Read(u32Handle, (byte)u32Chn, sCmdData, sNeedRead, u32TimeOutMs);
            if (s32Ret < 0 )
            {
                if(s32Ret == PPCS_APIs.ERROR_PPCS_TIME_OUT)
                {
                    return -1005;
                }

                return -1007;
            }
            // Counts the length left in sNeedRead after the read, not the length the header
            // declared.
            bodyLen += sNeedRead[0];
        }

        // The type is reported before the flag and status checks, so the caller also sees it with
        // -1001 and -1008.
        System.arraycopy(Packet.intToByteArray_Little(sHead.u32Type),0, u32CmdType, 0, 4);

        if(sHead.u32Flag != -1717986919)
        {
            Log.i("VelreVia", "HI_ReadCmd: head param flag error:"
                    +"u32CmdType"+ u32CmdType + "   recv type:"+sHead.u32Type);
            return  -1001;
        }

        if ( sHead.s32Status != 0 )
        {
            Log.i("VelreVia", "HI_ReadCmd: device staus error");
            return -1008;
        }
        // Returns 0 when the header announced no body.
        return bodyLen;
    }



    /**
     * Allocates the calling thread's staging buffer only if it has none. While the buffer check
     * of session 0, on the channel numbered by the handle, passes, it reads and drops the frames
     * waiting on the channel until a read fails; when that check fails it drops nothing. The
     * reading threads call this after the camera has begun to send, so a check of their own
     * session and channel would drop the stream's first frames. While the thread already has a
     * buffer it returns 0 at once.
     */
    public static int HI_P2P_StartChannel(int u32Handle,int u32Chn)
    {
        if (null == readFreamBuff.get())
        {
            int ret;

            readFreamBuff.set(new byte[HI_P2P_MAX_FRAME_SIZE]);

            do{
                int s32SessHdl = 0;
                int u32WSize[] = new int[1]; /**< Write Data Size in Buffer(Byte) */
                int u32RSize[] = new int[1]; /**< Read Data size in Buffer(Byte)  */
                int readLen = HI_P2P_MAX_FRAME_SIZE;

                int s32Ret = PPCS_APIs.PPCS_Check_Buffer(s32SessHdl ,(byte)u32Handle,u32WSize,u32RSize);
                if(s32Ret != 0)
                {
                    if(s32Ret == -13 || s32Ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE || s32Ret == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE)
                    {
                        return -1007;
                    }else
                    {
                        Log.i("VelreVia", "PPCS_Check_Buffer error:"+s32Ret);
                        return -1009;
                    }

                }

                // For the 5000 ms used here, HI_P2P_ReadFrame allows 5000/300 = 16 empty-buffer
                // tries, which is raised to its floor of 33.
                ret = HI_P2P_ReadFrame(u32Handle,u32Chn, readFreamBuff.get(), readLen, 5000);
                Log.e("velrevia", "HI_P2P_StartChannel:"+ret);
                if(ret < 0)
                {
                    break;
                }
            }while(true);

            // The buffer is set before the loop, so an error return above still leaves it in place
            // and a later call returns 0 without draining.
            return HI_P2P_MAX_FRAME_SIZE;
        }
        return 0;
    }

    /**
     * Affects only the calling thread, and the handle and channel are not used.
     */
    public static int HI_P2P_StopChannel(int u32Handle,int u32Chn)
    {
        // Dropping the thread's buffer makes its later frame reads return -1002 and lets its next
        // HI_P2P_StartChannel allocate and read again.
        readFreamBuff.remove();
        return 0;
    }



    /**
     * Frames are written in 32 KB pieces by HI_P2P_SYUN_SendFrame.
     */
    public static int HI_P2P_WriteFrame(int u32Handle,int u32Chn, byte[] pu8Buf, int u32Length)
    {
        return HI_P2P_SYUN_SendFrame(u32Handle,u32Chn, pu8Buf, u32Length);
    }

    /**
     * Retries HI_P2P_SYUN_ReadFrame until it returns 0 or more, which includes the positive
     * playback end markers. -1009 is retried up to s32MaxTries times, -1005 is retried without
     * being counted, and any other error is returned at once. No pause is made here between tries.
     */
    public static int HI_P2P_ReadFrame(int u32Handle,int u32Chn,byte[] pu8Buf, int u32MaxLen, int u32TimeOutMs)
    {
        int s32Ret = 0;
        int s32ErrorCount = 0;
        // The try count is the timeout divided by 300 and clamped to 33..200: 5000 ms gives 33,
        // 30000 ms gives 100, and 90000 ms gives 200.
        int s32MaxTries = u32TimeOutMs/300;

        if(s32MaxTries < 33)
        {
            s32MaxTries = 33;
        }else if(s32MaxTries > 200)
        {
            s32MaxTries = 200;
        }

        do {

            s32Ret = HI_P2P_SYUN_ReadFrame(u32Handle, u32Chn, pu8Buf, u32MaxLen, u32TimeOutMs);
            if (s32Ret >= 0)
            {
                break;
            }

            if (s32Ret == -1009)
            {
                ++s32ErrorCount;
                if (s32ErrorCount >= s32MaxTries)
                {
                    break;
                }
            }
            else if (s32Ret != -1005)
            {
                break;
            }
        } while(true);

        return s32Ret;
    }


    /**
     * Reads one frame, header then body, into pu8Buf. The header goes to offset 0, and the body
     * goes through the thread's staging buffer to just after it. The result is header size plus
     * body length, a playback end marker, or a negative code.
     */
    private static int HI_P2P_SYUN_ReadFrame(int u32Handle, int u32Channel, byte[] pu8Buf, int u32BufLen, int u32TimeOutMs)
    {
        int s32Ret;
        VelreViaDefines.HI_P2P_S_AVFrame pAvFrame;
        int s32WSize[] = new int[1];
        int sReadLen[] = new int[1];

        int u32WSize[] = new int[1]; /**< Write Data Size in Buffer(Byte) */
        int u32RSize[] = new int[1]; /**< Read Data size in Buffer(Byte)  */
        int s32SessHdl;
        int curbuffpos = 0;

        if(pu8Buf == null)
        {
            return -1009;
        }

        s32SessHdl = u32Handle;

        s32Ret = PPCS_APIs.PPCS_Check_Buffer(s32SessHdl ,(byte)u32Channel,u32WSize,u32RSize);
        if(s32Ret != 0)
        {
            // A closed or invalid session, or -13, gives -1007 so the retry loop stops; other
            // check failures give -1009 and are retried.
            if(s32Ret == -13 || s32Ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE || s32Ret == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE)
            {
                return -1007;
            }else
            {
                Log.i("VelreVia", "PPCS_Check_Buffer error:"+s32Ret);
                return -1009;
            }
        }
        // An empty read buffer also gives -1009, so HI_P2P_ReadFrame counts it as a retry.
        if ( 0 == u32RSize[0] )
        {
            return -1009;
        }
        // Reads exactly one frame header into a separate array first, so its flag and length can
        // be checked before anything larger is read.
        byte [] headbuff = new byte[VelreViaDefines.HI_P2P_S_AVFrame.sizeof()];
        s32WSize[0] = VelreViaDefines.HI_P2P_S_AVFrame.sizeof();
        s32Ret = PPCS_APIs.PPCS_Read(s32SessHdl, (byte)u32Channel,headbuff, s32WSize, u32TimeOutMs);
        if(s32Ret != 0)
        {
            if(s32Ret == PPCS_APIs.ERROR_PPCS_TIME_OUT)
            {
                Log.i("VelreVia", "PPCS_Read frame head ERROR_PPCS_TIME_OUT:"+s32Ret);
                return -1005;
            }
            Log.i("VelreVia", "PPCS_Read frame head error"+s32Ret);
            return -1007;
        }

        if(s32WSize[0] <= 0)
        {
            Log.e("VelreVia", "data size:"+s32WSize[0]);
            return  -1007;
        }
        pAvFrame = new VelreViaDefines.HI_P2P_S_AVFrame(headbuff);
        System.arraycopy(headbuff, 0, pu8Buf, curbuffpos, s32WSize[0]);
        curbuffpos += s32WSize[0];

        // playback end markers are returned to the caller as-is
        if(pAvFrame.u32AVFrameFlag == 1174405120
                || pAvFrame.u32AVFrameFlag == 1174405122)
        {
            Log.e("VelreVia",  "HI_P2P_DEV_PLAYBACK_END_FLAG:"+pAvFrame.u32AVFrameFlag);
            return pAvFrame.u32AVFrameFlag;
        }else if(pAvFrame.u32AVFrameFlag != 1180063816
                && pAvFrame.u32AVFrameFlag != 1178687560)
        {
            Log.i("VelreVia", "PPCS_Read frame head param error:"+pAvFrame.u32AVFrameFlag);
            return  -1007;
        }
        // The body must fit after the header in pu8Buf: with a 6415200-byte buffer and a header of
        // H bytes, the body may be at most 6415200 − H bytes.
        if(pAvFrame.u32AVFrameLen > u32BufLen - s32WSize[0])
        {
            Log.i("VelreVia", "PPCS_Read big frame");
            return  -1007;
        }
        s32WSize[0] = pAvFrame.u32AVFrameLen;

        sReadLen[0]=s32WSize[0];
        // The thread's staging buffer exists only between its HI_P2P_StartChannel and
        // HI_P2P_StopChannel; outside that window every frame read fails with -1002.
        byte[] readFreamBuff = VelreVia.readFreamBuff.get();
        if(readFreamBuff == null)
        {
            return  -1002;
        }
        if(s32WSize[0] > readFreamBuff.length)
        {
            Log.i("VelreVia", "PPCS_Read big frame");
            return  -1007;
        }
        // Any nonzero read result, including a timeout, ends the frame with -1007. A full read
        // brings the remaining count to 0, and the next pass returns.
        do
        {
            if(s32WSize[0]  > 0)
            {
                s32Ret =PPCS_APIs. PPCS_Read(s32SessHdl, (byte)u32Channel, readFreamBuff, sReadLen, u32TimeOutMs);
                if(s32Ret != 0)
                {
                    Log.i("VelreVia", "PPCS_Read frame data error:"+s32Ret);
                    return -1007;
                }
                System.arraycopy(readFreamBuff, 0, pu8Buf, curbuffpos, s32WSize[0]);

                curbuffpos += sReadLen[0];
                s32WSize[0] = s32WSize[0] -sReadLen[0];
                // From here sReadLen and s32WSize are one array, so a following read asks for the
                // count still remaining.
                sReadLen = s32WSize;
            }else
            {
                // For a 1000-byte body this returns HI_P2P_S_AVFrame.sizeof() + 1000, and for an
                // empty body it returns the header size alone.
                return  VelreViaDefines.HI_P2P_S_AVFrame.sizeof()+pAvFrame.u32AVFrameLen;
            }
        }while(true);
    }

    /**
     * Checks the channel's buffer, refuses a frame that would not fit, then writes it in pieces of
     * up to 32768 bytes, each copied into its own array. It returns 0 after the last piece.
     */
    private static int HI_P2P_SYUN_SendFrame(int u32Handle, int u32Chn,byte[] pu8Buf, int u32Length)
    {
        int s32Ret   = 0;
        int uWriteSize[] = new int[1];
        int uReadSize[] = new int[1];
        int len, uLen, pos;


        s32Ret = PPCS_APIs.PPCS_Check_Buffer(u32Handle, (byte) u32Chn, uWriteSize,uReadSize);
        // Only a negative check result fails here, unlike the read path, where any nonzero result
        // does.
        if (s32Ret < 0)
        {
            Log.i("VelreVia", "PPCS_Check_Buffer write frame error");
            return -1006;
        }

        // Room is 6415200 minus the bytes already waiting to be sent: with 6000000 queued, a
        // 500000-byte frame exceeds the 415200 left and returns -1004.
        if(u32Length > 6415200 - uWriteSize[0])
        {
            Log.i("VelreVia", "(waring)write buffer uWriteSize="+uWriteSize[0]+"   uLen="+u32Length);
            return -1004;
        }
        len  = u32Length;
        pos = 0;
        while (len > 0)
        {
            //Send out the data in several small packets if larger than defined MAX size
            if (len < MAX_P2P_SEND_SIZE)
            {
                uLen = len;
            }
            else
            {
                uLen = MAX_P2P_SEND_SIZE;
            }
            byte[] pBuffer = new byte[uLen];
            System.arraycopy(pu8Buf, pos, pBuffer, 0, uLen);
            Log.v("VelreVia", "len:"+uLen+"buffer:"+Packet.getHex(pBuffer, uLen));
            s32Ret =PPCS_APIs.PPCS_Write(u32Handle, (byte) u32Chn, pBuffer, uLen);

            // A failed piece returns -1006, and the pieces already written stay sent.
            if (s32Ret < 0)
            {
                Log.i("VelreVia", "PPCS_Write error\n");
                return -1006;
            }

            len -= uLen;
            pos += uLen;
        }

        return 0;
    }
}
