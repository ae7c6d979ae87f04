/*
 * Holds the string constants for the local music table: its table name, provider authority and
 * path, and the column keys for the id, name, artist, album and file path, plus an integer code
 * paired with the authority.
 */
package com.fentato.listentogether.provider;

/**
 * 本地音乐数据表
 */
public class LocalMusicTable {
	/* 表名 */
	public static final String TABLE_NAME = "local_music";

	public static final String AUTHORITY = "com.fentato.listentogether.provider";
	
	public static final String PATH = "local_music_path";

	/* 歌曲唯一id */
	public static final String MUSIC_ID = "_id";

	/* 歌名 */
	public static final String MUSIC_NAME = "_name";

	/* 歌手 */
	public static final String MUSIC_ARTIST = "_artist";

	/* 专辑 */
	public static final String MUSIC_ALBUM = "_album";

	/* 路径 */
	public static final String MUSIC_PATH = "_path";

	public static final int AUTHORITY_CODE = 500;
}
