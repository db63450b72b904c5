/*
 * Pulls one channel's live stream over TCP for a vehicle, decodes its video with FFmpeg through
 * JavaCPP and its audio with AAC, G.711 or G.726 decoders, and hands frames to a LiveFragment4 or
 * a LiveFragment9. A constructor picks the fragment and builds an H.264 decoder; run then loops
 * while m_running holds: it connects, sends a fixed 91-byte request, checks a reply header and
 * reads tagged packets. Video packets go through the size setup in runWIFI, then UpdateFrame and
 * convertFrameToRGBBitmap, and end up as a Bitmap; audio packets go to an AudioTrack. SetRunning,
 * called from another thread, stops the loop by closing the socket under the blocked read.
 */
package com.gartalix.FidelFleet;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.fuho.audio.G711ACodec;
import com.fuho.audio.G711UCodec;
import com.fuho.audio.jni.nativefaadAudio;
import com.fuho.vacronviewer.jni.nativeG726Audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Each instance serves one channel and owns its socket, decoder, scaler and audio objects; these
 * are used only on the thread running run, apart from SetRunning and getSingleHighResolution.
 */
public class GetVideoThread extends Thread {
    /**
     * volatile so that SetRunning, called from another thread, is seen by the loops in runWIFI and
     * by UpdateFrame before it pushes a picture.
     */
    private volatile boolean m_running = true;
    Bitmap m_Bitmap = null;  //顯示圖

    /**
     * Exactly one of the two fragment fields is set, by whichever constructor was used; every
     * callback checks m_LiveFragment4 first and otherwise uses m_LiveFragment9.
     */
    LiveFragment4 m_LiveFragment4 = null;
    LiveFragment9 m_LiveFragment9 = null;

    boolean bSetWH = false;
    protected int recBufSize;

    /**
     * The socket and its streams are fields rather than locals so that SetRunning can close them
     * and wake a read blocked in runWIFI; runWIFI sets them to null after closing them.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;

    //for H.264
    avcodec.AVCodecContext codecContext = null;
    /**
     * frame receives the decoded YUV pictures; srcPlanes and dstPlanes wrap frame and rgbPicture
     * so that sws_scale can read their plane pointers. initAV rebuilds all of them.
     */
    avutil.AVFrame frame = null;
    PointerPointer srcPlanes = null;
    PointerPointer dstPlanes = null;
    /**
     * Stays null, so avcodec_open2 gets no option dictionary.
     */
    PointerPointer point2 = null;
    avcodec.AVCodec decoder = null;
    avcodec.AVPicture rgbPicture = null;
    /**
     * Built by setupScaler once the stream size is known and null until then, which is why runWIFI
     * decodes frames only after IsIFrame is set.
     */
    swscale.SwsContext img_convert_ctx = null;

    boolean initAV = false;
    /**
     * Size of the RGB output. setAvCodecContextWH makes it equal to the decoder size, so the
     * scaler converts the pixel format and does not resize.
     */
    int outputWidth = 0;
    int outputHeight = 0;
    int frameResolution = 0;

    /**
     * Decoder size that initAV sets before any stream size is known; setAvCodecContextWH replaces
     * it when the SPS or the H.265 header gives the real size.
     */
    int	widthForDxDVR =352;
    int heightForDxDVR=288;

    protected byte[] m_out_bytes;
    protected int m_out_buf_size;

    boolean haveIFrame = false;

    protected boolean  m_keep_running;


    /**
     * Last stream size found by runWIFI and reported by getSingleHighResolution; both values stay
     * 0 until the first size has been parsed.
     */
    int HW_w = 0;
    int HW_h = 0;

    /**
     * Returns a new two-element array {width, height}, so callers can't change HW_w or HW_h
     * through it; the result is {0, 0} before the first size is known.
     */
    public int[] getSingleHighResolution()
    {
        int[] HW = new int[2];

        HW[0] = HW_w;
        HW[1] = HW_h;
        return HW;
    }

    Handler handler = null;


    String IP = "";
    int Port = 0;
    String CH = "";
    String Vehicle_ID="";

    /**
     * port must be a decimal string, otherwise Integer.valueOf throws NumberFormatException before
     * the thread exists. The decoder is set up here for H.264, and runWIFI replaces it when an
     * H.265 header arrives.
     */
    public GetVideoThread(LiveFragment4 m_ma,String ip, String port, String channel,String vehicle_ID)
    {
        this.m_LiveFragment4 = m_ma;
        this.IP = ip;
        this.Port=Integer.valueOf(port);
        this.CH=channel;
        this.Vehicle_ID=vehicle_ID;
        initAV=initAV(false);
    }

    /**
     * Same as the LiveFragment4 constructor but binds the nine-view fragment; m_LiveFragment4
     * stays null, and that is how the callbacks choose this fragment.
     */
    public GetVideoThread(LiveFragment9 m_ma,String ip, String port, String channel,String vehicle_ID) {
        this.m_LiveFragment9 =m_ma;

        this.IP = ip;
        this.Port=Integer.valueOf(port);
        this.CH=channel;
        this.Vehicle_ID=vehicle_ID;
        initAV=initAV(false);
    }

