/*
 * Stores subscribed groups in one SQLite table and converts between its rows and CheckedGroup
 * objects. getInstance hands out one shared helper, and its constructor opens a writable database
 * that every method then uses. addGroup inserts a row, saveGroup rewrites it by group id, and
 * removeGroup deletes by screen name. getGroupsString, getGroups and getGroup read rows back, and
 * the last two rebuild objects through groupParse. The enabled and closed booleans share one
 * integer column as bit flags, and the writers, groupParse and the getGroups filter must all agree
 * on them.
 */
package ru.pelnetia.vknotification.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import ru.pelnetia.vknotification.classes.CheckedGroup;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Created lazily on the first getInstance call, so later callers get the same helper and
     * database even if they pass a different context.
     */
    private static DBHelper instance;
    /**
     * Opened once in the constructor and shared by every query here; nothing in this class closes
     * it.
     */
    private SQLiteDatabase mDb;

    public static DBHelper getInstance(Context context) {
        if (instance == null) instance = new DBHelper(context);
        return instance;
    }

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening the writable database here runs onCreate on a fresh install, or onUpgrade when
        // the stored version is below DB_VERSION, before any method touches mDb.
        mDb = getWritableDatabase();
    }

    /** Создаем БД **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id gives insertion order, which getGroupsString sorts by. The UNIQUE constraint on
        // group_id is what lets addGroup's conflict-ignore drop duplicates. The enable column
        // holds a bit set rather than a plain boolean.
        String query = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s INTEGER UNIQUE, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s DOUBLE, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);",
                TABLE_NAME, KEY_ID, KEY_GROUP_ID, KEY_NAME, KEY_SCREEN_NAME, KEY_SCAN_TIME, KEY_ICON_URL, KEY_FILTER, KEY_LAST_CHECK,
                KEY_POSTS, KEY_NOTIFY_POSTS, KEY_SHOW_POSTS, KEY_ENABLE);
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any version change every stored subscription is discarded and an empty table is
        // recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Добавление новой записи
     * @param group
     */
    public void addGroup(CheckedGroup group)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_ID, group.id);

        values.put(KEY_NAME, group.name);
        values.put(KEY_SCREEN_NAME, group.screen_name);
        values.put(KEY_SCAN_TIME, group.scan_time);
        values.put(KEY_ICON_URL, group.icon_url);
        values.put(KEY_FILTER, group.filter);
        values.put(KEY_LAST_CHECK, group.last_check);
        values.put(KEY_POSTS, group.posts);
        values.put(KEY_NOTIFY_POSTS, group.notify_posts);
        values.put(KEY_SHOW_POSTS, group.show_posts);
        // Bit 1 is enabled and bit 2 is closed. Enabled and closed gives 3, closed only gives 2,
        // and neither gives 0. groupParse and the WHERE clause in getGroups read the same bits.
        values.put(KEY_ENABLE, (group.enabled ? 1 : 0) | (group.closed ? 2 : 0));

        // Because of CONFLICT_IGNORE, adding a group whose id already exists leaves the stored row
        // unchanged and raises no error; changes go through saveGroup instead.
        mDb.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * сохранение нового состояния записи
     * @param group
     */
    public void saveGroup(CheckedGroup group) {
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, group.name);
        values.put(KEY_SCREEN_NAME, group.screen_name);
        values.put(KEY_SCAN_TIME, group.scan_time);
        values.put(KEY_ICON_URL, group.icon_url);
        // When filter is null the column is left out, so the stored filter is kept instead of
        // being overwritten with NULL.
        if (group.filter != null) values.put(KEY_FILTER, group.filter);
        values.put(KEY_LAST_CHECK, group.last_check);
        values.put(KEY_POSTS, group.posts);
        values.put(KEY_NOTIFY_POSTS, group.notify_posts);
        values.put(KEY_SHOW_POSTS, group.show_posts);
        values.put(KEY_ENABLE, (group.enabled ? 1 : 0) | (group.closed ? 2 : 0));

        // Rows are matched by group_id, not _id, and group_id is not among the values, so the key
        // itself never changes. If no row has that id, nothing is written.
        mDb.updateWithOnConflict(TABLE_NAME, values, KEY_GROUP_ID + "=?", new String[]{String.valueOf(group.id)}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * удаление записи
     * @param name
     */
    public void removeGroup(String name) {
        // Every row with this screen name is deleted, and a name with no rows deletes nothing.
        mDb.delete(TABLE_NAME, KEY_SCREEN_NAME + " = ?", new String[]{String.valueOf(name)});
    }

    /**
     * Получить строку со всеми подписками
     * @return
     */
    public String getGroupsString() {
        // Ordering by _id lists subscriptions in the order their rows were inserted.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_ID, null);
        StringBuilder groups = new StringBuilder();
        try {
            if (cursor.moveToFirst()) {
                do {
                    groups.append(cursor.getString(cursor.getColumnIndex(KEY_SCREEN_NAME)));
                    // The comma goes only between names, so rows a, b, c give "a,b,c" and no rows
                    // give an empty result.
                    if (!cursor.isLast()) groups.append(",");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed after the try, so it is released even when reading fails part way;
        // the names read so far are still returned.
        cursor.close();
        return groups.toString();
    }

    /**
     * Получение списка сообществ
     * @return массив записей без флага закрытия (id: CheckedGroup)
     */
    public SparseArray<CheckedGroup> getGroups() {
        SparseArray<CheckedGroup> groups = new SparseArray<>();
        // The bitwise test keeps only rows with the closed bit clear: enable values 0 and 1 pass,
        // 2 and 3 are skipped. Disabled groups are still returned.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE (" + KEY_ENABLE + " & 2) = 0", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CheckedGroup group = groupParse(cursor);
                    // Entries are keyed by group id, so each group appears once.
                    if (group != null) groups.put(group.id, group);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return groups;
    }

    /**
     * Получение конкретной записи (по id)
     * @param groupId id группы
     * @return результат запроса
     */
    public CheckedGroup getGroup(long groupId) {
        CheckedGroup group = null;
        // The numeric id is concatenated directly into the query. Only the first matching row is
        // parsed, and the result is null when no row matches.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_GROUP_ID + " = " + groupId, null);
        try {
            if (cursor.moveToFirst()) {
                group = groupParse(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return group;
    }


    /*
     * Внутренние методы для работы с БД
     */

    /**
     * Парсинг записи
     * @param cursor
     * @return распарсенную запись в кастомном классе
     */
    private CheckedGroup groupParse(Cursor cursor) {
        CheckedGroup group = new CheckedGroup();
        // group_id is read as an int, which matches the int keys of the SparseArray in getGroups.
        group.id = cursor.getInt(cursor.getColumnIndex(KEY_GROUP_ID));

        group.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        group.screen_name = cursor.getString(cursor.getColumnIndex(KEY_SCREEN_NAME));

        group.icon_url = cursor.getString(cursor.getColumnIndex(KEY_ICON_URL));
        group.filter = cursor.getString(cursor.getColumnIndex(KEY_FILTER));
        group.last_check = cursor.getLong(cursor.getColumnIndex(KEY_LAST_CHECK));
        group.scan_time = cursor.getInt(cursor.getColumnIndex(KEY_SCAN_TIME));
        group.posts = cursor.getInt(cursor.getColumnIndex(KEY_POSTS));
        group.show_posts = cursor.getInt(cursor.getColumnIndex(KEY_SHOW_POSTS));
        group.notify_posts = cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_POSTS));

        // Decodes the same bit layout that addGroup and saveGroup write: 3 gives enabled and
        // closed, 2 gives closed only.
        int flags = cursor.getInt(cursor.getColumnIndex(KEY_ENABLE));
        group.enabled = (flags & 0x01) != 0;
        group.closed = (flags & 0x02) != 0;

        return group;
    }

    /*
     * Константы для работы с БД
     */
    private static final String DB_NAME = "groups.db";
    /**
     * Raising this value triggers onUpgrade on existing installs, which wipes the table.
     */
    private static final int DB_VERSION = 10;
    private static final String TABLE_NAME = "groups";

    /**
     * Ключи для строк
     */
    private static final String
            KEY_ID = "_id", KEY_GROUP_ID = "group_id", KEY_NAME = "name",
            KEY_SCREEN_NAME = "screen_name", KEY_SCAN_TIME = "scan_time",
            KEY_ICON_URL = "icon_url", KEY_LAST_CHECK = "last_check",
            KEY_POSTS = "posts", KEY_NOTIFY_POSTS = "notify_posts",
            KEY_FILTER = "filter", KEY_SHOW_POSTS = "show_posts",
            KEY_ENABLE = "enable";

}
