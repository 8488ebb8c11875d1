/*
 * Holds one Room database named "analytics-database", built on the first getInstance call and
 * shared by every later caller; its tables are reached through eventDao().
 */
package com.alvavex.svenbenny.mibkit.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.dao.EventDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract EventDao eventDao();

    private static AppDatabase instance;

    /**
     * Synchronized so two threads making the first call cannot both build a database; once
     * instance is set, the context argument of later calls is ignored.
     */
    public static synchronized AppDatabase getInstance(Context context){
        if(instance == null){
            Context applicationContext = context.getApplicationContext();
            // The database builder refuses an empty name.
            if ("analytics-database".trim().length() == 0) {
                throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
            }
            instance =
                    Room.databaseBuilder(applicationContext, AppDatabase.class , "analytics-database").build();
        }
        return instance;
    }
}
