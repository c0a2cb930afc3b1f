/*
 * Records microphone audio to one cache file and plays audio back through the platform
 * MediaRecorder and MediaPlayer, reporting durations and seek positions to native code.
 * startRecord checks the runtime permission through MainActivity, stops any earlier recording and
 * writes voice.m4a; the path is kept in fileName for play and getFileName. playUrl and play each
 * close the previous player, build a new one and prepare it synchronously, and its listeners call
 * the native callbacks. Recorder and player live in separate fields, so close tears down playback
 * without touching a recording.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.talrevex.financialgeek.MainActivity;

import java.io.File;
import java.io.IOException;

public class AudioRecorderProxy{

    private final static String TAG = "AudioRecorderProxy";
    private MainActivity mActivity;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private String fileName = "";
    /**
     * True only from a successful recorder start until the next stopRecord or startRecord call.
     */
    private boolean bIsRecording = false;

    public AudioRecorderProxy(Activity activity){
        mActivity = (MainActivity) activity;
        JNIInit();
    }
    /**
     * Request code passed to requestPermission and matched in onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_MICROPHONE_CODE = 4;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_MICROPHONE_CODE && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    private native void JNIInit();

    private native void JNIonMediaPrepared(int length);

    private native void JNIonMediaSeekto(int pos);

    /**
     * The flag is cleared first, so a call that only asks for permission, or fails, leaves
     * isRecording false. Recording does not begin from the permission result, so startRecord must
     * be called again once access is granted.
     */
    public void startRecord(){
        bIsRecording = false;
        if (mActivity.isMarshmallow() && !mActivity.isGranted("android.permission.RECORD_AUDIO")) {
            mActivity.requestPermission("android.permission.RECORD_AUDIO", PERMISSION_REQUEST_MICROPHONE_CODE);
        } else {
            try {
                // A recording still in progress is stopped, and its recorder released, first.
                stopRecord();
                // we save the recorded audio in this file
                File cacheDir = mActivity.getCacheDir();
                // Every recording uses the same path, so a new take replaces the previous file.
                File soundFile = new File(cacheDir.getPath() + "/voice.m4a");
                if(soundFile.exists()){
                    soundFile.delete();
                    Log.i(TAG,"Delete File");
                }
                try {
                    soundFile.createNewFile();
                    Log.i(TAG,"Create File");
                }catch (IOException e) {
                    Log.i(TAG,"Create File Fail");
                    e.printStackTrace();
                }
                // MediaRecorder needs this order: source, then output format, then encoder
                // settings and output file, then prepare and start; out of order it throws
                // IllegalStateException. The settings give 44.1 kHz HE-AAC at 96 kbit/s in an
                // MPEG-4 container.
                mediaRecorder= new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                mediaRecorder.setAudioEncodingBitRate(96000);
                mediaRecorder.setOutputFile(soundFile.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                // fileName and the flag are set only after start succeeds, so a failed start keeps
                // the previous file name.
                fileName = soundFile.getPath();
                bIsRecording = true;
                Log.i(TAG,fileName);
            } catch (IOException e) {
                e.printStackTrace();
                // Releases the partly configured recorder so the next startRecord begins from a
                // null field.
                stopRecord();
            }
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
     * right after start. The catch then resets and releases, so the field is cleared either way.
     */
    public void stopRecord(){
        bIsRecording = false;
        if (mediaRecorder != null) {
            try{
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder =null;
            }catch (Exception ex){
                ex.printStackTrace();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder =null;
            }
        }
    }

    public boolean isRecording(){
        return bIsRecording;
    }

    public String getFileName(){
        return fileName;
    }

    public void playUrl(String url, float volume) {
        // An empty URL does nothing and leaves any current player in place.
        if(url.length() <= 0) {
            return;
        }
        // URLs ending in m3u8 are handed to whatever app handles an audio ACTION_VIEW intent, so
        // no native callback fires for them.
        if(url.endsWith("m3u8")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "audio/*");
            mActivity.startActivity(intent);
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            // Releasing the old player first keeps one player alive and stops its listeners from
            // firing for the new track.
            close();
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(mActivity, uri);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int length = AudioRecorderProxy.this.mediaPlayer.getDuration();
                    JNIonMediaPrepared(length);
                    Log.i(TAG,"onPrepared length=" + length);
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    // Reports the position reached after each seek, in milliseconds.
                    JNIonMediaSeekto(mediaPlayer.getCurrentPosition());
                }
            });
            //设置音频播放完成后的监听事件
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopPlay();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    close();
                    return true;
                }
            });

            mediaPlayer.setLooping(false);
            // prepare blocks the calling thread until the source is ready, which for a network URL
            // includes loading. Playback does not start here: isPlaying stays false, so a pause
            // call is what begins it.
            mediaPlayer.prepare();
            // Volume is set here because setVolume later is honored only while playing.
            mediaPlayer.setVolume(volume, volume);
        }catch (IOException e){
            e.printStackTrace();
            close();
        }
    }

    public void play(float volume) {
        if(fileName.length() <= 0){
            return;
        }
        try {
            close();
            mediaPlayer = new MediaPlayer();

            // Plays back the latest successful recording named by fileName.
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int length = AudioRecorderProxy.this.mediaPlayer.getDuration();
                    JNIonMediaPrepared(length);
                    Log.i(TAG,"onPrepared length=" + length);
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    // Unlike playUrl, a completed seek here also starts playback.
                    mediaPlayer.start();
                    JNIonMediaSeekto(mediaPlayer.getCurrentPosition());
                }
            });
            //设置音频播放完成后的监听事件
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopPlay();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    close();
                    return true;
                }
            });

            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume, volume);
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
    }

    public void setVolume(float volume) {
        // Requests are ignored unless playing, so a paused player keeps its volume.
        if(isPlaying()) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setPosition(int pos){
        // Seeking is likewise only honored during playback.
        if(isPlaying()) {
            mediaPlayer.seekTo(pos);
        }
    }

    /**
     * Returns milliseconds while playing and -1 otherwise, including when paused.
     */
    public int getPosition(){
        if(isPlaying()){
        int pos = mediaPlayer.getCurrentPosition();
        Log.i(TAG,"get position" + pos);
        return pos;
        }
        return -1;
    }

    /**
     * Toggles between pause and start. After prepare or stopPlay the player is prepared but not
     * playing, so this call starts it.
     */
    public void pause(){
        if(mediaPlayer != null) {
            if (isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }

    /**
     * stop followed by prepare returns the player to the prepared state, so a later pause call can
     * start it again; both completion listeners land here.
     */
    public void stopPlay() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        if (mediaPlayer != null) {
            // Listeners are detached first so the error and completion callbacks, which call close
            // and stopPlay, cannot run against a player being torn down.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnPreparedListener(null);
            // stop() throws in the idle and error states; reset() and release() work in any state.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
