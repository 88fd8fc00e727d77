package com.melveto.audio;

/**
 * 오디오 프레임을 버퍼에 넣고 시간에 맞춰 재생하는 플레이어 인터페이스.
 */
public interface FramePlayer {
    /**
     * Audio frames are queued with their time. clearBuffer discards the queued frames.
     */
    public int insertFrame(byte[] audio, long time);

    public long framePlay(long time);

    public void clearBuffer();
}
