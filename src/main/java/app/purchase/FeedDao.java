/*
 * Stores feed rows and contextual profiles in a Room-managed SQLite database and reads them back
 * as FeedItem, ItemRequest and ContextualProfile objects. Each write binds its arguments, runs its
 * statement inside its own transaction and commits only after the statement succeeds; reads run a
 * query, map each cursor row to an object, then close the cursor and release the query in a
 * finally block. Fixed DELETE statements are shared objects that are acquired per call and
 * released afterwards. The two replace methods run the inherited FeedStore logic inside one outer
 * transaction.
 */
package app.purchase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FeedDao
        extends FeedStore {

    /**
     * Database that every statement and query in this class runs against; write methods begin,
     * mark successful and end transactions on it.
     */
    private final RoomDatabase __db;
    /**
     * Writes a FeedItem into five Feed columns, with a missing ItemRequest stored as NULL in both
     * item columns.
     */
    private final EntityInsertionAdapter<FeedItem> __insertionAdapterOfFeedItem;
    private final EntityInsertionAdapter<ContextualProfile> __insertionAdapterOfContextualProfile;
    /**
     * Reusable delete statements: each call acquires one, binds it, runs it and releases it in a
     * finally block so later calls can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteFeedItem;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllFeedItems;
    private final SharedSQLiteStatement __preparedStmtOfDeleteProfile;

    /**
     * The constructor only stores the database and builds the adapters and shared statements; no
     * SQL runs here.
     */
    public FeedDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFeedItem = new EntityInsertionAdapter<FeedItem>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts on a unique constraint get deleted and
                // replaced, so inserting an existing feed entry overwrites it rather than failing.
                return "INSERT OR REPLACE INTO `Feed` (`id`,`type`,`item_index`,`item_id`,`item_type`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FeedItem value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getType());
                statement.bindLong(3, value.getItemIndex());
                // Example: an item with no request binds (id, type, index, NULL, NULL), which
                // getFeedItemsByType later maps back to a null ItemRequest.
                final ItemRequest itemRequest = value.getItemRequest();
                if (itemRequest != null) {
                    statement.bindLong(4, itemRequest.getId());
                    statement.bindLong(5, itemRequest.getType());
                } else {
                    statement.bindNull(4);
                    statement.bindNull(5);
                }
            }
        };
        this.__insertionAdapterOfContextualProfile = new EntityInsertionAdapter<ContextualProfile>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores a feed type of 0 as NULL and any other value unchanged;
                // because reading NULL with getInt yields 0, a stored 0 still reads back as 0.
                return "INSERT OR REPLACE INTO `ContextualProfile` (`feed_type`,`uuid`,`flags`,`creation_time`,`last_trigger_time`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ContextualProfile value) {
                statement.bindLong(1, value.getFeedType());
                // A null uuid is stored as SQL NULL, not as a string.
                if (value.getUuid() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getUuid());
                }
                statement.bindLong(3, value.getFlags());
                statement.bindLong(4, value.getCreationTime());
                statement.bindLong(5, value.getLastTriggerTime());
            }
        };
        this.__preparedStmtOfDeleteFeedItem = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every Feed row of one feed, matched by both id and type, whatever its
                // item_index.
                final String _query = "DELETE FROM Feed WHERE id = (?) AND type = (?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllFeedItems = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Feed";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteProfile = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM ContextualProfile WHERE uuid = (?)";
                return _query;
            }
        };
    }

    @Override
    public void insertFeedItem(final FeedItem value) {
        // Throws if called from inside a Room suspending transaction, where this blocking call is
        // not allowed.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Running the insert inside a transaction means a failure rolls the write back instead
            // of leaving it half applied.
            __insertionAdapterOfFeedItem.insert(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertFeedItems(final List<FeedItem> feedItems) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Every item in the list is bound and executed within a single transaction, so either
            // all rows land or none; an empty list commits without changes.
            __insertionAdapterOfFeedItem.insert(feedItems);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertProfile(final ContextualProfile profile) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id SQLite reports for the inserted row; it is taken before the
            // commit, but the finally block still ends the transaction before the value reaches
            // the caller.
            long _result = __insertionAdapterOfContextualProfile.insertAndReturnId(profile);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteFeedItem(final int id, final int type) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction starts, and the finally block
        // releases it after the transaction ends, even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFeedItem.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, type);
        __db.beginTransaction();
        try {
            // Matching no rows is not an error; the transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteFeedItem.release(_stmt);
        }
    }

    @Override
    public void deleteAllFeedItems() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFeedItems.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllFeedItems.release(_stmt);
        }
    }

    @Override
    public void deleteProfile(final String uuid) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProfile.acquire();
        int _argIndex = 1;
        // With a null uuid the WHERE clause becomes uuid = NULL, which SQL never treats as true,
        // so nothing is deleted.
        if (uuid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, uuid);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteProfile.release(_stmt);
        }
    }

    @Override
    public List<ContextualProfile> getAllProfiles() {
        // No ORDER BY, so the list order is whatever SQLite returns.
        final String _sql = "SELECT * FROM ContextualProfile";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name; a missing column throws instead of
            // reading the wrong field.
            final int _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final List<ContextualProfile> _result = new ArrayList<ContextualProfile>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContextualProfile _item;
                final int _tmpFeedType;
                // A feed_type stored as NULL by the nullif insert reads back here as 0.
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _item = new ContextualProfile(_tmpFeedType,_tmpUuid,_tmpFlags,_tmpCreationTime,_tmpLastTriggerTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public FeedItem[] getFeedItemsByType(final int feedType) {
        // Sorting by id then item_index keeps each feed's rows together and in item order.
        final String _sql = "SELECT * FROM Feed WHERE type = (?) ORDER BY id, item_index";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, feedType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "item_index");
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
            // The array is sized to the row count up front and filled in cursor order through
            // _index.
            final FeedItem[] _result = new FeedItem[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final FeedItem _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpItemIndex;
                _tmpItemIndex = _cursor.getInt(_cursorIndexOfItemIndex);
                final ItemRequest _tmpItemRef;
                // Only when both item columns are NULL is the reference null; if just one is NULL,
                // getInt reads it as 0, e.g. item_id 7 with item_type NULL gives ItemRequest(7,
                // 0).
                if (_cursor.isNull(_cursorIndexOfItemId) && _cursor.isNull(_cursorIndexOfItemType)) {
                    _tmpItemRef = null;
                } else {
                    final int _tmpItemId;
                    _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                    final int _tmpItemType;
                    _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                    _tmpItemRef = new ItemRequest(_tmpItemId,_tmpItemType);
                }
                // The constructor takes the item reference before the index, unlike the column
                // order.
                _item = new FeedItem(_tmpId,_tmpType,_tmpItemRef,_tmpItemIndex);
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ContextualProfile> getEnabledProfiles() {
        // In SQLite & binds tighter than !=, so this keeps rows whose lowest flag bit is set:
        // flags 5 gives 5 & 1 = 1 and is kept, flags 4 gives 0 and is dropped; the most recently
        // triggered come first.
        final String _sql = "SELECT * FROM ContextualProfile WHERE flags & 1 != 0 ORDER BY last_trigger_time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final List<ContextualProfile> _result = new ArrayList<ContextualProfile>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContextualProfile _item;
                final int _tmpFeedType;
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _item = new ContextualProfile(_tmpFeedType,_tmpUuid,_tmpFlags,_tmpCreationTime,_tmpLastTriggerTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ContextualProfile getProfileByUuid(final String uuid) {
        // A null uuid binds NULL, which matches no row, so the method then returns null.
        final String _sql = "SELECT * FROM ContextualProfile WHERE uuid = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfFeedType = CursorUtil.getColumnIndexOrThrow(_cursor, "feed_type");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_time");
            final int _cursorIndexOfLastTriggerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_trigger_time");
            final ContextualProfile _result;
            // Only the first matching row is mapped; an empty result yields null.
            if (_cursor.moveToFirst()) {
                final int _tmpFeedType;
                _tmpFeedType = _cursor.getInt(_cursorIndexOfFeedType);
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final long _tmpCreationTime;
                _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
                final long _tmpLastTriggerTime;
                _tmpLastTriggerTime = _cursor.getLong(_cursorIndexOfLastTriggerTime);
                _result = new ContextualProfile(_tmpFeedType,_tmpUuid,_tmpFlags,_tmpCreationTime,_tmpLastTriggerTime);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ItemRequest> getFeedItemKeys(final int feedId, final int feedType) {
        // Aliasing item_id and item_type to id and type lets the cursor columns be read by those
        // names; rows whose item columns are NULL come back as ItemRequest(0, 0) through getInt.
        final String _sql = "SELECT item_id as id, item_type as type FROM Feed WHERE id = (?) AND type = (?) ORDER BY item_index";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, feedId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, feedType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final List<ItemRequest> _result = new ArrayList<ItemRequest>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ItemRequest _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item = new ItemRequest(_tmpId,_tmpType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteFeedItemsByIds(final List<Integer> items, final int type) {
        __db.assertNotSuspendingTransaction();
        // The IN list gets one placeholder per element; for items [4, 9] and type 2 the SQL
        // becomes DELETE FROM Feed WHERE id IN (?,?) AND type = (?) with 4, 9, 2 bound in order,
        // while an empty list produces IN (), which matches nothing.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Feed WHERE id IN (");
        final int _inputSize = items.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND type = (");
        _stringBuilder.append("?");
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh on each call because the placeholder count depends on the list size, so
        // it cannot be a shared statement.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : items) {
            // A null element binds NULL, which equals no id, so it removes nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The type placeholder comes right after the list's placeholders, at position list size
        // plus one.
        _argIndex = 1 + _inputSize;
        _stmt.bindLong(_argIndex, type);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void replaceFeedEntries(int feedId, int feedType,
            List<? extends ActionItem> items) {
        // The inherited replace logic runs inside this outer transaction, so any writes it makes
        // through this database commit together or are rolled back together.
        __db.beginTransaction();
        try {
            super.replaceFeedEntries(feedId, feedType, items);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void replaceFeedEntry(int feedId, int feedType, ActionItem item) {
        // Same wrapping as replaceFeedEntries, for a single item.
        __db.beginTransaction();
        try {
            super.replaceFeedEntry(feedId, feedType, item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
