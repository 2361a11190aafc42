/*
 * Stores played games in a local SQLite table and reads them back as GameModel objects, through
 * one shared instance bound to the application context. Column names match the JSON keys
 * GameListView.toModel reads, so each row becomes a JSON object and goes through the same
 * conversion as a service reply. add inserts a new row keyed by aid, and update rewrites the row
 * with the model's aid.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayGamesDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "playgames";
    private static PlayGamesDBHelper sInstance;

    private PlayGamesDBHelper(Context context) {
        super(context, "playgames.db", null, 1);
    }

    public static synchronized PlayGamesDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // Uses the application context, so the singleton never holds an activity.
            sInstance = new PlayGamesDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // aid is the primary key, so each game has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (aid TEXT PRIMARY KEY, bid TEXT, extid TEXT, size TEXT, name TEXT,"
                + " logo TEXT, appidentity TEXT, description TEXT, downloadurl TEXT, kind TEXT, score TEXT,"
                + " promoteHelp TEXT, createtime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<GameModel> getAllGames(Context context) {
        ArrayList<GameModel> games = new ArrayList<GameModel>();
        // Newest first, ordered by createtime.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "createtime DESC");
        while (c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                try {
                    // A NULL column reads as null, and putting null removes the key, so toModel
                    // turns that field into an empty string.
                    row.put(c.getColumnName(i), c.getString(i));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            GameModel m = GameListView.toModel(row);
            // Set separately because toModel does not read createtime and only fills strings.
            m.setCreateTime(c.getLong(c.getColumnIndexOrThrow("createtime")));
            games.add(m);
        }
        c.close();
        return games;
    }

    public long add(GameModel model) {
        // Returns the new row id, or -1 if the insert fails, as when the aid is already stored.
        return getWritableDatabase().insert(TABLE, null, values(model));
    }

    public int update(GameModel model) {
        // Returns the number of rows changed, which is 0 when the aid has no row yet.
        return getWritableDatabase().update(TABLE, values(model), "aid = ?", new String[] {model.getAid()});
    }

    private static ContentValues values(GameModel m) {
        ContentValues v = new ContentValues();
        v.put("aid", m.getAid());
        v.put("bid", m.getBizid());
        v.put("extid", m.getExtid());
        v.put("size", m.getSize());
        v.put("name", m.getName());
        v.put("logo", m.getLogo());
        v.put("appidentity", m.getAppidentity());
        v.put("description", m.getDescription());
        v.put("downloadurl", m.getDownloadUrl());
        v.put("kind", m.getKind());
        v.put("score", m.getScore());
        v.put("promoteHelp", m.getPromoteHelp());
        v.put("createtime", m.getCreateTime());
        return v;
    }
}
