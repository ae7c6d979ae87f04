package com.fentato.listentogether;

/**
 * 音乐文件信息的实体类
 */
public class AudioInfo {
    // 歌手
    public String artist;
    // 音乐文件名
    public String musicName;
    // 音乐路径
    public String musicPath;
    // 是否播放
    public boolean isPlay;
}
