/*
 * Holds the module's shared settings: audio capture and playback parameters, the event names
 * matched against chat-room messages, and mutable globals such as channel_id and imToken that are
 * assigned at runtime before connecting.
 */
package com.rallevel.talk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class DuduTalkMyContact {

    /**
     * The AudioRecord and AudioTrack settings: microphone, 8000 Hz, default channel, 16-bit PCM,
     * streaming playback on the music stream.
     */
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int SAMPLE_RATE_INHZ = 8000;
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT;
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int TRACK_MODE = AudioTrack.MODE_STREAM;
    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * Null until assigned; DuduTalkInitManager reads channel_id and imToken when it connects and
     * joins.
     */
    public static String channel_id;
    public static String appId;
    public static String LOG_TAG = "logTag ";
    public static String MSG_JOIN = "MSG:join";
    public static String MSG_TOTAL_COUNT = "MSG:TotalCount";
    public static String MSG_SPEAK = "MSG:speak";
    public static String MSG_SPEAK_END = "MSG:speakEnd";
    public static String MSG_QUIT = "MSG:quit";

    public static String token;
    public static String imToken;



          /**
           * Computed once at class load as the platform minimum record buffer for 8000 Hz, default
           * channel and 16-bit PCM, times six. AudioRecord.getMinBufferSize returns a negative
           * error code for unsupported settings, and the product stays negative then.
           */
          public static int inMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_INHZ, CHANNEL_CONFIG,
          AUDIO_FORMAT)*6;

    public static int DEFAULT_AUDIO_SAMPLE_RATE = 48000;
    public static int DEFAULT_OPUS_CHANNEL = 1;
    public static int PACKAGE_SIZE=512;
}
