/*
 * Push-to-talk voice room screen. It reads the join parameters from the intent, asks for location
 * and microphone permission, then calls a pre-join service whose result supplies the user id,
 * tokens and channel id; after that it connects the IM client and starts a UDP handshake. The
 * handshake thread sends an "00," packet and reports to ConnectHandler, which repeats it every 3 s
 * as a heartbeat; on the first success it starts a receive thread that queues incoming datagrams
 * and a playback thread that Opus-decodes them into the AudioTrack. Pressing the speak view, or
 * long-pressing the device's main button, asks the service for the floor; on success a recording
 * thread Opus-encodes microphone PCM and sends "01,"-tagged datagrams while isRecording is true.
 * EventBus room messages update the join list, the member list and the current-speaker header, and
 * onDestroy quits the room and releases audio, socket and heartbeat.
 */
package com.rallevel.talk.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rallevel.talk.DuduTalkInitManager;
import com.rallevel.talk.DuduTalkMyConfig;
import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.R;
import com.rallevel.talk.adapter.DuduTalkMemberAdapter;
import com.rallevel.talk.adapter.DuduTalkMessageListAdapter;
import com.rallevel.talk.bean.DuduTalkBeforeJoinBean;
import com.rallevel.talk.bean.DuduTalkOnlineUserInfo;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;
import com.rallevel.talk.bluetooth.button.logic.LogicButton;
import com.rallevel.talk.bluetooth.message.DeviceMessage;
import com.rallevel.talk.greendao.db.DuduTalkDBManager;
import com.rallevel.talk.internal.DuduTalkHelper;
import com.rallevel.talk.util.DuduTalkCommonUtils;
import com.rallevel.talk.util.DuduTalkFrescoUtil;
import com.rallevel.talk.util.DuduTalkUriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.omwchat.talk.OpusUtils;
import com.omwchat.talk.Uilts;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shares its fields between the main thread, the UDP handshake, receive, playback and recording
 * threads, and network callbacks.
 */
public class DuduTalkMainActivity extends DuduTalkBaseActivity {
    //申请定位和录音权限
    private String[] mPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Static so the static join and getUserList can reach it; it holds the adapter of the most
     * recently created instance.
     */
    private static DuduTalkMemberAdapter mMemberAdapter;
    private DuduTalkMessageListAdapter mListAdapter;
    private TextView mTalkTvRoomId, mTalkTvName, mTalkTvSpeak;
    private ImageView mTalkImgDevice, mTalkImgBack,mTalkImgDefault;

    private LinearLayout mViewList;

    private ListView mTalkListView, mMemberListView;
    /**
     * Number of 52 dp rows that fit in mViewList, set once after the first layout and passed to
     * the member adapter; it is 0 until then. Example: a 1092 px list at density 3 (52 dp = 156
     * px) gives 1092 / 156 = 7 rows.
     */
    private static int totalRow;

    /**
     * Filled from the intent extras in onCreate; each stays null when the extras are absent.
     */
    private String mAppId, mOpenId, mMobile, mName, mAvatar, mGroupId, mGroupName;
    /**
     * Set in the beforeJoin success callback and used in every packet tag and helper call after
     * that.
     */
    private String mUserId, mChannel_id;
    private List<DuduTalkOnlineUserInfo> mUserInfoList;

    // received audio data queue
    private BlockingQueue<byte[]> mAudioDataQueue = null;
    // recorder
    private AudioRecord mAudioRecord;

    // player
    private AudioTrack mAudioTrack;

    /**
     * Loop condition for the receive and playback threads, also checked by ConnectHandler; it is
     * cleared only in onDestroy.
     */
    private boolean mListenStatus = true;
    /**
     * Volatile because the UI thread writes it while the recording thread and the speaking chain
     * read it.
     */
    private volatile boolean isRecording = false;
    private PopupWindow mRecordingPop;

    private int createNum = 0;

    /**
     * Created and connected once by the first initThread and reused for every later handshake,
     * send and receive.
     */
    private DatagramSocket mSocket;
    private InetAddress mAddress;
    /**
     * True until the first successful handshake; it makes initThread create the socket only once
     * and ConnectHandler start the receive and playback threads only once.
     */
    private boolean isInitSocket = true;
    /**
     * Kept so onDestroy can interrupt a playback thread blocked in take.
     */
    private Thread mQueueThread;

    private SimpleDraweeView mTalkImgAvatar;

