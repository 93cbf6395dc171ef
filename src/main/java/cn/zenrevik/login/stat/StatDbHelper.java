/*
 * Keeps a local SQLite queue of statistics records and delivers them as HTTP GET requests. Each
 * static method opens its own helper and database and closes it before returning, so callers never
 * hold a connection. SendStatTask runs on the service's worker thread. It first tries its own
 * record and, if that fails, stores it and stops there. Otherwise it replays every queued row,
 * deletes the rows whose request succeeded, and sends StatService a command: finish when the queue
 * was empty to begin with, or continue-send when rows are still left afterwards.
 */
package cn.zenrevik.login.stat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zenrevik.log.KuwoLog;
import cn.zenrevik.net.http.HttpTaskParam;
import cn.zenrevik.net.http.HttpTaskResult;
import cn.zenrevik.net.http.SyncHttpTask;

import java.util.ArrayList;
import java.util.List;

class StatDbHelper extends SQLiteOpenHelper {

	private static final String DBName = "kwstat";
	private static final int DBVersion = 1;

	private static final String TableStat2SentName = "stat2sent";

	/**
	 * Private, so the database is reached only through the static methods and the nested task,
	 * each of which builds a fresh helper.
	 */
	private StatDbHelper(Context ctx) {
		super(ctx, DBName, null, DBVersion);
	}

	/**
	 * Inserts one record in a transaction. SQLiteDatabase.insert returns -1 on failure instead of
	 * throwing, so id stays -1 and the method returns false. A null type, uid, gsname or time
	 * breaks a not-null column and fails the same way.
	 */
	public static boolean add(Context ctx, StatInfo stat) {
		StatDbHelper helper = new StatDbHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("type", stat.getType());
			values.put("uid", stat.getUid());
			values.put("gsname", stat.getGameShortName());
			values.put("imei", stat.getDeviceid());
			values.put("time", stat.getTime());
			id = db.insert(TableStat2SentName, null, values);
			db.setTransactionSuccessful();
		} finally {
			// If setTransactionSuccessful was not reached, for example because a getter threw,
			// endTransaction rolls the insert back before the database is closed.
			db.endTransaction();
			db.close();
		}

		return id != -1;
	}

	public static long count(Context ctx) {
		StatDbHelper helper = new StatDbHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// Delegates to the overload below, which SendStatTask also calls on a database it has
			// already opened and will close itself.
			return count(db);
		} finally {
			db.close();
		}
	}

	public static long count(SQLiteDatabase db) {
		String sql = "SELECT COUNT(*) FROM " + TableStat2SentName;
		Cursor cursor = db.rawQuery(sql, null);
		try {
			// COUNT(*) always returns exactly one row, so the result of moveToFirst needs no
			// check.
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement id is the key SendStatTask uses to delete rows once they are sent.
		// imei is the only nullable column, so a record without a device id can still be queued.
		String sql = "create table " + TableStat2SentName + "(" +
				"id integer primary key autoincrement," +
				"type varchar(20) not null," +
				"gsname varchar(20) not null," +
				"uid varchar(50) not null," +
				"imei varchar(50)," +
				"time varchar(20) not null" +
				")";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	static class SendStatTask implements Runnable {
		private static String logtag = "sendstat";

		private Context ctx;
		private String statUrl;
		private StatInfo statInfo;

		public SendStatTask(Context ctx, String statUrl, StatInfo statInfo) {
			this.ctx = ctx;
			this.statUrl = statUrl;
			this.statInfo = statInfo;
		}

		@Override
		public void run() {
			// a stat that cannot be sent now is queued for a later attempt
			if (statInfo != null) {
				// A failed send stores the record and returns at once, skipping the replay pass.
				boolean sendok = sendStat(statInfo);
				if (!sendok) {
					StatDbHelper.add(ctx, statInfo);
					return;
				}
			}

			StatDbHelper helper = new StatDbHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				long count = StatDbHelper.count(db);
				if (count == 0) {
					finishService();
					return;
				}

				// Ids are collected first and deleted only after the cursor closes, so no row is
				// removed while the cursor is still walking the table.
				List<String> sentIdList = new ArrayList<String>();
				Cursor cursor = db.rawQuery("select * from "
						+ TableStat2SentName, null);
				try {
					while (cursor.moveToNext()) {
						String id = cursor.getString(cursor.getColumnIndex("id"));
						String type = cursor.getString(cursor
								.getColumnIndex("type"));
						String uid = cursor.getString(cursor
								.getColumnIndex("uid"));
						String gsname = cursor.getString(cursor
								.getColumnIndex("gsname"));
						String imei = cursor.getString(cursor
								.getColumnIndex("imei"));
						String time = cursor.getString(cursor
								.getColumnIndex("time"));

						// Each row is sent on its own, so a failed request leaves only that row
						// queued for a later pass.
						boolean sendok = sendStat(new StatInfo(type, uid,
								gsname, imei, time));
						if (sendok) {
							sentIdList.add(id);
						}
					}
				} finally {
					cursor.close();
				}

				for (String id : sentIdList) {
					db.delete(TableStat2SentName, "id=?", new String[] { id });
				}

				// Recount after deleting. Any rows left send a continue-send command, and the
				// service submits another pass only if it last saw the network as available.
				count = StatDbHelper.count(db);
				if (count > 0) {
					continueSend();
				}
			} catch (Exception e) {
				KuwoLog.e(logtag, e.getMessage());
			} finally {
				db.close();
			}
		}

		private boolean sendStat(StatInfo statInfo) {
			String url = generateUrl(statInfo);
			HttpTaskParam param = new HttpTaskParam(url);
			// Any result without an exception counts as success, whatever the HTTP status code, so
			// the row is deleted.
			HttpTaskResult result = SyncHttpTask.get(param);
			if (!result.isException()) {
				KuwoLog.i(logtag, String.format("send success, %d, %s",
						result.getStatusCode(), url));
				return true;
			} else {
				KuwoLog.e(logtag, result.getException().getMessage());
				return false;
			}
		}

		private void finishService() {
			Intent intent = new Intent(ctx, StatService.class);
			intent.putExtra(StatService.KeyType, StatService.TypeFinish);
			ctx.startService(intent);
		}

		private void continueSend() {
			Intent intent = new Intent(ctx, StatService.class);
			intent.putExtra(StatService.KeyType, StatService.TypeContinueSend);
			ctx.startService(intent);
		}

		private String generateUrl(StatInfo statInfo) {
			StringBuffer sb = new StringBuffer();
			sb.append(statUrl);
			// The query starts right after statUrl, which must therefore end with '?' or '&'. For
			// example, with statUrl ending in '?', the result is statUrl +
			// "type=login&uid=...&gsname=...&imei=...&time=...&device=android".
			sb.append("type=").append(statInfo.getType());
			sb.append("&uid=").append(statInfo.getUid());
			sb.append("&gsname=").append(statInfo.getGameShortName());
			sb.append("&imei=").append(statInfo.getDeviceid());
			sb.append("&time=").append(statInfo.getTime());
			sb.append("&device=android");
			return sb.toString();
		}
	}

}
