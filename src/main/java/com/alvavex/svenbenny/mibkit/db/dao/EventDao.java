/*
 * Declares the read, insert and delete operations on the three event tables: reads return an
 * RxJava Maybe of a list, inserts return the new row id, and deletes take a timestamp string and
 * return how many rows were removed.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Maybe;

import java.util.List;

public interface EventDao {

    Maybe<List<IssueEvents>>getIssueEvents();

    Maybe<List<AppEvents>> getAppEvents();

    Maybe<List<VerticalEvents>> getVerticalEvents();

    Long insertIssueEvent(IssueEvents issueEvents);

    Long insertAppEvent(AppEvents appEvents);

    Long insertVerticalEvent(VerticalEvents verticalEvents);

    int deleteIssueEvents(String occuredAt);

    int deleteAppEvents(String occuredAt);

    int deleteVerticalEvents(String occuredAt);
}