    /*
     * Handler：用于接收连接结果
     * */
    private final ConnectHandler connectHandler = new ConnectHandler();
    /**
     * Runs heartRunnable on the looper of the thread that built the activity.
     */
    private Handler heartHandler = new Handler();

    /**
     * Request code 1 matches the request made in onCreate. The recorder is built only if every
     * entry in grantResults is granted; an empty result, as from a cancelled dialog, shows the
     * same tip as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                boolean haveNoPermission = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        haveNoPermission = true;
                        break;
                    }
                }
                if (haveNoPermission) {
                    DuduTalkCommonUtils.showToast(getString(R.string.open_permissions_tips));
                } else {
                    mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DuduTalkMyContact.SAMPLE_RATE_INHZ, AudioFormat.CHANNEL_IN_DEFAULT,
                            AudioFormat.ENCODING_PCM_16BIT, DuduTalkMyContact.inMinBufferSize);
                }
            } else {
                DuduTalkCommonUtils.showToast(getString(R.string.open_permissions_tips));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is set up before setContentView, because the layout holds SimpleDraweeView
        // widgets that need it when inflated.
        Fresco.initialize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_talk_main);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mAppId = bundle.getString("appId");
            mOpenId = bundle.getString("openId");
            mMobile = bundle.getString("mobile");
            mName = bundle.getString("name");
            mAvatar = bundle.getString("avatar");
            mGroupId = bundle.getString("groupId");
            mGroupName = bundle.getString("groupName");
        }

        // If any of the three permissions is missing the recorder is not built here but in
        // onRequestPermissionsResult.
        if (DuduTalkCommonUtils.lacksPermission(this, mPermissions)) {
            ActivityCompat.requestPermissions(this, mPermissions, 1);
        } else {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DuduTalkMyContact.SAMPLE_RATE_INHZ, AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, DuduTalkMyContact.inMinBufferSize);
        }

        DuduTalkMyContact.appId = mAppId;
        mUserInfoList = new ArrayList<>();

        EventBus.getDefault().register(this);

        DuduTalkInitManager.getInstance().initIM(getApplicationContext());

        // initView must run first: the listeners and the beforeJoin callback use the views and
        // adapters it assigns.
        initView();
        initAudio();
        initListener();
        initData();

    }

    private void initView() {
        mTalkImgBack = findViewById(R.id.talk_img_back);
        mTalkTvRoomId = findViewById(R.id.talk_tv_room_id);
        mTalkImgDevice = findViewById(R.id.talk_img_device);
        mTalkTvName = findViewById(R.id.talk_tv_user_name);
        mMemberListView = findViewById(R.id.memberListView);
        mTalkListView = findViewById(R.id.talk_listView);
        mTalkImgAvatar = findViewById(R.id.talk_img_avatar);
        mTalkImgDefault = findViewById(R.id.talk_img_default);
        mTalkTvSpeak = findViewById(R.id.talk_tv_speak);
        mViewList = findViewById(R.id.view_list);

        mTalkTvRoomId.setText(mGroupName);

        mMemberAdapter = new DuduTalkMemberAdapter(this);
        mMemberListView.setAdapter(mMemberAdapter);

        mListAdapter = new DuduTalkMessageListAdapter(this);
        mTalkListView.setAdapter(mListAdapter);
        mTalkListView.setEnabled(false);
        mTalkImgDevice.setVisibility(View.GONE);
    }

    private void initListener() {
        // Removes itself on its first call, so totalRow is measured once, from the first real
        // layout height.
        mViewList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mViewList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = mViewList.getHeight();
                totalRow = height / DuduTalkCommonUtils.dp2px(52);
                Log.e(DuduTalkMyContact.LOG_TAG, "getHeight  " + height + " " + DuduTalkCommonUtils.dp2px(52));
                Log.e(DuduTalkMyContact.LOG_TAG, "getHeight2  " + height / DuduTalkCommonUtils.dp2px(52));
            }
        });

        mTalkImgBack.setOnClickListener(v -> finish());
        // Returning true for ACTION_DOWN is what makes the view receive the later UP or CANCEL
        // event that ends the talk.
        mTalkTvSpeak.setOnTouchListener((v, event) -> {
            Log.e(DuduTalkMyContact.LOG_TAG, "setOnTouchListener  " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //按下说话
                speak();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                //松开停止说话
                speakEnd();
            }
            return true;
        });
    }

    private void initData() {
        DuduTalkHelper.beforeJoin(mAppId, mOpenId, mMobile, mName, mAvatar, mGroupId, mGroupName, new DuduTalkHelper.DataHelperCallback() {
            @Override
            public void onSuccess(DuduTalkBeforeJoinBean bean) {
                // A null bean stops here, so neither the IM connect nor the UDP handshake is
                // started.
                if(bean == null){
                    return;
                }
                if(bean.data !=null){
                    mUserId = bean.data.id;
                }
                Log.d(DuduTalkMyContact.LOG_TAG, "userId  " + mUserId);
                // Opens the per-user database; the id is null when the bean had no data.
                DuduTalkDBManager.getInstance().open(mContext,mUserId);
                DuduTalkMyContact.token = bean.token;
                // A bean with no data gives no IM token, so the IM connect reports an error.
                DuduTalkMyContact.imToken = bean.data != null ? bean.data.imToken : null;
                // Stored both globally and locally; the local copy feeds the packet tags and the
                // speak, speaking, speakEnd and quit calls.
                DuduTalkMyContact.channel_id = bean.channel_id;
                mChannel_id = bean.channel_id;
                Log.e(DuduTalkMyContact.LOG_TAG, "token  " + (DuduTalkMyContact.token != null ? "***" : null));
                Log.e(DuduTalkMyContact.LOG_TAG, "channel_id  " + mChannel_id);
                //连接融云
                DuduTalkInitManager.getInstance().connect();
                //初始化UDP
                new initThread().start();

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Static so it can run without an instance; on success it only refreshes the member list, and
     * failures are ignored.
     */
    public static void join() {
        DuduTalkHelper.join(new DuduTalkHelper.HelperCallback() {
            @Override
            public void onSuccess() {
                getUserList();
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Static helper that fills the shared static adapter, using totalRow as the row count.
     */
    private static void getUserList() {
        DuduTalkHelper.getUserList(new DuduTalkHelper.ListHelperCallback() {
            @Override
            public void onSuccess(List<DuduTalkRoomMemberInfo> list) {
                mMemberAdapter.updateList(list, totalRow);
            }

            @Override
            public void onError() {

            }
        });
    }

    private void speak() {
        // Without microphone permission it only shows a tip and never contacts the service.
        if (ContextCompat.checkSelfPermission(DuduTalkMainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            DuduTalkCommonUtils.showToast(getString(R.string.open_permissions_tips2));
            return;
        }
        // Recording starts only after the service grants the floor; on error nothing happens and
        // isRecording stays false.
        DuduTalkHelper.speak(mChannel_id, new DuduTalkHelper.HelperCallback() {
            @Override
            public void onSuccess() {
                // Set before send so the recording thread's loop condition is already true when it
                // starts.
                isRecording = true;

                showPopupWindow();

                send();

                speaking();

                // Playback is stopped while this user talks; speakEnd starts it again.
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                }

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Keep-alive chain for the floor: each success posts the next call 1000 ms later while
     * isRecording holds, so clearing the flag or a single error ends it.
     */
    private void speaking() {
        DuduTalkHelper.speaking(mChannel_id, new DuduTalkHelper.HelperCallback() {
            @Override
            public void onSuccess() {
                if (isRecording) {
                    new Handler().postDelayed(() -> {
                        speaking();
                    }, 1000);
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Reverses speak. Clearing isRecording ends the recording loop after its current blocking
     * read. The speakEnd notice goes out 300 ms later, and on the touch path that wait is spent on
     * the UI thread.
     */
    private void speakEnd() {

        DuduTalkHelper.cancelSpeak();

        isRecording = false;

        if (mRecordingPop != null) {
            mRecordingPop.dismiss();
        }

        // Restarts the playback that speak stopped.
        mAudioTrack.play();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }

        DuduTalkHelper.speakEnd(mChannel_id);
    }

    /**
     * Forces the music stream to its maximum volume and routes it to the speaker before building
     * the stream-mode track.
     */
    private void initAudio() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
        audioManager.setSpeakerphoneOn(true);

        // Uses the same sample rate, 16-bit encoding and buffer size as the recorder, so decoded
        // frames match the recorder's format.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, DuduTalkMyContact.SAMPLE_RATE_INHZ, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
                DuduTalkMyContact.inMinBufferSize, AudioTrack.MODE_STREAM);
        mAudioDataQueue = new LinkedBlockingQueue<>();

    }

    // 录音并将编码后的音频通过UDP发送
    private void send() {

        // A new recorder is built on every press, replacing the one made at startup or after
        // permission was granted; the one replaced is released first.
        if (mAudioRecord != null) {
            // Releasing first frees the microphone so the new recorder can claim it.
            mAudioRecord.release();
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DuduTalkMyContact.SAMPLE_RATE_INHZ, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, DuduTalkMyContact.inMinBufferSize);


        mAudioRecord.startRecording();


        Thread sendThread = new Thread(() -> {
            // The byte buffer holds 16-bit samples and is turned into shorts before encoding, so a
            // 640-byte read becomes 320 samples.
            byte[] pcmBuffer = new byte[DuduTalkMyContact.inMinBufferSize];
            //根据通道数以及采样率，创建opu编码器，每一帧都用它
            long encoder = OpusUtils.Companion.getInstant().createEncoder(DuduTalkMyContact.DEFAULT_AUDIO_SAMPLE_RATE, DuduTalkMyContact.DEFAULT_OPUS_CHANNEL, 10);
            while (isRecording) {
                try {
                    //读取PCM数据
                    mAudioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                    // Until the handshake has created the socket, each frame is read and
                    // discarded.
                    if (mSocket != null) {
                        //创建存放编码后的数据结构
                        byte[] encBuf = new byte[DuduTalkMyContact.PACKAGE_SIZE];
                        //用opus对pcm进行编码 （ shorts--> bytes）
                        int encodeSize = OpusUtils.Companion.getInstant().encode(encoder, Uilts.INSTANCE.byteArrayToShortArray(pcmBuffer), 0, encBuf);
                        if (encodeSize > 0) {
                            mAddress = InetAddress.getByName(DuduTalkMyConfig.SEND_IP);
                            // 发送一个不为NULL的数据包到“服务器”,目的端口为 DuduTalkMyConfig.PORT
                            String str = "01,";
                            // Datagram layout is an ASCII header "01,<channel>,<user>" followed
                            // straight by the Opus bytes, with no length field. Example: channel 7
                            // and user 42 give a 7-byte header "01,7,42", so 40 encoded bytes make
                            // a 47-byte datagram.
                            str += mChannel_id + "," + mUserId;
                            Log.e(DuduTalkMyContact.LOG_TAG, "connect str " + str);
                            // getBytes uses the platform default charset.
                            byte[] tag = str.getBytes();

                            byte[] codeSendBuffer = new byte[encodeSize + tag.length];
                            Log.e(DuduTalkMyContact.LOG_TAG, "压缩后大小 ： " + encodeSize + " encBuf " + encBuf.length);
                            System.arraycopy(tag, 0, codeSendBuffer, 0, tag.length);
                            // Only the first encodeSize bytes of encBuf are copied; the rest of
                            // the PACKAGE_SIZE buffer is left out.
                            System.arraycopy(encBuf, 0, codeSendBuffer, tag.length, encodeSize);
                            // 创建一个数据包，向“服务器“发送数据
                            DatagramPacket packet = new DatagramPacket(codeSendBuffer, codeSendBuffer.length, mAddress, DuduTalkMyConfig.PORT);
                            // An IOException here is logged by the catch below, and the loop
                            // carries on with the next frame.
                            mSocket.send(packet);
                        }
                    }
                } catch (Exception e) {
                    Log.e(DuduTalkMyContact.LOG_TAG, "send Exception" + e.getMessage());
                    e.printStackTrace();
                }
            }

            // The recorder is only stopped here, on the recording thread; it is released at the
            // next send or in onDestroy.
            if (mAudioRecord != null) {
                mAudioRecord.stop();
            }
        });

        sendThread.start();
    }


    /**
     * Focusable popup centred over the window, showing the animated speaking image; speakEnd
     * dismisses it.
     */
    private void showPopupWindow() {
        View viewPop = LayoutInflater.from(this).inflate(R.layout.popup_talk_speaking, null);
        SimpleDraweeView imgSpeaking = viewPop.findViewById(R.id.talk_img_speaking);
        DuduTalkFrescoUtil.playAnimatedWebp(imgSpeaking, DuduTalkUriUtil.parse(R.raw.talk_gif_speaking), true);
        mRecordingPop = new PopupWindow(viewPop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mRecordingPop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void quitChatRoom() {
        // Only on success does it send the quit notice for the channel and disconnect IM; on error
        // it only logs.
        DuduTalkInitManager.getInstance().quitChatRoom(new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                // 退出聊天室操作成功。
                Log.d(DuduTalkMyContact.LOG_TAG, "quitChatRoom  Success");
                quit();
                DuduTalkInitManager.getInstance().disconnect();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                // 退出聊天室操作失败，请根据 IRongCoreEnum.CoreErrorCode 的错误码及内容进行排查。
                Log.d(DuduTalkMyContact.LOG_TAG, "quitChatRoom  onError " + coreErrorCode);
            }
        });
    }

    private void quit() {
        DuduTalkHelper.quit(mChannel_id);
    }

    /**
     * Runs on the main thread and chooses the action by the message's MSG field; other MSG values
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(DuduTalkOnlineUserInfo message) {
        if (null != message) {
            Log.d(DuduTalkMyContact.LOG_TAG, "onGetMessage info" + message.toString());
            String msg = message.MSG;
            if (DuduTalkMyContact.MSG_JOIN.equals(msg)) {
                // Each join is appended with no duplicate check, so a repeated join message shows
                // twice.
                mUserInfoList.add(message);
                mListAdapter.updateList(mUserInfoList);
                getUserList();
            } else if (DuduTalkMyContact.MSG_SPEAK.equals(msg)) {
                // Switches the header from the default image to the speaker's avatar and nickname;
                // MSG_SPEAK_END switches it back.
                DuduTalkFrescoUtil.setImageUri(mTalkImgAvatar,message.avatar);
                mTalkImgDefault.setVisibility(View.GONE);
                mTalkImgAvatar.setVisibility(View.VISIBLE);
                mTalkTvName.setVisibility(View.VISIBLE);
                mTalkTvName.setText(message.nickName);
            } else if (DuduTalkMyContact.MSG_SPEAK_END.equals(msg)) {
                mTalkImgDefault.setVisibility(View.VISIBLE);
                mTalkImgAvatar.setVisibility(View.GONE);
                mTalkTvName.setVisibility(View.GONE);
            } else if (DuduTalkMyContact.MSG_QUIT.equals(msg)) {
                // A quit only refreshes the member list; the join list keeps its entries.
                getUserList();
            }

        }
    }

    @Override
    protected void onReceiveDeviceMessage(DeviceMessage message) {
        LogicButton button = message.getDeviceButton();
        if (button == LogicButton.MAIN) {
            switch (message.getDeviceAction()) {
                case LONG_PRESS:
                    speak();
                    Log.e(DuduTalkMyContact.LOG_TAG, "说话 LONG_PRESS");
                    break;
                case LONG_PRESS_END:
                    speakEnd();
                    Log.e(DuduTalkMyContact.LOG_TAG, "停止 LONG_PRESS_END");

                    break;
            }
        }
    }

    @Override
    protected void getConnectStatus(int status) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Runs asynchronously; its success path still reads mChannel_id after the teardown below.
        quitChatRoom();
        DuduTalkDBManager.getInstance().close();
        // Clearing this flag ends the receive and playback loops only when they next check it. A
        // thread blocked in receive waits until the socket is closed below; one blocked in take is
        // interrupted here.
        mListenStatus = false;
        if (mQueueThread != null) {
            mQueueThread.interrupt();
        }

        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        // Cancels a pending heartbeat. A handshake already running can still post a result, and
        // ConnectHandler drops it because mListenStatus is now false.
        heartHandler.removeCallbacks(heartRunnable);

        if (mSocket != null) {
            // Closing the socket makes a receive blocked in receiveThread throw, which ends that
            // thread.
            mSocket.close();
            mSocket.disconnect();
            mSocket = null;
        }
        Log.e(DuduTalkMyContact.LOG_TAG, "disconnect  ");
    }

    /**
     * 创建DatagramSocket -->创建packet -->发送packet
     */
    private class initThread extends Thread {
        @Override
        public void run() {
            try {
                // Only the first run builds and connects the socket; heartbeat and retry runs
                // reuse it and just resend the handshake.
                if (isInitSocket) {
                    mSocket = new DatagramSocket();
                    mAddress = InetAddress.getByName(DuduTalkMyConfig.SEND_IP);
                    mSocket.connect(mAddress, DuduTalkMyConfig.PORT);
                }

                // Handshake header "00,<channel>,<user>", for example "00,7,42" for channel 7 and
                // user 42.
                String str = "00,";
                str += mChannel_id + "," + mUserId;
                Log.e(DuduTalkMyContact.LOG_TAG, "connect str " + str);
                byte[] connectBuffer = str.getBytes();

                DatagramPacket connectPacket = new DatagramPacket(connectBuffer, connectBuffer.length, mAddress, DuduTalkMyConfig.PORT);

                mSocket.send(connectPacket);
                // Reports the socket's local connected state, not a reply from the server, so a
                // send that does not throw is followed by a success message.
                if (mSocket.isConnected()) {
                    connectHandler.sendEmptyMessage(0);
                } else {
                    connectHandler.sendEmptyMessage(-1);
                }
            } catch (IOException e) {
                Log.e(DuduTalkMyContact.LOG_TAG, "connect Exception " + e.getMessage());
                e.printStackTrace();
                // A failed send goes the failure way, after the heartbeat's 3 s.
                connectHandler.sendEmptyMessageDelayed(-1, 3000);
            }
        }
    }

    /**
     * 不断的接收音频数据
     */
    private class receiveThread extends Thread {
        @Override
        public void run() {
            try {
                while (mListenStatus) {
                    if (mSocket != null) {
                        //每一次接受数据前都要重新new一个出来，否则第二次接收就会报错
                        byte[] receiveBuffer = new byte[DuduTalkMyContact.PACKAGE_SIZE];
                        DatagramPacket mPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        mSocket.receive(mPacket);
                        if (mPacket.getLength() > 0) {
                            byte[] getData = mPacket.getData();
                            int dataLength = mPacket.getLength();
                            byte[] audioData = new byte[dataLength];
                            // The copy keeps only the received bytes, so the decoder never sees
                            // stale buffer contents.
                            System.arraycopy(getData, 0, audioData, 0, dataLength);
                            // put does not block, because the queue is unbounded.
                            mAudioDataQueue.put(audioData);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(DuduTalkMyContact.LOG_TAG, "receive Exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 从队列中读取音频数据，并播放出来
     */
    private class queueThread extends Thread {
        @Override
        public void run() {
            //创建解码器，每个包都用它
            long decoder = OpusUtils.Companion.getInstant().createDecoder(DuduTalkMyContact.DEFAULT_AUDIO_SAMPLE_RATE, DuduTalkMyContact.DEFAULT_OPUS_CHANNEL);
            while (mListenStatus) {
                try {
                    if (mAudioTrack != null) {
                        byte[] data = mAudioDataQueue.take();
                        if (data != null) {
                            // play is called when the first packet of an outer pass arrives;
                            // speakEnd also calls it.
                            mAudioTrack.play();
                        }
                        // The inner loop keeps draining the queue without rechecking
                        // mListenStatus, because take never returns null; the interrupt from
                        // onDestroy ends it.
                        while (data != null) {
                            //开辟接收的pcm数据结构
                            short[] decodedPcm = new short[DuduTalkMyContact.inMinBufferSize];
                            //解码
                            int decodeCount = OpusUtils.Companion.getInstant().decode(decoder, data, decodedPcm);
                            // decodeCount is the number of samples produced; packets that fail to
                            // decode are logged and skipped.
                            if (decodeCount > 0) {
                                Log.e(DuduTalkMyContact.LOG_TAG, "放入track 还原后大小 ： " + decodeCount);
                                mAudioTrack.write(decodedPcm, 0, decodeCount);
                            } else {
                                Log.e(DuduTalkMyContact.LOG_TAG, "opusDecode Exception " + decodeCount);
                            }

                            data = mAudioDataQueue.take();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(DuduTalkMyContact.LOG_TAG, "queueThread Exception " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a fresh handshake thread; it is posted 3000 ms after each success, so handshakes
     * repeat every 3 s while they succeed.
     */
    private Runnable heartRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(DuduTalkMyContact.LOG_TAG, "heartRunnable ");
            new initThread().start();
        }
    };

    /*
     * Handler：用于接收连接结果
     * */
    private class ConnectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy a late handshake result re-arms nothing: the socket is gone.
            if (!mListenStatus) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Schedules the next heartbeat handshake 3 s from now.
                    heartHandler.postDelayed(heartRunnable, 3000);
                    // Only the first success starts the receive and playback threads; later
                    // heartbeats skip this block.
                    if (isInitSocket) {
                        isInitSocket = false;
                        new receiveThread().start();
                        mQueueThread = new queueThread();
                        mQueueThread.start();
                        Log.d(DuduTalkMyContact.LOG_TAG, "isInitReceive " + isInitSocket);
                    }
                    Log.e(DuduTalkMyContact.LOG_TAG, "连接成功 ");

                    break;
                case -1:
                    // A failure retries at once with a new handshake thread; the exception path
                    // has already waited 3 s before posting here.
                    new initThread().start();
                    Log.e(DuduTalkMyContact.LOG_TAG, "连接失败 ");
                    break;
            }
        }
    }
}
