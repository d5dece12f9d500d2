/*
 * Holds one row of the thread overview built by SmsMessageDao.loadThreadSummaries: a thread's id,
 * its newest message's content and date, and its unread count.
 */
package com.quanenor.terminal.database;

import java.util.Date;

public class ThreadSummary {
    String threadId;
    String content;
    Date date;
    /**
     * The sum of the unread flags of the thread's messages, so it is 0 when all are read.
     */
    int unreadCount;

    public Date getDate() {
        return date;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getContent() {
        return content;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUnreadCount(int unreadCount) {

        this.unreadCount = unreadCount;
    }
}
