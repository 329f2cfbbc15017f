/*
 * Stores poems in a local SQLite table named music, one row per poem keyed by its id. all reads
 * every row, ordered by id, into Music objects. addAll inserts a batch in one transaction and
 * replaces any row with the same id. update rewrites one existing row. Each call opens the
 * database through the helper and closes the helper when it is done, so calls share no open
 * connection.
 */
package com.dalnevo.tangshi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrinix.entity.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的唐诗
 */
public class MusicLocalDao {
	private static final String TABLE = "music";
	private final SQLiteOpenHelper helper;

	public MusicLocalDao(Context context) {
		// Database version 1. onUpgrade does nothing, so raising the version keeps the old table
		// unchanged.
		helper = new SQLiteOpenHelper(context, "tangshi.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, pic TEXT,"
						+ " url TEXT, isread INTEGER, artist TEXT, lyric TEXT, simeplelyric TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public List<Music> all() {
		List<Music> musics = new ArrayList<Music>();
		// Null columns and a null selection mean every column of every row, sorted by id
		// ascending.
		Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				Music m = new Music();
				// Columns are looked up by name, so the order of reads need not match the CREATE
				// statement.
				m.setId(c.getInt(c.getColumnIndex("id")));
				m.setName(c.getString(c.getColumnIndex("name")));
				m.setPic(c.getString(c.getColumnIndex("pic")));
				m.setUrl(c.getString(c.getColumnIndex("url")));
				m.setIsread(c.getInt(c.getColumnIndex("isread")));
				m.setArtist(c.getString(c.getColumnIndex("artist")));
				m.setLyric(c.getString(c.getColumnIndex("lyric")));
				m.setSimeplelyric(c.getString(c.getColumnIndex("simeplelyric")));
				musics.add(m);
			}
		} finally {
			c.close();
			helper.close();
		}
		return musics;
	}

	public void addAll(List<Music> musics) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Music m : musics) {
				// CONFLICT_REPLACE makes a repeated id overwrite the stored row, so adding the
				// same batch twice still leaves one row per id.
				db.insertWithOnConflict(TABLE, null, values(m), SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Without this mark, endTransaction rolls back, so an exception partway through the
			// loop discards the whole batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			helper.close();
		}
	}

	public boolean update(Music music) {
		try {
			// Returns true only when a row with this id existed and was changed; an unknown id
			// inserts nothing and returns false.
			return helper.getWritableDatabase().update(TABLE, values(music), "id = ?",
					new String[] { String.valueOf(music.getId()) }) > 0;
		} finally {
			helper.close();
		}
	}

	/**
	 * Column names here must match the CREATE statement and the reads in all, including the
	 * spelling simeplelyric.
	 */
	private ContentValues values(Music m) {
		ContentValues v = new ContentValues();
		v.put("id", m.getId());
		v.put("name", m.getName());
		v.put("pic", m.getPic());
		v.put("url", m.getUrl());
		v.put("isread", m.getIsread());
		v.put("artist", m.getArtist());
		v.put("lyric", m.getLyric());
		v.put("simeplelyric", m.getSimeplelyric());
		return v;
	}
}