    /**
     * Builds the decoder state in order: find the H.264 or HEVC decoder, allocate and open its
     * context, then set a default size and allocate frame and the plane wrappers. It returns false
     * at the first step that fails and leaves the later fields as they were; runWIFI only logs
     * that.
     */
    private boolean initAV(boolean is265) {
        avcodec.avcodec_register_all();
        if (is265){
            decoder = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_HEVC);
        }else{
            decoder = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
        }

        if (decoder == null) return false;

        codecContext = avcodec.avcodec_alloc_context3(decoder);
        if (codecContext == null) return false;
        // Sets the truncated-input flag only when the decoder advertises that capability, which
        // lets a packet end in the middle of a frame.
        if ((decoder.capabilities() & avcodec.AV_CODEC_CAP_TRUNCATED) != 0)
            codecContext.flags(codecContext.flags() | avcodec.CODEC_FLAG_TRUNCATED);

        if (avcodec.avcodec_open2(codecContext, decoder, point2) < 0)
            return false;

        // Pixel format and size are set after opening. setupScaler reads width and height back
        // from the context, so these defaults hold until setAvCodecContextWH runs.
        codecContext.pix_fmt(avutil.AV_PIX_FMT_YUV420P);
        codecContext.width(widthForDxDVR);
        codecContext.height(heightForDxDVR);

        frame = avutil.av_frame_alloc();
        rgbPicture = new avcodec.AVPicture();//new the avpicture

        if (frame == null) return false;
        // The wrappers point at the start of frame and rgbPicture, where FFmpeg keeps the plane
        // pointer arrays, so sws_scale can take them as its source and destination planes.
        srcPlanes = new PointerPointer(frame);
        dstPlanes = new PointerPointer(rgbPicture);

