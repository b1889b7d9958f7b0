/*
 * Records mono PCM from the microphone through Android AudioRecord behind the SDK recorder
 * interface. initRecorder must run first: it maps a format name to a rate and sample width, builds
 * the AudioRecord with retries, and returns the minimum buffer size or -1. startRecorder begins
 * capture and arms zero padding, which read applies to the first five frameSize blocks of bytes.
 * stopRecorder and releaseRecorder end capture. Construction, release and stop lock on the
 * instance, while read and startRecorder do not.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

final class AndroidAudioRecorder implements AudioRecorderInterface
{
    private AudioRecord audioRecord = null;
    /**
     * Defaults match pcm16k16bit; an unrecognized format name keeps whatever rate and width were
     * set before.
     */
    private int sampleRate = 16000;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int minBufferSize = 0;
    /**
     * Set once initRecorder gets a positive buffer size; releaseRecorder clears it.
     */
    private boolean initialized = false;
    
    /**
     * padStart and paddedCount track how many leading bytes of the current recording read has
     * overwritten with zeros.
     */
    private boolean padStart = false;
    private int paddedCount = 0;
    private int frameSize;
    
    public AndroidAudioRecorder()
    {
    }
    
    @Override
    public int initRecorder(String audioFormat)
    {
        final String TAG = "AndroidAudioRecorder";
        CloudLog.i(TAG, "initRecorder() start");
        
        int lastSampleRate = sampleRate;
        int lastAudioFormat = this.audioFormat;
        
        if ("pcm8k8bit".equalsIgnoreCase(audioFormat))
        {
            sampleRate = 8000;
            this.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        else if ("pcm8k16bit".equalsIgnoreCase(audioFormat))
        {
            sampleRate = 8000;
            this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        else if ("pcm16k8bit".equalsIgnoreCase(audioFormat))
        {
            sampleRate = 16000;
            this.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        else if ("pcm16k16bit".equalsIgnoreCase(audioFormat))
        {
            /** default rate **/
            sampleRate = 16000;
            this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else if ("pcm11k8bit".equalsIgnoreCase(audioFormat))
        {
            sampleRate = 11000;
            this.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        else if ("pcm11k16bit".equalsIgnoreCase(audioFormat))
        {
            sampleRate = 11000;
            this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        
        // sampleRate / 100 samples, shifted left once: 16000 gives 320 bytes, 8000 gives 160, and
        // 11000 gives 220.
        frameSize = (sampleRate / 100) << 1;
        
        boolean needRestart = false;
        if ((lastSampleRate == sampleRate) && (lastAudioFormat == this.audioFormat))
        {
            boolean wasInitialized = initialized;
        }
        
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                this.audioFormat);
        
        CloudLog.d(TAG, "init recorder args: samples " + sampleRate + " bits " + this.audioFormat);
        CloudLog.d(TAG, "min buffer size: " + minBufferSize);
        
        // Any size other than the two error codes asks for a rebuild; an error code turns the size
        // into -1, which is returned as failure.
        if (AudioRecord.ERROR != minBufferSize && AudioRecord.ERROR_BAD_VALUE != minBufferSize)
        {
            needRestart = true;
        }
        else
        {
            minBufferSize = -1;
        }
        
        // 如果没创建过，也需要创建。
        if (null == audioRecord)
            needRestart = true;
        
        final int REINIT_TIME = 6;
        final int SLEEP_TIME = 500;
        // The lock keeps releaseRecorder and stopRecorder off the recorder while it is being
        // replaced.
        synchronized (this)
        {
            
            if (needRestart)
            {
                AudioRecord tmpRecord = null;
                
                try
                {
                    // If this throws, tmpRecord stays null, the retry loop is skipped, and the
                    // stored recorder becomes null.
                    tmpRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, this.audioFormat, minBufferSize);
                    CloudLog.d(TAG, "invoke nagetive method AudioRecoder() -- Constructor");
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                    tmpRecord = null;
                    minBufferSize = -1;
                }
                
                // 初始化失败时重试
                for (int i = 0; null != tmpRecord && tmpRecord.getState() != AudioRecord.STATE_INITIALIZED; )
                {
                    CloudLog.i(TAG, "reinit audioRecord!");
                    // The failed recorder is released before it is given up or replaced.
                    tmpRecord.release();
                    
                    // The first build plus up to six rebuilds can run, each rebuild after a 500 ms
                    // pause (about 3 s in all); if the seventh object is still not initialized, it
                    // is dropped and the size becomes -1.
                    if (i == REINIT_TIME)
                    {
                        tmpRecord = null;
                        minBufferSize = -1;
                        break;
                    }
                    
                    // While retrying, the recorder from an earlier call is also freed unless it is
                    // already uninitialized.
                    if (null != audioRecord && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
                    {
                        CloudLog.d(TAG, "release last recorder!");
                        audioRecord.release();
                    }
                    
                    try
                    {
                        Thread.sleep(SLEEP_TIME);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    try
                    {
                        tmpRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO, this.audioFormat, minBufferSize);
                        i++;
                        CloudLog.d(TAG, "invoke nagetive method AudioRecoder() -- Constructor again");
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                        // A throwing constructor ends the loop, because tmpRecord becomes null.
                        minBufferSize = -1;
                        tmpRecord = null;
                    }
                }
                
                /**
                 * 先清除旧对象的引用并回收，再保存新对象。
                 */
                if (null != audioRecord)
                    audioRecord.release();
                audioRecord = null;
                System.gc();
                audioRecord = tmpRecord;
            }
        }
        
        // When the size is -1, initialized keeps its earlier value.
        if (minBufferSize > 0)
            initialized = true;
        
        CloudLog.i(TAG, "initRecorder() stop, minBufferSize " + minBufferSize);
        return minBufferSize;
    }
    
    /**
     * Returns -1 without a recorder, otherwise the count from AudioRecord.read, even when leading
     * bytes were then zeroed.
     */
    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes)
    {
        if (null == audioRecord)
            return -1;
        
        int ret = audioRecord.read(audioData, offsetInBytes, sizeInBytes);
        
        /** 开头音频补0 **/
        if (padStart)
        {
            // Example at 16000 Hz: the target is 5 × 320 = 1600 bytes. A 1024-byte read zeroes all
            // 1024, the next zeroes 576, and the third turns padding off and leaves its data as
            // read.
            if (paddedCount >= frameSize * 5)
            {
                padStart = false;
            }
            else
            {
                byte[] padByte = new byte[frameSize * 5];
                
                if (sizeInBytes >= frameSize * 5 - paddedCount)
                {
                    System.arraycopy(padByte, 0, audioData, 0, frameSize * 5 - paddedCount);
                    paddedCount = frameSize * 5;
                }
                else
                {
                    System.arraycopy(padByte, 0, audioData, 0, sizeInBytes);
                    paddedCount += sizeInBytes;
                }
            }
        }
        
        return ret;
    }
    
    @Override
    public void releaseRecorder()
    {
        final String TAG = "AndroidAudioRecorder";
        CloudLog.i(TAG, "releaseRecorder() start");
        
        synchronized (this)
        {
            if (null != audioRecord)
            {
                audioRecord.release();
            }
        }
        
        initialized = false;
        
        // The format is cleared too, so the next initRecorder starts from a zero rate and width,
        // not the defaults.
        audioFormat = 0;
        sampleRate = 0;
        
        audioRecord = null;
        CloudLog.i(TAG, "releaseRecorder() stop");
    }
    
    @Override
    public void startRecorder()
    {
        if (null != audioRecord)
        {
            audioRecord.startRecording();
            // Each start rearms padding from zero, so every recording begins with its own run of
            // zeroed bytes.
            padStart = true;
            paddedCount = 0;
        }
    }
    
    @Override
    public void stopRecorder()
    {
        // The unlocked check skips the lock when nothing was built, and the check inside repeats
        // it in case releaseRecorder ran in between.
        if (null != audioRecord)
        {
            synchronized (this)
            {
                // stop is skipped for a recorder that never reached the initialized state.
                if (null != audioRecord && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
                {
                    audioRecord.stop();
                }
            }
        }
    }
    
}