        return true;
    }

    /**
     * Releases the decoder context, the frame and the RGB picture. runWIFI calls it before
     * rebuilding the decoder for H.265 and once more when it ends; setupScaler frees the previous
     * scaler itself when it builds a new one.
     */
    private void freeAV() {
        avcodec.avcodec_close(codecContext);
        avutil.av_free(codecContext);
        avutil.av_free(frame);
        if (rgbPicture != null) {
            avcodec.avpicture_free(rgbPicture);
        }
        // Only the Java references are dropped here; initAV creates new wrappers.
        if (srcPlanes != null) {
            srcPlanes = null;
        }
        if (dstPlanes != null) {
            dstPlanes = null;
        }

    }

    /**
     * Must run after codecContext has its final width and height, because the scaler reads its
     * source size from the context; the RGB24 picture is sized outputWidth by outputHeight. Each
     * call frees the previous picture and scaler before it allocates the new ones.
     */
    private void setupScaler() { //software scale,sws
        // Release old picture and scaler
        if (rgbPicture != null) avcodec.avpicture_free(rgbPicture);
        if (img_convert_ctx != null)
            swscale.sws_freeContext(img_convert_ctx);
        // Allocate RGB picture
        avcodec.avpicture_alloc(rgbPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);
        // Setup scaler
        img_convert_ctx = swscale.sws_getContext(
                codecContext.width(),
                codecContext.height(),
                avutil.AV_PIX_FMT_YUV420P,
                outputWidth,
                outputHeight,
                avutil.AV_PIX_FMT_RGB24,
                swscale.SWS_FAST_BILINEAR,
                null, null, (double[]) null);
    }

    /**
     * Called from another thread to stop streaming. Closing the streams and the socket makes a
     * read blocked in runWIFI throw, so the loop sees m_running without waiting for the 5 s
     * timeout. Close errors are ignored because the socket may already be closed.
     */
    public void SetRunning(boolean run) {//for Leave
        m_running = run;

        try{
            if (is != null) {
                is.close();
                is = null;
            }
        } catch (Exception e) {
        }
        try{
            if (os != null) {
                os.close();
                os = null;
            }
        } catch (Exception e) {
        }
        try{
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception e) {
        }
    }

    //little-endian int from the first four bytes
    public static int toInt2(byte[] bRefArr) {
        // Walks bytes 3 down to 0 and shifts the earlier ones up: {0x60, 0x01, 0, 0} gives
        // 0x00000160, which is 352. The array needs at least four bytes.
        int iOutcome = 0;
        byte bLoop;

        for (int i = 3; i >= 0; i--) {
            bLoop = bRefArr[i];
            iOutcome = (iOutcome << 8) | (bLoop & 0xFF);
        }
        return iOutcome;
    }

    /**
     * Parses pairs of hex digits into bytes in order, in either case: "0a1B" gives {0x0a, 0x1b}.
     * Because the length is halved, an odd last digit is dropped.
     */
    public static byte[] hexToBytes(String hex) {
        byte tmp;
        char[] chars = hex.toCharArray();
        byte[] b = new byte[chars.length / 2];
        for (int i = 0; i < b.length; i++) {
            tmp = (byte) ((Character.digit(chars[i * 2], 16) << 4) | Character.digit(chars[i * 2 + 1], 16));
            if(tmp>Byte.MAX_VALUE)tmp-=256;
            b[i]=tmp;
        }
        return b;
    }

    /**
     * Works like hexToBytes but stores the bytes in reverse order: "0a1b" gives {0x1b, 0x0a}, so a
     * big-endian hex string becomes little-endian bytes.
     */
    public static byte[] hexToBytes2(String hex) {
        byte tmp;
        char[] chars = hex.toCharArray();
        byte[] b = new byte[chars.length / 2];
        for (int i = 0; i < b.length; i++) {
            tmp = (byte) ((Character.digit(chars[i * 2], 16) << 4) | Character.digit(chars[i * 2 + 1], 16));
            if(tmp>Byte.MAX_VALUE)tmp-=256;
            b[b.length-1-i]=tmp;
        }
        return b;
    }

    /**
     * Thread entry point. All streaming work happens in runWIFI, so the thread ends when runWIFI
     * returns after m_running has been cleared.
     */
    @Override
    public void run() {
        runWIFI();
    }

    /**
     * The outer loop runs one TCP session per pass and starts a new one after a 1 s pause on an
     * error or at end of stream, for as long as m_running holds. Inside it, recvLoop reads tagged
     * packets until the stream ends, a length is negative, or the SPS gives a zero size. The
     * locals declared here, including the decoders, the AudioTrack, IsIFrame and GotSPS, outlive
     * reconnects, so a new session reuses the same sizes and audio objects.
     */
    private void runWIFI() {

        // Start patterns for the first five bytes of a video packet; GotSPS is set when any one of
        // them matches.
        byte[] nal_start = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,0x67}; 	// "nal_start" in H264 Stream
        byte[] nal_start2 = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,0x68}; 	// "nal_start" in H264 Stream
        byte[] nal_start_IDR = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,0x40}; 	// "nal_start" in H265 Stream

        // Holds the first five bytes of each video packet for comparison with the patterns above.
        byte[] nal_bufchk=new byte[5];

        int data_offset = 0;
        byte[] receive_data0 = new byte[4];
        byte[] receive_data1 = new byte[4];
        byte[] receive_data2 = new byte[10];
        // Video receive buffer, 5 KB at first. The read loop below replaces it with a larger copy
        // when a packet is bigger, and later packets reuse the larger buffer.
        byte[] bytes = new byte[5*1024];//1024:1k

        // Holds the current audio packet. After each complete read its length equals the packet
        // size, and the decoders below rely on that.
        byte[] bytes2 = new byte[512];
        // Output of the G.726 decoder; it is written to the AudioTrack up to the sample count the
        // decoder returns.
        short[] bytes3 = new short[2048];
        byte[] audio_buffer=null;
        int readBytes = 0;

        AudioTrack audio_track=null;
        nativefaadAudio audio_tool=null;
        boolean isAAC=false;
        // H.265 size read from the packet header; the 320x240 defaults are used only if no header
        // has set a size.
        int h264_width=320;
        int h264_height=240;

        boolean isH265=false;

        boolean GotSPS=false;
        boolean IsIFrame=false;

        G711ACodec g711a_tool=null;
        G711UCodec g711u_tool=null;
        nativeG726Audio g726_tool=null;
        int g726_out_size=0;
        int w=0;
        int h=0;
        // Reset after every session so that the channel's text is hidden again after the next
        // session's first frame.
        boolean gotTextGone=false;

        Log.i("TAG", "runWIFI Start ~~ "+this.CH+","+this.IP+","+this.Port);
        while (m_running) {
            try {
                try {
                    // Shows the channel's text view at each connect. If the fragment call throws,
                    // m_running is cleared and this session becomes the last one.
                    if (this.m_LiveFragment4 != null)
                        this.m_LiveFragment4.setTextViewVisible(this.CH);
                    else
                        this.m_LiveFragment9.setTextViewVisible(this.CH);
                } catch (Exception e) {
                    m_running=false;
                }
                // add ping
                clientSocket = new Socket();
                // Both the connect and each read give up after 5 s; a timeout throws into the
                // outer catch, which waits 1 s and reconnects.
                clientSocket.setSoTimeout(5000);
                clientSocket.connect(new InetSocketAddress(IP, Port),5000);
                is = clientSocket.getInputStream();
                os = clientSocket.getOutputStream();

                // Request layout, written in this order: "001", the vehicle ID padded with zeros
                // to 32 bytes, a two-digit channel, "L", then 53 zero bytes in fields of 14, 14,
                // 1, 1, 3, 10 and 10, for 91 bytes in all.
                os.write("001".getBytes());//ping_len

                byte second_TCP[]=this.Vehicle_ID.getBytes();
                byte second_TCP_Pend[]=new byte[32];
                for (int ii = 0; ii < second_TCP_Pend.length; ii++){
                    second_TCP_Pend[ii]=(byte)0;
                }
                // An ID longer than 32 bytes throws ArrayIndexOutOfBoundsException, which lands in
                // the outer catch; the session is then retried after 1 s.
                for(int ii=0;ii<second_TCP.length;ii++)
                {
                    second_TCP_Pend[ii]=second_TCP[ii];
                }
                os.write(second_TCP_Pend);//ping_vehicleID_len[32]

                // Pads a one-digit channel, so "3" becomes "03" and two bytes are sent; the padded
                // value stays in CH for later comparisons.
                if(this.CH.trim().length()==1) {
                    this.CH="0"+this.CH.trim();
                }
                os.write(this.CH.getBytes());//ping_CH[2]


                os.write("L".getBytes());//dclick_request[1]

                byte[] pend0 = new byte[14];
                for (int ii = 0; ii < pend0.length; ii++){
                    pend0[ii]=(byte)0;
                }
                os.write(pend0);//?[14]

                byte[] pend1 = new byte[14];
                for (int ii = 0; ii < pend1.length; ii++){
                    pend1[ii]=(byte)0;
                }
                os.write(pend1);//?[14]

                byte[] pend2 = new byte[1];
                pend2[0]=0;
                os.write(pend2);//?[1]

                pend2[0]=0;
                os.write(pend2);//?[1]

                byte[] pend3 = new byte[3];
                for (int ii = 0; ii < pend3.length; ii++){
                    pend3[ii]=(byte)0;
                }
                os.write(pend3);//?[3]

                byte[] pend7 = new byte[10];
                for (int ii = 0; ii < pend7.length; ii++){
                    pend7[ii]=(byte)0;
                }
                os.write(pend7);//?[10]

                // pend7 is sent twice to fill the last two ten-byte fields.
                os.write(pend7); //?[10]
                // Pushes the whole request out before the blocking read of the reply.
                os.flush();

                int recvLen=4;
                byte[] pre_recv = new byte[recvLen];
                int intSize=0;

                byte[] receiveBuf = new byte[1];//?[1]
                // The reply header is four bytes that must equal receive_data0, a fresh all-zero
                // array, then a little-endian int that is logged as FPS, then ten bytes that are
                // read and not used. Any other reply ends the session after a log line.
                int real_recvLen=readFull(pre_recv);
                if(real_recvLen==recvLen && Arrays.equals(pre_recv, receive_data0)){
                    String str=this.getHexString(pre_recv);
                    Log.i("TAG","head:"+str );
                    readFull(pre_recv);
                    byte sec_head[]=new byte[10];
                    readFull(sec_head);
                    intSize=byteArrayToInt_little_endian(pre_recv);
                    Log.i("TAG", "FPS:"+intSize);

                    // Each packet is one tag byte, "A" for audio or "V" for video in either case;
                    // any other byte is skipped, one at a time, until a tag turns up. Then come a
                    // four-byte little-endian length, four bytes kept in receive_data1 and ten
                    // bytes in receive_data2.
                    recvLoop:while (m_running) {
                        readBytes = is.read(receiveBuf);
                        if(readBytes==1)
                        {
                            String str2 = new String(receiveBuf);
                            if(!str2.equalsIgnoreCase("A") && !str2.equalsIgnoreCase("V")){
                                Log.i("TAG", "vehicleID:"+Vehicle_ID+", 005");
                                continue;
                            }

                            // A short read of the length means the stream has ended, so recvLoop
                            // ends and the outer loop reconnects.
                            if(readFull(pre_recv)==4){
                                intSize=byteArrayToInt_little_endian(pre_recv);
                                readFull(receive_data1);//4
                                readFull(receive_data2);//10
                                // A first header byte of 1 marks H.265. Width and height follow as
                                // two-byte little-endian values in bytes 1 to 4; for example, 0x60
                                // 0x01 gives 352. isH265 then stays true for the rest of this
                                // thread.
                                if(receive_data2[0]==1){
                                    byte byt1[]=new byte[]{receive_data2[1],receive_data2[2],0,0};
                                    byte byt2[]=new byte[]{receive_data2[3],receive_data2[4],0,0};
                                    h264_width=toInt2(byt1);
                                    h264_height=toInt2(byt2);
                                    isH265=true;
                                    Log.i("TAG","H265_width:"+h264_width+", H265_height:"+h264_height);
                                }

                                // A negative length ends the session; a length of zero gives an
                                // empty packet, which passes the completeness check below.
                                if(intSize<0) {
                                    break recvLoop;
                                }
                                // audio goes to its own buffer, video reuses a buffer that only grows;
                                // both grow as the data arrives, up to the announced size
                                byte[] recv_buf;
                                if(str2.equalsIgnoreCase("A")) {
                                    recv_buf=new byte[Math.min(intSize, bytes.length)];
                                }else{
                                    recv_buf=bytes;
                                }
                                data_offset=0;
                                int received_pos=0;
                                int number_read=intSize;
                                // Reads until the announced size has arrived or read returns -1.
                                // When the buffer is full it doubles, capped at the packet size: a
                                // 12000-byte packet read into the 5120-byte video buffer makes it
                                // grow to 10240 and then to 12000. The long product keeps the
                                // doubling from overflowing int.
                                while(number_read>0 && received_pos>=0) {
                                    if(data_offset==recv_buf.length) {
                                        recv_buf=Arrays.copyOf(recv_buf, (int)Math.min(intSize, 2L*recv_buf.length));
                                    }
                                    received_pos=is.read(recv_buf, data_offset, Math.min(number_read, recv_buf.length-data_offset));
                                    number_read-=received_pos;
                                    // A -1 from read at end of stream takes one off data_offset,
                                    // so the completeness check below fails and the partial packet
                                    // is not decoded.
                                    data_offset+=received_pos;
                                }
                                // Keeps the buffer, which may have grown, so later packets start
                                // from it.
                                if(str2.equalsIgnoreCase("A")) {
                                    bytes2=recv_buf;
                                }else{
                                    bytes=recv_buf;
                                }

                                if(data_offset==intSize)
                                {	//complete packet received
                                    if(str2.equalsIgnoreCase("A")) {//audio
                                        // The first header byte picks the audio codec: 0x05, 0x06
                                        // and 0x03 select the G.711 and G.726 branches below, and
                                        // any other value goes to the AAC scan.
                                        int audioCodeType=Util.convertByteToInt(receive_data2[0]);
                                        int audio_ch=-1;
                                        try {
                                            if (this.m_LiveFragment4 != null)
                                                audio_ch = this.m_LiveFragment4.getPlayAudioCH();
                                            else
                                                audio_ch = this.m_LiveFragment9.getPlayAudioCH();
                                        } catch (Exception e) {
                                            m_running=false;
                                        }
                                        // Audio is decoded and played only when the fragment's
                                        // selected audio channel equals this thread's channel
                                        // number; other audio packets are read and then dropped.
                                        if(audio_ch==Integer.valueOf(this.CH)){
                                            // Once AAC has been detected it stays the mode unless
                                            // the decoder fails to initialise; the AudioTrack
                                            // created when AAC was detected is reused.
                                            if(isAAC){
                                                if(audio_tool==null){
                                                    audio_tool=new nativefaadAudio();
                                                    int audio_tag=audio_tool.nativeAACInit(bytes2,bytes2.length);
                                                    if(audio_tag<0) {
                                                        audio_tool.nativeAACClose();
                                                        audio_tool = null;
                                                        isAAC=false;
                                                    }
                                                }
                                                if(audio_tool!=null){ //add for AAC

                                                    audio_buffer=audio_tool.nativeAACDecode(bytes2,bytes2.length);
                                                    if(audio_buffer!=null&&audio_buffer.length>0){
                                                        audio_track.write(audio_buffer,0,audio_buffer.length);
                                                    }
                                                }
                                            }else{
                                                // look for an ADTS sync word (0xFFF); not in G.711 or G.726
                                                // packets, where two silent samples give 0xFF 0xFF
                                                int checkID=0;
                                                // The scan runs only for codec types other than
                                                // 0x03, 0x05 and 0x06, and it stops at the first
                                                // 0xFF that is followed by a byte with its top four
                                                // bits set.
                                                for( checkID=0;audioCodeType!=0x05&&audioCodeType!=0x06&&audioCodeType!=0x03&&checkID< bytes2.length-1;checkID++){
                                                    if(bytes2[checkID]==(byte)0xff&&(bytes2[checkID+1]&0xf0)==0xf0){
                                                        isAAC=true;
                                                        break;
                                                    }
                                                }

                                                // AAC plays at 16000 Hz stereo. The first packet
                                                // detected as AAC also initialises the decoder; if
                                                // that fails, isAAC is cleared and the next packet
                                                // is scanned again.
                                                if(isAAC) {
                                                    if (audio_track == null) {
                                                        // The track buffer is twice the platform minimum for
                                                        // this rate and format.
                                                        int audio_track_size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                                                AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 2, AudioTrack.MODE_STREAM);
                                                        audio_track.setStereoVolume(3.0f, 3.0f);
                                                        audio_track.play();
                                                        Log.i("TAG", "004 " + "audio_track_size:" + audio_track_size);
                                                    }

                                                    if(audio_tool==null){
                                                        audio_tool=new nativefaadAudio();
                                                        int audio_tag=audio_tool.nativeAACInit(bytes2,bytes2.length);
                                                        if(audio_tag<0) {
                                                            audio_tool.nativeAACClose();
                                                            audio_tool = null;
                                                            isAAC=false;
                                                            Log.i("TAG", "004 " + "AAC init fail~~");
                                                        }
                                                    }
                                                    if(audio_tool!=null){ //add for AAC
                                                        audio_buffer=audio_tool.nativeAACDecode(bytes2,bytes2.length);
                                                        if(audio_buffer!=null&&audio_buffer.length>0){
                                                            audio_track.write(audio_buffer,0,audio_buffer.length);
                                                        }
                                                    }
                                                }else {

                                                    // Once created, a decoder is kept for the life of
                                                    // the thread. The write below takes u-law first,
                                                    // then G.726, then A-law, using whichever is not
                                                    // null.
                                                    if (audioCodeType == 0x05) {//G711_ULAW

                                                        if (g711u_tool == null) {
                                                            g711u_tool = new G711UCodec();
                                                            Log.i("TAG", "003 init G711-Ulaw");
                                                        }

                                                    } else if (audioCodeType == 0x06) {//G711_ALAW

                                                        if (g711a_tool == null) {
                                                            g711a_tool = new G711ACodec();
                                                            Log.i("TAG", "003 init G711-Alaw");
                                                        }
                                                    } else if (audioCodeType == 0x03) {

                                                        if (g726_tool == null) {
                                                            g726_tool = new nativeG726Audio();
                                                            g726_tool.nativeInitAudioG726Decoder();
                                                            Log.i("TAG", "001 init G726-32");
                                                        }
                                                    }
                                                    // G.711 and G.726 play at 8000 Hz mono. A track is
                                                    // created only if none exists yet, so the codec that
                                                    // arrives first fixes the track format.
                                                    if (audio_track == null) {
                                                        int audio_track_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                                AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 2, AudioTrack.MODE_STREAM);
                                                        audio_track.setStereoVolume(3.0f, 3.0f);
                                                        audio_track.play();
                                                        Log.i("TAG", "004 " + "audio_track_size:" + audio_track_size);
                                                    }

                                                    if (g711u_tool != null) {
                                                        // G.711 gives one 16-bit sample per input byte, so
                                                        // the output array is as long as the packet.
                                                        short[] g711u_dec_buffer_get = new short[bytes2.length];
                                                        g711u_tool.decode(g711u_dec_buffer_get, bytes2, bytes2.length, 0);
                                                        audio_track.write(g711u_dec_buffer_get, 0, g711u_dec_buffer_get.length);
                                                    } else if (g726_tool != null) {
                                                        // The G.726 decoder writes into the fixed
                                                        // 2048-sample bytes3 and returns the number of
                                                        // samples to play.
                                                        g726_out_size = g726_tool.nativeDoAudioG72632Decode(bytes2, bytes2.length, bytes3);
                                                        audio_track.write(bytes3, 0, g726_out_size);
                                                    } else if (g711a_tool != null) {
                                                        short[] g711u_dec_buffer_get = new short[bytes2.length];
                                                        g711a_tool.decode(g711u_dec_buffer_get, bytes2, bytes2.length, 0);
                                                        audio_track.write(g711u_dec_buffer_get, 0, g711u_dec_buffer_get.length);
                                                    } else {
                                                        // With no decoder created, continue skips to the
                                                        // next packet.
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }else{ //Video

                                        // Copies the first five bytes for the pattern check; once
                                        // GotSPS is set it stays set for this thread.
                                        for (int i3 = 0; i3 < nal_bufchk.length; i3++) {
                                            nal_bufchk[i3] = bytes[i3];
                                        }
                                        if (Arrays.equals(nal_start, nal_bufchk)
                                                || Arrays.equals(nal_start2, nal_bufchk)
                                                || Arrays.equals(nal_start_IDR, nal_bufchk)) {
                                            GotSPS = true;
                                        }

                                        // Size setup runs until a size is found and then never
                                        // again for this thread, reconnects included.
                                        if(!IsIFrame)
                                        {
                                            // For H.265 the decoder is rebuilt as HEVC and the
                                            // size comes from the packet header. As long as that
                                            // size is 0, this rebuild repeats on every video
                                            // packet.
                                            if (isH265) {
                                                freeAV();
                                                this.initAV = initAV(true);
                                                if (!this.initAV) Log.d("TAG", "initAV err");
                                                Log.d("TAG", "H265_width:"+h264_width+",H265_height:"+h264_height);
                                                w = h264_width;
                                                h = h264_height;
                                            } else {
                                                // For H.264 the first NAL unit of the packet must be
                                                // an SPS; if it isn't, the packet gives no size and
                                                // setup is tried again on the next packet. The size
                                                // counts 16-pixel macroblocks:
                                                // pic_width_in_mbs_minus1 = 21 gives (21 + 1) << 4 =
                                                // 352, and pic_height_in_map_units_minus1 = 17 gives
                                                // 288.
                                                ByteBuffer nal = H264Utils.nextNALUnit(ByteBuffer.wrap(bytes));
                                                if (nal != null && NALUnit.read(nal).type == NALUnitType.SPS) {
                                                    SeqParameterSet sps = SeqParameterSet.read(nal);
                                                    w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                    h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                    if (w == 0 || h == 0) {
                                                        break recvLoop;
                                                    }
                                                }
                                            }
                                            // Publishes the size, sizes the decoder and builds the
                                            // scaler; setting IsIFrame then lets packets through
                                            // to UpdateFrame.
                                            if (w > 0 && h > 0) {
                                                HW_w = w;
                                                HW_h = h;
                                                Log.i("TAG", "width:"+w+",height:"+h);
                                                setAvCodecContextWH(w, h);
                                                IsIFrame = true;
                                            }
                                        }

                                        //Update H264
                                        if(IsIFrame && GotSPS) {
                                            // Frames are decoded only once a size is known and a
                                            // start pattern has been seen, so the scaler exists
                                            // before the first conversion. data_offset is the
                                            // packet length, because bytes may be longer after an
                                            // earlier, larger packet.
                                            UpdateFrame(bytes, data_offset);

                                            // Hides the channel's text after the first decoded
                                            // packet of each session.
                                            if (!gotTextGone) {
                                                try {
                                                    if (this.m_LiveFragment4 != null)
                                                        this.m_LiveFragment4.setTextViewGONE(this.CH);
                                                    else
                                                        this.m_LiveFragment9.setTextViewGONE(this.CH);
                                                } catch (Exception e) {
                                                    m_running=false;
                                                }
                                                gotTextGone = true;
                                            }
                                            // Pauses 10 ms after each video packet, which limits
                                            // how fast frames are pushed to the fragment.
                                            Thread.sleep(10);
                                        }
                                    }
                                }
                            }else{
                                break recvLoop;
                            }
                        }
                    }
                }else{
                    Log.i("TAG", "Streaming response error ~~ " + real_recvLen);
                }

                // Normal end of a session: close and null the connection, then wait 1 s before the
                // next connect.
                is.close();
                os.close();
                clientSocket.close();
                is=null;
                os=null;
                clientSocket=null;
                Thread.sleep(1000);
            } catch (Exception e) {
                // Any I/O error, timeout or runtime error ends the session the same way, after a 1
                // s wait.
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
            } finally {
                // Closes whatever the paths above left open, so every pass starts with a new
                // socket.
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                    if (os != null) {
                        os.close();
                        os = null;
                    }
                    if (clientSocket != null) {
                        clientSocket.close();
                        clientSocket = null;
                    }
                    Log.i("TAG", "GetVideoThread Stop:"+this.CH);
                } catch (Exception e) {
                }
            }
            gotTextGone=false;
        }

        // After the last session, stops and releases the audio track and the AAC decoder, then the
        // FFmpeg decoder state.
        if (audio_track != null) {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
        if (audio_tool != null) {
            audio_tool.nativeAACClose();
        }
        freeAV();
    }

    /** Like is.read(buf), but goes on until buf is full or the stream ends: TCP may split a field. */
    private int readFull(byte[] buf) throws java.io.IOException {
        // A count below buf.length means read returned -1; callers compare the result with the
        // field size.
        int n = 0, r;
        while (n < buf.length && (r = is.read(buf, n, buf.length - n)) > 0) n += r;
        return n;
    }

    /**
     * Reads a line into buf one byte at a time, after zeroing the buffer. CR bytes are dropped by
     * overwriting them with the next byte, and LF is replaced by 0 and ends the line. Returns the
     * line length without terminators, bufsize if the buffer fills with no LF, or -1 at end of
     * stream or on an error.
     */
    private int SocketRecvLine(InputStream is1, byte[] buf, int bufsize) {
        //buf 用來儲存recv到的資料, bufsize 用來制訂最大的資料長度
        int recvlen = 0;
        for (int i = 0; i < bufsize; i++) buf[i] = 0;

        while (recvlen < bufsize) {
            try {
                if (is1.read(buf, recvlen, 1) <= 0) //Receive one byte
                    return -1;

                if (buf[recvlen] == 0x0a) {//0x0a is new line
                    buf[recvlen] = 0x0;
                    break;
                }

                if (buf[recvlen] == 0x0d)//skip CR (0x0d)
                {
                    continue;
                }
                recvlen++;

            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }
        return recvlen;
    }

    /**
     * Decodes one packet of length bytes from the start of bytes, then converts the picture and
     * hands it to the fragment. The loop moves the packet's data pointer past what each call
     * consumed, until the packet is used up or the decoder reports no progress or an error;
     * got_frame holds the result of the last call.
     */
    private void UpdateFrame(byte[] bytes, int length) {
        Bitmap newBitmap = null;

        BytePointer BP = new BytePointer(bytes);
        avcodec.AVPacket packet_H = new avcodec.AVPacket();
        avcodec.av_init_packet(packet_H);  // for av_packet
        packet_H.data(BP);
        packet_H.size(length);

        int[] got_frame = new int[1];
        got_frame[0] = 0;
        int len = 0;
        int offset = 0;
        while (packet_H.size() > 0) {
            len = avcodec.avcodec_decode_video2(codecContext, frame, got_frame, packet_H);
            if (len <= 0) break;
            offset += len;
            packet_H.size(packet_H.size() - len);
            packet_H.data(BP.position(offset));
        }
        if (got_frame[0] != 0) newBitmap = convertFrameToRGBBitmap();//software; none while the decoder gives no picture
        // The picture is pushed only while m_running holds, so a thread stopped before this check
        // doesn't deliver it.
        if (newBitmap != null) {
            if (this.m_LiveFragment4 != null) {
                if(this.m_running) this.m_LiveFragment4.refreshImage(newBitmap, this.CH);
            } else {
                if(this.m_running) this.m_LiveFragment9.refreshImage(newBitmap, this.CH);
            }
        }
    }

    /**
     * Converts the decoded YUV420P frame to RGB24 with the scaler, copies the first plane into a
     * Java array and builds an ARGB Bitmap from it. Returns null if any step throws, and
     * UpdateFrame treats that as no picture.
     */
    private Bitmap convertFrameToRGBBitmap() { //software for decode H264
        try {
            int w = codecContext.width();
            int h = codecContext.height();
            // Convert the image from its native format to RGB
            swscale.sws_scale(img_convert_ctx, srcPlanes,
                    frame.linesize(), 0, h, dstPlanes, rgbPicture.linesize());

            // Copy pixels
            int size = rgbPicture.linesize(0) * h;
            // The copy is linesize(0) * h bytes. At 352 pixels wide an RGB24 row is at least 1056
            // bytes, so a 352x288 picture is at least 304128 bytes.
            byte[] outputByte = new byte[size];
            rgbPicture.data(0).get(outputByte, 0, size);

            return new MyBitmap().createMyBitmap(outputByte, w, h);//w*h are the size
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the decoder size, makes the output the same size and rebuilds the scaler; runWIFI calls
     * it once a stream size is known.
     */
    private void setAvCodecContextWH(int wide,int height) {
        codecContext.width(wide);
        codecContext.height(height);
        outputWidth =codecContext.width();
        outputHeight = codecContext.height();

        setupScaler();
    }

    /**
     * Assembles four bytes, least significant first: {0x10, 0x27, 0, 0} gives 10000. The array
     * needs at least four bytes.
     */
    private int byteArrayToInt_little_endian(byte[] arr) {
        return ((arr[0] & 0xFF)) | ((arr[1] & 0xFF) << 8) | ((arr[2] & 0xFF) << 16) | ((arr[3] & 0xFF) << 24);
    }

    /**
     * Turns packed RGB24 bytes into an ARGB_8888 Bitmap.
     */
    private class MyBitmap {
        /**
         * Uses w as the row stride, so the colors are taken as w*h consecutive pixels; returns
         * null for empty data. createBitmap throws if there are fewer than w*h colors, and the
         * catch calls it again with the same arguments.
         */
        public Bitmap createMyBitmap(byte[] outputByte, int w, int h) {
            int[] mColors = convertByteToColor(outputByte);
            if (mColors == null) {
                return null;
            }

            Bitmap bmp = null;
            try {
                bmp = Bitmap.createBitmap(mColors, 0, w, w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception ex) {
                bmp = Bitmap.createBitmap(mColors, 0, w, w, h, Bitmap.Config.ARGB_8888);
            }
            return bmp;
        }

        /**
         * Builds one opaque pixel from each three bytes: 0x10, 0x80, 0xFF gives 0xFF1080FF. If the
         * length isn't a multiple of three, the one or two leftover bytes become an extra opaque
         * black pixel.
         */
        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }
            // 理论上data的长度应该是3的倍数，这里做个兼容
            int arg = 0;
            if (size % 3 != 0) {
                arg = 1;
            }

            // 一般RGB字符串里每三个字节表示一个颜色
            int[] color = new int[size / 3 + arg];
            int red, green, blue;

            if (arg == 0) {
                for (int i = 0; i < color.length; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);

                    // 获取RGB分量值通过按位或生成int的像素值
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
            }else {
                for (int i = 0; i < color.length - 1; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);

                    // 获取RGB分量值通过按位或生成int的像素值
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                color[color.length - 1] = 0xFF000000;
            }

            return color;
        }

        /**
         * Gives the same value as data & 0xFF: -1 gives 15 * 16 + 15 = 255, and -128 gives 8 * 16
         * + 0 = 128.
         */
        public int convertByteToInt(byte data) {
            int highBit = (data >> 4) & 0x0F;
            int lowBit = 0x0F & data;
            return highBit * 16 + lowBit;
        }
    }

    /**
     * Formats bytes as lowercase hex, two characters per byte: {0x00, 0xAB} gives "00ab"; runWIFI
     * uses it to log the reply header. Returns an empty string if anything throws, such as for a
     * null array.
     */
    private String getHexString(byte[] raw) {
        try {
            final byte[] HEX_CHAR_TABLE = {
                    (byte) '0', (byte) '1', (byte) '2', (byte) '3',
                    (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                    (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
                    (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
            };

            byte[] hex = new byte[2 * raw.length];
            int index = 0;

            for (byte b : raw) {
                int v = b & 0xFF;
                hex[index++] = HEX_CHAR_TABLE[v >>> 4];
                hex[index++] = HEX_CHAR_TABLE[v & 0xF];
            }
            return new String(hex);
        } catch (Exception e) {
            e.getMessage();
        }
        return "";
    }
}
